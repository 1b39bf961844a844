/*
 * Stand-in for the camera and its pose detector, a device these machines lack; not a test. It runs
 * MainActivity under Robolectric, plays a pose file (the system property poses, stubs/poses.txt by
 * default) into MainActivity.onPose() frame by frame in real time, keeping Robolectric's clock in
 * step, then presses Finish, waits for the Result, presses Update when it is offered and waits for
 * its outcome. It prints every text on the screen whenever one changes. stubs/run starts it.
 *
 * Pose file: lines starting with # are comments; the first other line is "width W"; each further
 * line is a frame: its time in ms from the start, then eight joints in SquatCounter's order, each
 * "x y confidence" in pixels, or "-" for a joint not found.
 */
package com.dalrivo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraStandIn {
    private MainActivity activity;
    private long began, clock;
    private String shown = "";

    @Test public void play() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        began = System.currentTimeMillis();
        print();
        double width = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("poses", "stubs/poses.txt")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("width")) { width = Double.parseDouble(words[1]); continue; }
            SquatCounter.Joint[] joints = new SquatCounter.Joint[8];
            for (int joint = 0, at = 1; joint < 8; joint++, at += "-".equals(words[at]) ? 1 : 3)
                if (!"-".equals(words[at])) joints[joint] = new SquatCounter.Joint(Double.parseDouble(words[at]),
                        Double.parseDouble(words[at + 1]), Float.parseFloat(words[at + 2]));
            advance(Long.parseLong(words[0]));
            activity.onPose(SystemClock.elapsedRealtime(), joints, width);
            print();
        }
        button("Finish").performClick();
        awaitText(text -> text.startsWith("Result"));
        awaitText(text -> text.startsWith("Version") && text.contains(" is ") || text.startsWith("Update failed"));
        if (button("Update").isShown()) {
            button("Update").performClick();
            awaitText(text -> text.startsWith("Update failed") || shadowOf(activity).peekNextStartedActivity() != null);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("Started " + started);
        }
    }

    /** Sleeps until ms after the start and moves Robolectric's clock by as much, running due work. */
    private void advance(long ms) throws InterruptedException {
        Thread.sleep(Math.max(0, began + ms - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - clock));
        clock = ms;
    }

    /** Waits in 50 ms steps, 30 s at most, until a text on the screen passes done. */
    private void awaitText(Predicate<String> done) throws InterruptedException {
        for (int step = 0; step < 600; step++) {
            advance(clock + 50);
            if (print().stream().anyMatch(done)) return;
        }
    }

    private List<String> print() {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView text && view.isShown()) texts.add(text.getText().toString());
        String screen = String.join(" | ", texts);
        if (!screen.equals(shown)) System.out.printf("[%5.1f s] %s%n", clock / 1000.0, shown = screen);
        return texts;
    }

    private Button button(String label) {
        return (Button) views(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof Button button && button.getText().equals(label)).findFirst().get();
    }

    /** The view and every view inside it; the tests look up views with it too. */
    static List<View> views(View view) {
        List<View> all = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
        return all;
    }
}
