/*
 * Runs BattleUpload against TestServer and checks each Result and the request paths. Samples too
 * close together are skipped, a full queue drops its oldest samples and marks the result
 * incomplete, and a malformed session id ends the battle at once. A 503, a 429 and a dropped
 * connection are each retried once, while a 400 is not. battle() offers every sample and calls
 * finish while the session reply is held back, so all batching happens afterwards.
 */
package com.dalrivo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BattleUploadTest {
    private final List<BattleUpload.Result> results = new CopyOnWriteArrayList<>();
    /** Statuses for the next requests after /api/sessions, in turn; 200 replies as usual, -1 drops the connection. */
    private final Deque<Integer> failures = new ArrayDeque<>();
    /**
     * 64 lowercase hex characters; the invalid-id test replaces it.
     */
    private String id = "cd".repeat(32);
    /**
     * Running total of frames accepted: /frames replies with it as the server count and /finish as
     * the final reps, so Result.reps equals the frames that arrived.
     */
    private int frames;

    @Before public void serve() {
        TestServer.serve((exchange, body) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/sessions")) {
                // Holds the session open long enough for every sample to be queued and finish to
                // be called before any batch is sent.
                Thread.sleep(200);
                TestServer.reply(exchange, 200, new JSONObject().put("id", id).toString());
                return;
            }
            Integer failure = failures.poll();
            if (failure != null && failure < 0) throw new IllegalStateException("dropped");
            if (failure != null && failure != 200) TestServer.reply(exchange, failure, "{}");
            else if (path.endsWith("/frames"))
                TestServer.reply(exchange, 200, "{\"reps\": " + (frames += new JSONObject(body).getJSONArray("frames").length()) + "}");
            else TestServer.reply(exchange, 200, "{\"reps\": " + frames + ", \"xp\": 9, \"saved\": true}");
        });
    }

    /** Offers count samples spacing ms apart, finishes, and returns the one Result. */
    private BattleUpload.Result battle(int count, int spacing) throws Exception {
        long zero = SystemClock.elapsedRealtime();
        BattleUpload upload = new BattleUpload(new GameApi(RuntimeEnvironment.getApplication()),
                new Handler(Looper.getMainLooper()), new BattleUpload.Listener() {
                    @Override public void onCount(int reps) {}
                    @Override public void onComplete(BattleUpload.Result result) { results.add(result); }
                }, List.of(new BattleUpload.Sample(zero - 100, new JSONArray())), zero);
        for (int i = 0; i < count; i++) upload.offer(new BattleUpload.Sample(zero + (long) i * spacing, new JSONArray()));
        upload.finish();
        TestServer.await(() -> !results.isEmpty());
        // The second finish, then the pause and idle, give any extra Result time to arrive, so the
        // size check shows that finish completes only once.
        upload.finish();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private List<String> paths() {
        return TestServer.requests.stream().map(request -> request.split(" ")[0].replace(id, "ID")).toList();
    }

    @Test public void closeSamplesAreIgnoredAndTheQueueDrainsBeforeFinish() throws Exception {
        // At 6 ms apart every other sample is skipped, leaving 100 of 200, and they all go in
        // three batches before /finish.
        assertEquals(new BattleUpload.Result(100, 9, true, true), battle(200, 6));
        assertEquals(List.of("/api/sessions", "/api/sessions/ID/frames", "/api/sessions/ID/frames",
                "/api/sessions/ID/frames", "/api/sessions/ID/finish"), paths());
    }

    @Test public void pastAFullQueueTheOldestGoesAndTheResultIsIncomplete() throws Exception {
        // At 12 ms apart none are skipped, but the first batch starts at t 240, sample 20, so
        // samples 0 to 19 (t 0 to 228) were dropped and 180 remain.
        assertEquals(new BattleUpload.Result(180, 9, true, false), battle(200, 12));
        assertEquals("{\"t\":240,\"joints\":[]}", new JSONObject(TestServer.requests.get(1).split(" ", 2)[1])
                .getJSONArray("frames").get(0).toString());
    }

    @Test public void anInvalidSessionIdEndsTheBattle() throws Exception {
        id = "NOT-A-SESSION";
        // Only the session request is made, with no frames or finish, and the Result is zeros, not
        // saved and incomplete.
        assertEquals(new BattleUpload.Result(0, 0, false, false), battle(10, 12));
        assertEquals(List.of("/api/sessions"), paths());
    }

    @Test public void networkErrorsServerErrorsAndTooManyRequestsAreRetriedOnce() throws Exception {
        // The first batch: 503, then accepted; the second: 429, then accepted; /finish: dropped, then answered.
        failures.addAll(List.of(503, 200, 429, 200, -1));
        assertEquals(new BattleUpload.Result(50, 9, true, true), battle(50, 12));
        List<String> requests = TestServer.requests;
        // The session, two tries for each of the two batches and two /finish tries; each retry
        // resends the same batch.
        assertEquals(7, requests.size());
        assertEquals(requests.get(1), requests.get(2));
        assertEquals(requests.get(3), requests.get(4));
    }

    @Test public void otherClientErrorsAreNotRetried() throws Exception {
        failures.add(400);
        // The 400 on the first batch ends the battle with no retry and no /finish.
        assertEquals(new BattleUpload.Result(0, 0, false, false), battle(50, 12));
        assertEquals(List.of("/api/sessions", "/api/sessions/ID/frames"), paths());
    }
}
