package com.beldavio.sound;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for background work (AsyncTask, the backend) by idling the main looper until a condition
 * holds, for at most 15 seconds, and lays lists out on the host.
 */
public final class TestUtil {

    private TestUtil() {
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A 15 s deadline. The first idle runs before the first check, so results already posted
        // count.
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        // Background threads post their results to the main looper, which Robolectric runs only
        // when idled, so each round sleeps briefly and then idles again.
        while (!condition.call()) {
            // Fails the test rather than looping forever when the condition never holds.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * AsyncTask.execute runs tasks one after another: once a task queued now has ended, the tasks
     * queued before it have ended and delivered their results too.
     */
    public static void finishBackgroundWork() throws Exception {
        final boolean[] done = {false};
        // An empty task: its onPostExecute running proves the serial queue has drained up to this
        // point.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                done[0] = true;
            }
        }.execute();
        // Idling is what delivers onPostExecute, which runs on the main looper.
        TestUtil.idleUntil(() -> done[0]);
    }

    /**
     * Queues a task that keeps AsyncTask's serial executor busy, as a slow line would, until the
     * returned latch is counted down. Returns once it runs, so the tasks queued before it have
     * posted their results (not yet delivered: the main looper is not idled here).
     */
    public static CountDownLatch holdBackgroundWork() throws Exception {
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch hold = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                running.countDown();
                try {
                    // Capped at 60 s so a test that never counts the latch down cannot block the
                    // executor for good.
                    hold.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        // Waits for the task to start, which means every earlier task has finished its background
        // part.
        assertTrue("timed out waiting", running.await(15, TimeUnit.SECONDS));
        return hold;
    }

    /** Lays the view out at 480 x 8000, tall enough for every row of a list. */
    public static void layOut(View view) {
        // EXACTLY forces this size whatever the view asks for; 8000 px gives a list room to create
        // a view for every row.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
    }
}
