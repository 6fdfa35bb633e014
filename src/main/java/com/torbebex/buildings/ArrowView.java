/*
 * Draws a small filled orange arrow that setAngle turns. The arrow shape is built once in the
 * constructor, and each redraw paints that shape rotated about a fixed point.
 */
package com.torbebex.buildings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ArrowView extends View {
    
    private static final String TAG = ArrowView.class.getSimpleName();

    private boolean mAnimate;
    private long mNextTime;
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    
    public float angle = 5;

    public ArrowView(Context context) {
        super(context);
        
        // Create our arrow.
        mPath.moveTo(0, -10);
        // The tip is at (0,-10), so it points up because screen y grows downward. The rear corners
        // are at (±4,12), with a notch at (0,10) between them.
        mPath.lineTo(-4, 12);
        mPath.lineTo(0, 10);
        mPath.lineTo(4, 12);
        mPath.close();
        
    }
    
    public void setAngle(float newAngle) {
        angle = newAngle;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        
        Paint paint = mPaint;
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#eb731c"));
        paint.setStyle(Paint.Style.FILL);

        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int cx = w / 2;
        int cy = h / 2;
        
        // The arrow's origin sits 12 pixels right of and below the view's corner, whatever the
        // canvas size. The negative rotation turns the arrow counterclockwise, so an angle of 90
        // points the tip left.
        canvas.translate(12,12);
        canvas.rotate(-angle);
        canvas.drawPath(mPath, mPaint);
        

    }
}
