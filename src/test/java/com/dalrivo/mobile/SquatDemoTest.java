package com.dalrivo.mobile;

import static org.junit.Assert.assertEquals;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquatDemoTest {
    private static final int LINE = 0xFF544253, JOINT = 0xFFFFE8B6;

    /** A 900 x 560 view: the 300 x 280 design box is scaled by 2 and sits 150 px from the left. */
    private static Bitmap draw() {
        SquatDemo demo = new SquatDemo(RuntimeEnvironment.getApplication());
        demo.layout(0, 0, 900, 560);
        Bitmap bitmap = Bitmap.createBitmap(900, 560, Bitmap.Config.ARGB_8888);
        demo.draw(new Canvas(bitmap));
        return bitmap;
    }

    @After public void animationsOn() { ValueAnimator.setDurationScale(1); }

    @Test public void figureIsScaledAndCentred() {
        Bitmap bitmap = draw();
        // The floor line runs from design x 37 to 263 at y 252.
        assertEquals(LINE, bitmap.getPixel(150 + 2 * 40, 504));
        assertEquals(LINE, bitmap.getPixel(150 + 2 * 260, 504));
        assertEquals(0, bitmap.getPixel(150 + 2 * 30, 504));
        assertEquals(0, bitmap.getPixel(150 + 2 * 270, 504));
        // Standing at the start: the knee joint at design (155, 133).
        assertEquals(JOINT, bitmap.getPixel(150 + 2 * 155, 266));
    }

    @Test public void withAnimationsOffTheFigureStaysInTheBottomPose() {
        ValueAnimator.setDurationScale(0);
        // The knee joint at design (105, 190).
        assertEquals(JOINT, draw().getPixel(150 + 2 * 105, 380));
    }
}
