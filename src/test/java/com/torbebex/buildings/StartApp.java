/*
 * Runs the splash activity under Robolectric with native graphics, waits for it to start its next
 * screen and launches that screen, then lays its window out at a fixed 480 by 800 pixels and draws
 * it into a bitmap saved as a PNG.
 */
package com.torbebex.buildings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.torbebex.buildings.activity.other.SplashActivity;

/**
 * The start: runs the launcher activity under Robolectric against the replacement server, lets
 * the splash run its course, prints the screen it reached and saves its picture as
 * target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity splash = start(SplashActivity.class, intent(SplashActivity.class));
		idle(Duration.ofSeconds(3));
		Intent next = nextStarted(splash);
		// When the splash started nothing, the splash itself is the screen pictured.
		Activity reached = next == null ? splash : launch(next);
		idle(Duration.ofSeconds(1));
		waitFor("the screen to settle", () -> true);
		View root = reached.getWindow().getDecorView();
		// The window is measured and laid out by hand at the bitmap's size so the drawing fills it
		// exactly.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// The quality value of 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + reached.getClass().getName() + "; picture in target/screen.png");
	}
}
