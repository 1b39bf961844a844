/*
 * The launcher screen, built in code. It shows the squat demo, the coaching line and rep count from
 * SquatCounter, the battle's server count and Result, and the installed version with any update.
 * Poses from the camera's pose detector arrive through onPose() on the main thread: those before
 * the counter is first ready are the calibration, and from the first ready pose on every sample
 * goes to one BattleUpload. Finish ends the battle. The update check runs once at start, off the
 * main thread, and Update downloads the release and hands it to the installer.
 */
package com.dalrivo.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class MainActivity extends Activity implements BattleUpload.Listener {
    private final SquatCounter counter = new SquatCounter();
    private final List<BattleUpload.Sample> calibration = new ArrayList<>();
    private BattleUpload battle;
    private AppUpdates updates;
    private TextView message, count, server, update;
    private Button install;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        updates = new AppUpdates(this);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(new SquatDemo(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        message = text(screen, "Stand tall to calibrate");
        count = text(screen, "Reps: 0");
        server = text(screen, "");
        Button finish = new Button(this);
        finish.setText("Finish");
        finish.setOnClickListener(view -> { if (battle != null) battle.finish(); });
        screen.addView(finish);
        text(screen, "Version " + updates.installedVersion());
        update = text(screen, "Checking for updates");
        install = new Button(this);
        install.setText("Update");
        install.setVisibility(View.GONE);
        screen.addView(install);
        setContentView(screen);
        new Thread(() -> {
            try {
                AppUpdates.Release release = updates.check();
                runOnUiThread(() -> offer(release));
            } catch (Exception error) { show(error); }
        }).start();
    }

    private TextView text(LinearLayout screen, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        screen.addView(view);
        return view;
    }

    /**
     * Takes one pose: now on the SystemClock.elapsedRealtime scale, the joints in SquatCounter's
     * order, and the width of the camera frame in pixels.
     */
    void onPose(long now, SquatCounter.Joint[] joints, double frameWidth) {
        message.setText(counter.observe(now, joints));
        count.setText("Reps: " + counter.reps);
        BattleUpload.Sample sample;
        try {
            sample = new BattleUpload.Sample(now, BattleUpload.coordinates(joints, frameWidth));
        } catch (JSONException error) { return; }
        if (battle == null && counter.ready())
            battle = new BattleUpload(new GameApi(this), new Handler(Looper.getMainLooper()), this,
                    calibration, now);
        if (battle != null) battle.offer(sample);
        else calibration.add(sample);
    }

    @Override public void onCount(int reps) { server.setText("Server count: " + reps); }

    @Override public void onComplete(BattleUpload.Result result) {
        server.setText("Result: " + result.reps() + " reps, " + result.xp() + " xp, "
                + (result.saved() ? "saved" : "not saved") + ", "
                + (result.complete() ? "complete" : "incomplete"));
    }

    private void offer(AppUpdates.Release release) {
        if (release == null) {
            update.setText("Version " + updates.installedVersion() + " is current");
            return;
        }
        update.setText("Version " + release.version() + " is available");
        install.setVisibility(View.VISIBLE);
        install.setOnClickListener(view -> new Thread(() -> {
            try {
                File file = updates.download(release, (received, total) -> runOnUiThread(() ->
                        update.setText("Downloading " + received * 100 / total + "%")));
                runOnUiThread(() -> startActivity(updates.canInstall()
                        ? updates.install(file) : updates.installerSettings()));
            } catch (Exception error) { show(error); }
        }).start());
    }

    private void show(Exception error) {
        runOnUiThread(() -> update.setText("Update failed: " + error.getMessage()));
    }
}
