/*
 * Counts squat repetitions from pose joints, one frame at a time, and returns a coaching message
 * for each frame. observe receives a timestamp and an array in which slots 0–3 and 4–7 each hold
 * shoulder, hip, knee and ankle for one body side. It picks the side whose weakest joint is more
 * confident and calibrates a standing leg length and height over four steady frames. It then runs
 * a standing, down and bottom stage machine. reps grows only when a confirmed bottom is followed
 * by two tall frames, and reset clears calibration and stage but leaves reps alone.
 */
package com.dalrivo.mobile;

final class SquatCounter {
    private static final int SIDE_LEFT = 0;
    private static final int SIDE_RIGHT = 4;
    private static final int STAGE_STANDING = 0;
    private static final int STAGE_DOWN = 1;
    private static final int STAGE_BOTTOM = 2;
    private static final float MIN_CONFIDENCE = 0.55f;
    private static final long MAX_GAP_MS = 700;
    private static final long MAX_DESCENT_MS = 12_000;
    private static final long MIN_REP_MS = 450;
    /**
     * Knee angles are in degrees, measured at the knee between hip and ankle; the body and trunk
     * thresholds are fractions of the calibrated leg length.
     */
    private static final double KNEE_DOWN_ANGLE = 145;
    private static final double KNEE_BOTTOM_ANGLE = 112;
    private static final double KNEE_TOP_ANGLE = 151;
    private static final double BODY_DROP = 0.24;
    private static final double BODY_TOP = 0.14;
    private static final double FEET_MOVE = 0.22;
    private static final long DEPTH_CONFIRM_MS = 650;

    /**
     * This is -1 while no side is locked; otherwise it is SIDE_LEFT or SIDE_RIGHT, the array
     * offset of that side's shoulder.
     */
    private int side = -1;
    private long lastAt = -1;
    private double standingLength;
    private double standingHeight;
    private Joint standingAnchor;
    private int stable;
    private int stage = STAGE_STANDING;
    private long descentAt = -1;
    private long bottomAt = -1;
    /**
     * It starts at -1000 so that the first rep passes the MIN_REP_MS spacing check; reset does not
     * touch it.
     */
    private long lastTopAt = -1000;
    private int topStable;
    private boolean ready;
    int reps;

    boolean ready() {
        return ready && standingLength > 0;
    }

    void reset() {
        side = -1;
        lastAt = -1;
        standingLength = 0;
        stable = 0;
        stage = STAGE_STANDING;
        descentAt = -1;
        bottomAt = -1;
        topStable = 0;
        ready = false;
    }

    String observe(long now, Joint[] j) {
        // A timestamp that is not later than the previous one is ignored, so delta is never
        // negative.
        if (lastAt >= now) return "Ready";
        long delta = lastAt < 0 ? 0 : now - lastAt;
        lastAt = now;
        // A gap over 700 ms drops the stage machine but keeps calibration, so the user has to
        // stand tall again before a rep can count.
        if (delta > MAX_GAP_MS) {
            stage = STAGE_STANDING;
            descentAt = -1;
            bottomAt = -1;
            topStable = 0;
            ready = false;
            stable = 0;
        }
        int selected = side;
        if (selected < 0) {
            selected = quality(j, SIDE_LEFT) >= quality(j, SIDE_RIGHT) ? SIDE_LEFT : SIDE_RIGHT;
        }
        // quality is the lowest joint confidence, or 0 when a joint is missing or non-finite; the
        // side is unlocked only if calibration has not finished.
        if (quality(j, selected) < MIN_CONFIDENCE) {
            stable = 0;
            if (standingLength == 0) side = -1;
            stage = STAGE_STANDING;
            descentAt = -1;
            bottomAt = -1;
            topStable = 0;
            ready = false;
            return "Keep shoulder, hip, knee and ankle in view";
        }
        Joint shoulder = j[selected];
        Joint hip = j[selected + 1];
        Joint knee = j[selected + 2];
        Joint ankle = j[selected + 3];
        double limb = hip.distance(knee) + knee.distance(ankle);
        // Image y grows downward, so body is the hip's height above the ankle, and it shrinks as
        // the hips drop.
        double body = ankle.y - hip.y;
        double angle = kneeAngle(hip, knee, ankle);
        if (limb < 20) return "Move closer to the camera";
        if (standingLength == 0) {
            // Calibration needs a near-straight knee, the hip at least 82% of the leg length above
            // the ankle, and the shoulder clearly above the hip.
            if (angle < 155 || body < limb * 0.82 || hip.y - shoulder.y < limb * 0.22) {
                stable = 0;
                side = -1;
                return "Stand tall to calibrate";
            }
            if (stable == 0 || selected != side) {
                standingAnchor = ankle;
                side = selected;
                stable = 1;
                return "Hold your starting position";
            }
            // The first good frame stores the ankle anchor; the next three must keep the ankle
            // within 12% of the leg length, so four steady frames in a row are required.
            if (ankle.distance(standingAnchor) > limb * 0.12) {
                stable = 0;
                side = -1;
                return "Keep your feet still";
            }
            stable++;
            if (stable < 4) return "Hold your starting position";
            standingLength = limb;
            standingHeight = body;
        }
        // Feet moved or the leg length changed too much: the calibration no longer fits.
        if (ankle.distance(standingAnchor) > standingLength * FEET_MOVE
                || limb < standingLength * 0.55
                || limb > standingLength * 1.4) {
            reset();
            return "Stand tall to recalibrate";
        }
        // Example: with standingHeight 300, standingLength 320 and body 220, compression is
        // (300-220)/320 = 0.25, which meets the 0.24 depth drop.
        double compression = (standingHeight - body) / standingLength;
        boolean top = angle >= KNEE_TOP_ANGLE && compression < BODY_TOP;
        // Deep also needs the hip no more than 6.5% of the leg length above the knee, and the
        // shoulder still above the hip.
        boolean deep = angle <= KNEE_BOTTOM_ANGLE
                && compression >= BODY_DROP
                && hip.y >= knee.y - standingLength * 0.065
                && hip.y - shoulder.y >= standingLength * 0.12;
        if (top) {
            // A rep counts only after a confirmed bottom, a descent that began between 350 ms and
            // 12 s ago, two tall frames in a row, and at least 450 ms since the last counted rep.
            if (stage == STAGE_BOTTOM && descentAt >= 0 && now - descentAt <= MAX_DESCENT_MS
                    && now - descentAt >= 350) {
                topStable++;
                if (topStable < 2) return "Hold tall briefly";
                if (now - lastTopAt >= MIN_REP_MS) {
                    reps++;
                    lastTopAt = now;
                }
            }
            stage = STAGE_STANDING;
            descentAt = -1;
            bottomAt = -1;
            topStable = 0;
            ready = true;
            return "Ready · lower into a squat";
        }
        topStable = 0;
        // Not having reached the top since calibration or since a reset, or a descent lasting over
        // 12 s, sends the user back to the top.
        if (!ready || (descentAt >= 0 && now - descentAt > MAX_DESCENT_MS)) {
            stage = STAGE_STANDING;
            descentAt = -1;
            bottomAt = -1;
            topStable = 0;
            ready = false;
            return "Stand tall to begin";
        }
        // descentAt marks the first frame with the knee under 145 degrees and the hips down more
        // than 6% of the leg length.
        if (angle < KNEE_DOWN_ANGLE && compression > 0.06 && descentAt < 0) descentAt = now;
        if (descentAt < 0) return "Bend your knees and lower your hips";
        // Depth counts once two deep frames arrive close enough together.
        if (deep && stage != STAGE_BOTTOM) {
            if (bottomAt >= 0 && now - bottomAt <= DEPTH_CONFIRM_MS) {
                stage = STAGE_BOTTOM;
            } else {
                bottomAt = now;
                stage = STAGE_DOWN;
            }
        } else if (!deep && stage != STAGE_BOTTOM && (angle > 128 || compression < 0.18)) {
            stage = STAGE_STANDING;
            bottomAt = -1;
        }
        if (stage == STAGE_BOTTOM) return "Depth confirmed · stand tall";
        if (deep) return "Hold depth briefly";
        return "Lower your hips to knee height";
    }

    private static float quality(Joint[] j, int first) {
        float value = 1;
        for (int i = first; i < first + 4; i++) {
            // Any missing or non-finite joint makes the whole side score 0, so it can never be
            // selected over a complete side.
            if (j[i] == null || !Double.isFinite(j[i].x) || !Double.isFinite(j[i].y)) return 0;
            value = Math.min(value, j[i].confidence);
        }
        return value;
    }

    private static double kneeAngle(Joint hip, Joint knee, Joint ankle) {
        double lengths = hip.distance(knee) * ankle.distance(knee);
        // Near-zero segment lengths return 0 instead of dividing by almost nothing, and the cosine
        // is clamped so that acos never gets an out-of-range value.
        if (lengths < 1) return 0;
        double dot = (hip.x - knee.x) * (ankle.x - knee.x) + (hip.y - knee.y) * (ankle.y - knee.y);
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / lengths))));
    }

    record Joint(double x, double y, float confidence) {
        double distance(Joint other) { return Math.hypot(x - other.x, y - other.y); }
    }
}
