/*
 * Runs queued engine work in tests by idling Robolectric's main looper, either once or repeatedly
 * until a condition holds. It also initializes the engine with a fixed address and credentials.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the engine's loop thread is the main looper, which a test idles. */
final class Loop {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for up to five seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make the five-second cap; the looper is idled after each
        // sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a condition met on the final idle still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Initializes the engine, which every test but the engine's own needs first. */
    static void initEngine() {
        assertTrue(0 == AVImporter.initEngine(RuntimeEnvironment.getApplication(), "https://media.local:9000",
                "key", "secret", r -> { }));
    }

    private Loop() {
    }
}
