/*
 * Draws a looping side-view stick figure of a squat, scaled to fit the view. The figure is redrawn
 * about every 32 ms while the view is visible. Every moving point is interpolated between a
 * standing pose and a bottom pose by one factor, t, which is derived from the time since
 * construction.
 */
package com.dalrivo.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

final class SquatDemo extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long began = SystemClock.elapsedRealtime();

    SquatDemo(Context context) {
        super(context);
        setContentDescription(
                "Side view of a squat. The hips descend to knee height while the feet stay planted.");
    }

    @Override protected void onDraw(Canvas canvas) {
        // From API 26 on, the system animator setting is honoured; with animations off, t stays 1
        // and the figure is drawn still in the bottom pose.
        boolean animate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
        float t = 1;
        if (animate) {
            double phase = (SystemClock.elapsedRealtime() - began) * Math.PI / 1800;
            // phase advances by π every 1800 ms, so t eases from 0 (standing) to 1 (bottom) and
            // back again over a 3600 ms cycle.
            t = (float) ((1 - Math.cos(phase)) / 2);
        }
        // All coordinates belong to a 300 by 280 design box, which is scaled uniformly by the
        // tighter of the two ratios and centred in the view.
        float scale = Math.min(getWidth() / 300f, getHeight() / 280f);
        canvas.save();
        canvas.translate((getWidth() - 300 * scale) / 2, (getHeight() - 280 * scale) / 2);
        canvas.scale(scale, scale);
        paint.setStrokeWidth(3);
        paint.setColor(0xFF544253);
        canvas.drawLine(37, 252, 263, 252, paint);
        canvas.drawLine(37, 190, 263, 190, paint);
        float hipX = 156 + 4 * t;
        float hipY = 58 + 76 * t;
        float knee0X = 155, knee0Y = 133, knee1X = 105, knee1Y = 190;
        // Example: at t = 0.5 the knee sits at (130, 161.5) and the hip at (158, 96).
        float kneeX = knee0X + (knee1X - knee0X) * t;
        float kneeY = knee0Y + (knee1Y - knee0Y) * t;
        float ankle0X = 155, ankle0Y = 191, ankle1X = 195, ankle1Y = 190;
        float ankleX = ankle0X + (ankle1X - ankle0X) * t;
        float ankleY = ankle0Y + (ankle1Y - ankle0Y) * t;
        paint.setStrokeWidth(11);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFFBA58);
        canvas.drawLine(hipX, hipY, kneeX, kneeY, paint);
        canvas.drawLine(kneeX, kneeY, ankleX, ankleY, paint);
        canvas.drawLine(ankleX, ankleY, 152, 246, paint);
        canvas.drawLine(152, 246, 176, 246, paint);
        canvas.drawLine(hipX, hipY, hipX + 44, hipY + 28 - 21 * t, paint);
        canvas.drawCircle(hipX + 2 + 11 * t, hipY - 24, 15, paint);
        for (float[] joint : new float[][]{{kneeX, kneeY}, {ankleX, ankleY}, {152, 246}}) {
            paint.setColor(0xFFFFE8B6);
            canvas.drawCircle(joint[0], joint[1], 6, paint);
        }
        canvas.restore();
        // Frames are scheduled only while animating and shown, so a hidden view stops redrawing
        // itself.
        if (animate && isShown()) postInvalidateDelayed(32);
    }
}
