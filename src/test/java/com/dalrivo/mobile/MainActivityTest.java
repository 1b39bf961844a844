/*
 * Drives MainActivity under Robolectric with TestServer. start answers the update check with the
 * installed version and waits for "is current", screen collects the visible texts, and play feeds
 * SquatCounterTest poses through onPose 100 ms apart on the shadow clock. The tests cover the demo
 * and version lines, the coaching lines and rep count, and a battle that runs from the first ready
 * pose through Finish to the Result.
 */
package com.dalrivo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static String screen(MainActivity activity) {
        StringBuilder texts = new StringBuilder();
        for (View view : CameraStandIn.views(activity.getWindow().getDecorView()))
            if (view instanceof TextView text && view.isShown()) texts.append(text.getText()).append('\n');
        return texts.toString();
    }

    static MainActivity start() throws Exception {
        // Version code 1 named 1.0.0 matches what the screen reports as installed, so check finds
        // nothing newer.
        TestServer.serve((exchange, body) -> TestServer.reply(exchange, 200,
                "{\"versionCode\": 1, \"versionName\": \"1.0.0\"}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update check runs on its own thread; await idles the main looper until its reply is
        // shown.
        TestServer.await(() -> screen(activity).contains("is current"));
        return activity;
    }

    /** Plays frames 100 ms apart on the shadow clock; returns each frame's coaching line. */
    static List<String> play(MainActivity activity, double... depths) {
        List<String> lines = new ArrayList<>();
        for (double depth : depths) {
            // Advancing the shadow clock makes SystemClock.elapsedRealtime step 100 ms per frame
            // and runs any posted work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // 640 px is the frame width that onPose passes on to BattleUpload.coordinates.
            activity.onPose(SystemClock.elapsedRealtime(), SquatCounterTest.pose(depth), 640);
            lines.add(screen(activity).split("\n")[0]);
        }
        return lines;
    }

    @Test public void startShowsTheDemoAndVersion() throws Exception {
        MainActivity activity = start();
        assertTrue(screen(activity).contains("Version 1.0.0 is current"));
        assertTrue(CameraStandIn.views(activity.getWindow().getDecorView()).stream().anyMatch(v -> v instanceof SquatDemo));
    }

    @Test public void posesAreCountedOnScreen() throws Exception {
        MainActivity activity = start();
        List<String> lines = play(activity, SquatCounterTest.CALIBRATION);
        lines.addAll(play(activity, SquatCounterTest.SQUAT));
        lines.addAll(play(activity, SquatCounterTest.SQUAT));
        // distinct drops repeats, leaving the lines in the order they first appear across two
        // squats.
        assertEquals(List.of("Hold your starting position", "Ready · lower into a squat",
                "Lower your hips to knee height", "Hold depth briefly", "Depth confirmed · stand tall",
                "Hold tall briefly"), lines.stream().distinct().toList());
        // Each SQUAT ends with two tall frames, and each squat counts one rep.
        assertTrue(screen(activity).contains("Reps: 2"));
    }

    @Test public void battleEndsInTheResult() throws Exception {
        MainActivity activity = start();
        int[] frames = {0};
        TestServer.serve((exchange, body) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/sessions")) TestServer.reply(exchange, 200, "{\"id\": \"" + "ab".repeat(32) + "\"}");
            else if (path.endsWith("/frames"))
                TestServer.reply(exchange, 200, "{\"reps\": " + (frames[0] += new JSONObject(body).getJSONArray("frames").length()) + "}");
            else TestServer.reply(exchange, 200, "{\"reps\": 1, \"xp\": 10, \"saved\": true}");
        });
        play(activity, SquatCounterTest.CALIBRATION);
        // Seven samples reach /frames: the fourth calibration pose and the six squat poses, all
        // 100 ms apart so none is skipped.
        play(activity, SquatCounterTest.SQUAT);
        // The pose that makes the counter ready opens the battle, after three calibration poses.
        TestServer.await(() -> screen(activity).contains("Server count: 7"));
        assertTrue(screen(activity).contains("Server count: 7"));
        CameraStandIn.views(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Button b && b.getText().equals("Finish")).findFirst().get().performClick();
        TestServer.await(() -> screen(activity).contains("Result"));
        assertTrue(screen(activity).contains("Result: 1 reps, 10 xp, saved, complete"));
        // serve cleared the requests from start, so request 0 is the session, whose body carries
        // the three poses taken before the counter was ready.
        assertEquals(3, new JSONObject(TestServer.requests.get(0).split(" ", 2)[1]).getJSONArray("calibration").length());
    }
}
