/*
 * Checks engine start and stop, key checking and native log output. The first test shows that
 * initEngine answers 0 at once and again later through its callback on the main looper. The second
 * shows that a refused start leaves the engine down with an error message of its own. The third
 * shows that setLogParams sends native call traces to a file in the given folder.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initAnswersOnTheMainLooperAndUninitEnds() throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        assertEquals(0, AVImporter.initEngine(RuntimeEnvironment.getApplication(), "https://media.local:9000",
                "key", "secret", results::add));
        // The engine counts as working right after initEngine returns, before its callback runs.
        assertTrue(AVImporter.isEngineWorking());
        // The result arrives only after the main looper runs, so the test waits for it.
        Loop.until(() -> !results.isEmpty());
        assertEquals(List.of(0), results);

        assertEquals(0, AVImporter.uninitEngine());
        assertFalse(AVImporter.isEngineWorking());
    }

    @Test
    public void initRefusesAnEmptyKey() {
        // An empty key is refused at once, and the callback never needs to run for the test to
        // check the result.
        int ret = AVImporter.initEngine(RuntimeEnvironment.getApplication(), "https://media.local", "", "secret", r -> { });
        assertNotEquals(0, ret);
        assertFalse(AVImporter.isEngineWorking());
        // The refusal has its own message, different from the one for code 0.
        assertNotEquals(AVImporter.getErrorMessage(0), AVImporter.getErrorMessage(ret));
    }

    @Test
    public void logParamsWriteTheNativeLogInTheFolder() throws Exception {
        File dir = tmp.newFolder();
        assertEquals(0, AVImporter.setLogParams(dir.getPath(), "avd"));
        // Any native call after setLogParams is logged by name into <filekey>.log, so "avd" gives
        // avd.log.
        AVImporter.isEngineWorking();
        String log = new String(Files.readAllBytes(new File(dir, "avd.log").toPath()));
        assertTrue(log, log.contains("AVImporter_nativeisEngineWorking"));
        // A folder that does not exist makes setLogParams return nonzero.
        assertNotEquals(0, AVImporter.setLogParams(new File(dir, "missing").getPath(), "avd"));
    }
}
