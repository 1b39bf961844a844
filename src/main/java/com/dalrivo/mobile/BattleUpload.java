/*
 * Streams pose samples for one battle session to the server and reports rep counts back on the UI
 * handler. The constructor queues open() on a single worker thread; open() sends the calibration
 * frames to create a session, then starts pump(). Callers feed samples through offer(), which
 * throttles them and keeps a bounded queue, and pump() sends batches of up to 45 frames every 850
 * ms. After finish(), pump() drains the queue and then calls /finish. complete() runs once, stops
 * the worker and delivers the single Result; that Result is marked incomplete if any sample was
 * lost.
 */
package com.dalrivo.mobile;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BattleUpload {
    /**
     * t is on the SystemClock.elapsedRealtime millisecond scale, and json() writes it relative to
     * a base.
     */
    record Sample(long t, JSONArray joints) {
        JSONObject json(long base) throws JSONException {
            return new JSONObject().put("t", t - base).put("joints", joints);
        }
    }

    record Result(int reps, int xp, boolean saved, boolean complete) {}
    interface Listener { void onCount(int reps); void onComplete(Result result); }

    private final GameApi api;
    private final Handler ui;
    private final Listener listener;
    private final List<Sample> calibration;
    /**
     * Base time for battle frames; lastQueued starts 12 ms before it so that a sample at exactly
     * zero is accepted.
     */
    private final long zero;
    /**
     * A single thread, so open() and every pump() run one after another, and session, sequence and
     * pending are only touched there.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ArrayDeque<Sample> queue = new ArrayDeque<>();
    private String session;
    private int sequence, accepted;
    private JSONObject pending;
    private long lastQueued;
    /**
     * Volatile because pump() reads closed without holding the lock.
     */
    private volatile boolean finished, closed;
    /**
     * Set whenever a sample is lost, whether it was evicted, too old or expired on the server; it
     * makes Result.complete false.
     */
    private boolean dropped;

    BattleUpload(GameApi api, Handler ui, Listener listener,
                 List<Sample> calibration, long zero) {
        this.api = api; this.ui = ui; this.listener = listener;
        this.calibration = calibration; this.zero = zero;
        lastQueued = zero - 12;
        worker.execute(this::open);
    }

    /**
     * Both x and y are divided by the frame width, so y is in width units; for example x = 320
     * with width 640 becomes 0.5. Null joints stay as JSON null so that positions keep their
     * index.
     */
    static JSONArray coordinates(SquatCounter.Joint[] joints, double frameWidth)
            throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (SquatCounter.Joint joint : joints) coordinates.put(joint == null ? JSONObject.NULL :
                new JSONArray().put(joint.x() / frameWidth).put(joint.y() / frameWidth)
                        .put(joint.confidence()));
        return coordinates;
    }

    synchronized void offer(Sample sample) {
        // Samples less than 12 ms after the last accepted one are ignored silently and do not
        // count as dropped.
        if (closed || finished || sample.t() - lastQueued < 12) return;
        lastQueued = sample.t();
        // Caps the queue at 180 samples by evicting the oldest one.
        if (queue.size() >= 180) {
            queue.removeFirst();
            dropped = true;
        }
        queue.addLast(sample);
    }

    synchronized void finish() {
        if (closed || finished) return;
        finished = true;
        // If the session is not open yet, pump() returns at once, and open() starts the drain
        // later.
        worker.execute(this::pump);
    }

    private void open() {
        try {
            JSONArray frames = new JSONArray();
            // Calibration times are relative to the first calibration sample; get(0) only runs
            // when the list is non-empty.
            for (Sample sample : calibration) frames.put(sample.json(calibration.get(0).t()));
            session = api.request("/api/sessions", new JSONObject().put("source", "android-v1")
                    .put("calibration", frames)).getString("id");
            // The identifier is inserted into request paths, so only 64 lowercase hex characters
            // are accepted.
            if (!session.matches("[a-f0-9]{64}")) throw new IOException("Invalid session identifier");
            ui.post(() -> listener.onCount(0));
            pump();
        } catch (Exception error) {
            complete(new Result(0, 0, false, false));
        }
    }

    private synchronized JSONObject nextBatch() throws JSONException {
        long oldest = SystemClock.elapsedRealtime() - 6500;
        JSONArray frames = new JSONArray();
        while (!queue.isEmpty() && frames.length() < 45) {
            Sample sample = queue.removeFirst();
            // Samples older than 6.5 seconds are dropped instead of sent.
            if (sample.t() < oldest) {
                dropped = true;
                continue;
            }
            frames.put(sample.json(zero));
        }
        // Returns null when every queued sample was empty or stale.
        if (frames.length() == 0) return null;
        return new JSONObject().put("seq", sequence).put("batchId",
                UUID.randomUUID().toString().replace("-", "")).put("frames", frames);
    }

    private void pump() {
        if (closed || session == null) return;
        try {
            // A batch stays pending until the server accepts it; any failure ends the session
            // through complete().
            if (pending == null) pending = nextBatch();
            if (pending != null) {
                JSONObject response = retry("/api/sessions/" + session + "/frames", pending);
                // accepted keeps the last count the server confirmed, so the failure Result at the
                // end still reports it.
                int reps = accepted = response.getInt("reps");
                if (response.optInt("expiredFrames") > 0)
                    synchronized (this) { dropped = true; }
                sequence++;
                pending = null;
                ui.post(() -> listener.onCount(reps));
            }
            synchronized (this) {
                if (!finished || !queue.isEmpty()) {
                    // Polls every 850 ms while the battle runs; once finished, it repeats
                    // immediately until the queue is empty and then falls through to /finish.
                    worker.schedule(this::pump, finished ? 0 : 850, TimeUnit.MILLISECONDS);
                    return;
                }
            }
            JSONObject response = retry("/api/sessions/" + session + "/finish", new JSONObject());
            complete(new Result(response.getInt("reps"), response.getInt("xp"),
                    response.optBoolean("saved"), !dropped));
        } catch (Exception error) {
            complete(new Result(accepted, 0, false, false));
        }
    }

    /**
     * Retries once, with the same body, after a network error, a 5xx or a 429; other HTTP errors
     * and non-IO failures are thrown at once.
     */
    private JSONObject retry(String path, JSONObject body) throws Exception {
        try { return api.request(path, body); }
        catch (IOException error) {
            if (error instanceof GameApi.HttpError http
                    && http.status < 500 && http.status != 429) throw error;
            return api.request(path, body);
        }
    }

    /**
     * Only the first call takes effect; shutdownNow cancels pending pumps, so the listener gets
     * exactly one onComplete.
     */
    private synchronized void complete(Result result) {
        if (closed) return;
        closed = true;
        queue.clear();
        worker.shutdownNow();
        ui.post(() -> listener.onComplete(result));
    }
}
