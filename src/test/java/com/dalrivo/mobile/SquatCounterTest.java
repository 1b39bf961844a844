/*
 * Tests SquatCounter with synthetic side-view poses: pose builds the joints for a depth, play
 * feeds depths 100 ms apart, and the tests trace calibration, depth and top confirmation, the
 * feet-still and visibility rules, and the timing limits that void a rep or a descent.
 * MainActivityTest reuses pose, CALIBRATION and SQUAT.
 */
package com.dalrivo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SquatCounterTest {
    /**
     * A side view on both sides, ankle fixed at (300, 600) with 150 px shin and thigh: depth 0
     * stands tall, 0.5 is on the way down and 1 has the hips at knee height.
     */
    static SquatCounter.Joint[] pose(double depth) {
        // At depth 1 the shin tilts 40° and the thigh 90° from vertical: knee ≈ (396.4, 485.1),
        // hip ≈ (246.4, 485.1), level with the knee.
        double shin = Math.toRadians(40 * depth), thigh = Math.toRadians(90 * depth);
        SquatCounter.Joint ankle = new SquatCounter.Joint(300, 600, 0.9f);
        SquatCounter.Joint knee = new SquatCounter.Joint(
                300 + 150 * Math.sin(shin), 600 - 150 * Math.cos(shin), 0.9f);
        SquatCounter.Joint hip = new SquatCounter.Joint(
                knee.x() - 150 * Math.sin(thigh), knee.y() - 150 * Math.cos(thigh), 0.9f);
        // The shoulder stays 190 px above the hip and leans 60 px forward at depth 1.
        SquatCounter.Joint shoulder = new SquatCounter.Joint(hip.x() + 60 * depth, hip.y() - 190, 0.9f);
        // Both sides repeat the same four joints in SquatCounter's order.
        return new SquatCounter.Joint[]{shoulder, hip, knee, ankle, shoulder, hip, knee, ankle};
    }

    /** Frames 100 ms apart from time start, one a depth; returns the last message. */
    static String play(SquatCounter counter, long start, double... depths) {
        String message = null;
        for (int i = 0; i < depths.length; i++) message = counter.observe(start + 100L * i, pose(depths[i]));
        return message;
    }

    /**
     * Four standing frames, one more than the three that leave the counter unready.
     */
    static final double[] CALIBRATION = {0, 0, 0, 0};
    /**
     * Down, two deep frames, up, two tall frames: the second deep frame confirms depth and the
     * second tall one counts the rep.
     */
    static final double[] SQUAT = {0.5, 1, 1, 0.5, 0, 0};

    @Test public void calibrationThenSquatsCountReps() {
        SquatCounter counter = new SquatCounter();
        assertEquals("Ready · lower into a squat", play(counter, 0, CALIBRATION));
        assertTrue(counter.ready());
        // After a counted rep the line returns to the ready prompt.
        assertEquals("Ready · lower into a squat", play(counter, 1000, SQUAT));
        play(counter, 2000, SQUAT);
        assertEquals(2, counter.reps);
    }

    @Test public void calibrationWantsFourSteadyFramesAndStillFeet() {
        SquatCounter counter = new SquatCounter();
        // Three standing frames leave it uncalibrated.
        assertEquals("Hold your starting position", play(counter, 0, 0, 0, 0));
        assertFalse(counter.ready());
        SquatCounter.Joint[] moved = pose(0);
        // Shifting every joint 90 px sideways moves the feet away from where calibration began.
        for (int i = 0; i < 8; i++) moved[i] = new SquatCounter.Joint(moved[i].x() + 90, moved[i].y(), 0.9f);
        assertEquals("Keep your feet still", counter.observe(300, moved));
        play(counter, 400, CALIBRATION);
        assertTrue(counter.ready());
        // Once the counter is ready, a pose with the feet moved clears the calibration.
        assertEquals("Stand tall to recalibrate", counter.observe(800, moved));
        assertFalse(counter.ready());
    }

    @Test public void sideWithMissingOrUnsureJointIsNotUsed() {
        SquatCounter counter = new SquatCounter();
        for (int i = 0; i < 4; i++) {
            SquatCounter.Joint[] joints = pose(0);
            // The first side's knee is missing in every frame, yet the second side alone
            // calibrates.
            joints[2] = null;
            counter.observe(100L * i, joints);
        }
        assertTrue(counter.ready());
        SquatCounter.Joint[] unsure = pose(0);
        // Confidence 0.5 on every joint leaves no usable side and clears readiness.
        for (int i = 0; i < 8; i++) unsure[i] = new SquatCounter.Joint(unsure[i].x(), unsure[i].y(), 0.5f);
        assertEquals("Keep shoulder, hip, knee and ankle in view", counter.observe(500, unsure));
        assertFalse(counter.ready());
    }

    @Test public void depthAndTopMustBeConfirmed() {
        SquatCounter counter = new SquatCounter();
        play(counter, 0, CALIBRATION);
        counter.observe(1000, pose(0.5));
        assertEquals("Hold depth briefly", counter.observe(1100, pose(1)));
        // A second deep frame 680 ms later starts the confirmation over.
        assertEquals("Hold depth briefly", counter.observe(1780, pose(1)));
        assertEquals("Depth confirmed · stand tall", counter.observe(1880, pose(1)));
        assertEquals("Hold tall briefly", counter.observe(1980, pose(0)));
        assertEquals(0, counter.reps);
        // The second tall frame, 100 ms after the first, counts the rep.
        counter.observe(2080, pose(0));
        assertEquals(1, counter.reps);
    }

    @Test public void gapsSpacingAndSlowDescentsCountNoRep() {
        SquatCounter counter = new SquatCounter();
        play(counter, 0, CALIBRATION);
        // A gap over 700 ms drops the confirmed depth.
        play(counter, 1000, 0.5, 1, 1);
        // The next frame comes 800 ms after the last deep one at 1200.
        play(counter, 2000, 0, 0);
        assertEquals(0, counter.reps);
        // A rep only 420 ms after the last one is not counted.
        play(counter, 2200, SQUAT);
        long[] times = {2750, 2800, 2850, 3100, 3120};
        double[] depths = {0.5, 1, 1, 0, 0};
        // The top is confirmed at 3120, 420 ms after the rep counted at 2700, the last frame of
        // the SQUAT started at 2200.
        for (int i = 0; i < times.length; i++) counter.observe(times[i], pose(depths[i]));
        assertEquals(1, counter.reps);
        // A descent that lasts over 12 s starts over.
        List<String> messages = new ArrayList<>();
        for (long t = 3200; t <= 15_800; t += 600) messages.add(counter.observe(t, pose(0.5)));
        // Half-depth frames 600 ms apart stay under the gap limit, and the line turns from the
        // descent prompt to "Stand tall to begin" by 15800, 12.6 s after the first.
        assertEquals(List.of("Lower your hips to knee height", "Stand tall to begin"),
                messages.stream().distinct().toList());
    }
}
