/*
 * Draws a 270-degree arc. While spinning, onDraw advances it 10 degrees and requests the next
 * animation frame, which forms a redraw loop; stopSpinning ends the loop and resets the start
 * angle to 0.
 */
package com.dalvarex.gp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载进度圈
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning = false;
    private float angle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xFF2D7FF9);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by the stroke width so the stroke, which is centred on the arc, is not clipped at
        // the view's edges.
        bounds.set(6, 6, getWidth() - 6, getHeight() - 6);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (spinning) {
            // The modulo wraps the angle, e.g. 350 becomes 0; the next frame is requested only
            // while spinning is true.
            angle = (angle + 10) % 360;
            postInvalidateOnAnimation();
        }
    }
}
