/*
 * Checks AVImporter's room lifecycle and frame input. setUp starts the engine, obtains the
 * importer for r1 and records onStatus, onError and join results as strings in events. The
 * assertions compare those strings in call order after Loop.idle. tearDown uninitializes the
 * engine, so each test starts from no importers.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVImporterTest {
    private final List<String> events = new ArrayList<String>();
    private final byte[] frame = new byte[320];
    private AVImporter importer;

    @Before
    public void setUp() {
        Loop.initEngine();
        importer = AVImporter.obtain("r1");
        importer.setListener(new AVImporter.Listener() {
            @Override
            public void onStatus(int result) {
                events.add("status");
            }

            @Override
            public void onError(int error) {
                events.add("error " + error);
            }
        });
    }

    @After
    public void tearDown() {
        AVImporter.uninitEngine();
    }

    private int join(String userId) {
        // Records the room id and result of each join, e.g. "join r1 0".
        return importer.join(new User(userId, "Ann"), (room, result) -> events.add("join " + room + " " + result));
    }

    @Test
    public void joinedImporterTakesFrames() {
        // While an importer lives, obtain for the same id returns that same instance.
        assertSame(importer, AVImporter.obtain("r1"));
        assertEquals(0, join("u1"));
        Loop.idle();
        // The join result comes before onStatus.
        assertEquals(List.of("join r1 0", "status"), events);
        assertTrue(importer.isWorking());

        assertEquals(0, importer.enableAudio(true));
        assertEquals(0, importer.enableVideo(true));
        assertEquals(0, importer.audio_inputPCMFrame(0, 0, 16000, frame, 160));
        assertEquals(0, importer.audio_inputAACFrame(0, 0, 16000, frame, frame.length, 2));
        assertEquals(0, importer.video_inputRAWFrame(0, 0, 8, frame, frame.length, 8, true, FakeVideoCapturer.FourccType.ft_I420));
        assertEquals(0, importer.video_input264Frame(0, 0, 8, frame, frame.length));
        // ft_H264 through the raw entry point is refused with 1009, though video_input264Frame
        // accepts H.264.
        assertEquals(1009, importer.video_inputRAWFrame(0, 0, 8, frame, frame.length, 8, true, FakeVideoCapturer.FourccType.ft_H264));

        // Destroying ends the working state, and the next obtain builds a fresh importer that has
        // not joined.
        AVImporter.destoryImporter(importer);
        assertFalse(importer.isWorking());
        AVImporter other = AVImporter.obtain("r1");
        assertNotSame(importer, other);
        assertFalse(other.isWorking());
    }

    @Test
    public void framesAreRefusedUntilJoinedWithTheirMediaEnabled() {
        importer.enableAudio(true);
        // Before joining, a frame is refused even with audio enabled.
        int ret = importer.audio_inputPCMFrame(0, 0, 16000, frame, 160);
        assertNotEquals(0, ret);
        // An empty user id is refused and leaves the importer not working.
        assertNotEquals(0, join(""));
        assertFalse(importer.isWorking());

        assertEquals(0, join("u1"));
        // Video was never enabled, so the frame is refused even after joining.
        assertNotEquals(0, importer.video_input264Frame(0, 0, 8, frame, frame.length));
        importer.enableAudio(false);
        assertNotEquals(0, importer.audio_inputAACFrame(0, 0, 16000, frame, frame.length, 2));
        Loop.idle();
        // Every refusal also calls onError with the same code, and the first error is queued
        // before the join callbacks, which keeps call order.
        assertEquals(List.of("error " + ret, "join r1 0", "status", "error " + ret, "error " + ret), events);
    }

    @Test
    public void joinResultNeedsNoRoomListener() {
        // The join result comes through the join lambda, so it arrives even with no room listener.
        importer.setListener(null);
        assertEquals(0, join("u1"));
        Loop.idle();
        assertEquals(List.of("join r1 0"), events);
    }

    @Test
    public void obtainIsNullWithoutTheEngine() {
        // After uninitEngine, obtain returns null instead of an importer.
        AVImporter.uninitEngine();
        assertNull(AVImporter.obtain("r2"));
    }
}
