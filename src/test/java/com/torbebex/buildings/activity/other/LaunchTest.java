package com.torbebex.buildings.activity.other;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.time.Duration;

import org.junit.Test;

import com.torbebex.buildings.AppTestBase;

public class LaunchTest extends AppTestBase {

	private Intent launch() {
		SplashActivity splash = start(SplashActivity.class, intent(SplashActivity.class));
		idle(Duration.ofSeconds(3));
		return nextStarted(splash);
	}

	@Test
	public void firstLaunchShowsFirstRunThenLaterLaunchOpensTabs() {
		assertEquals(FirstRunActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}
}
