package miralor.wallhaven;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Lets the app's background work (AsyncTask, threads, Picasso) run against the stand-in, and
 * runs what it posts to the main thread, until the condition holds.
 */
final class Wait {

    private Wait() {
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Keeps the AsyncTasks started from now on until run(held) is called. */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Does the held tasks' background work here, in order. What they post waits until the main
     * thread runs; tasks started later run as usual.
     */
    static void run(List<Runnable> held) {
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
    }
}
