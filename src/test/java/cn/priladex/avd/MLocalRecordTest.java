/*
 * Tests MLocalRecord for room r1. Recorders are created either on a file or on a
 * StreamOutListener, then given audio sources. They are fed by the enabled FakeAudioCapturer,
 * whose frames count as audio from the joined user me. Only audioStreamOut records anything, so
 * streamed lists each stream recorder's output.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MLocalRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final FakeAudioCapturer capturer = FakeAudioCapturer.instance();
    private final List<String> streamed = new ArrayList<String>();
    private final MLocalRecord.StreamOutListener out = new MLocalRecord.StreamOutListener() {
        @Override
        public void videoStreamOut(String stream_id, long timestamp, int width, int height, boolean isKeyframe,
                byte[] stream, int length) {
        }

        @Override
        public void audioStreamOut(String stream_id, long timestamp, int samples, int bits, byte[] stream, int length) {
            streamed.add(stream_id + " " + samples + "x" + bits + " " + length);
        }
    };
    private Room room;
    private MLocalRecord record;

    @Before
    public void setUp() {
        Loop.initEngine();
        AVImporter.obtain("r1").join(new User("me", "Me"), null);
        room = Room.obtain("r1");
        record = MLocalRecord.getRecord(room);
        capturer.enable(true);
    }

    @After
    public void tearDown() {
        record.stopRecorderAll();
        capturer.enable(false);
        Room.destoryRoom(room);
        AVImporter.uninitEngine();
    }

    private void capture() {
        // One silent 320-byte frame, mono at 16000 Hz.
        assertEquals(0, capturer.inputCapturedFrame(0, 1, 16000, new byte[320], 320));
    }

    @Test
    public void capturedAudioReachesFileAndStreamRecorders() {
        File file = new File(tmp.getRoot(), "rec/a.pcm");
        assertEquals("f1", record.createRecorder(file.getPath(), "f1"));
        // Creating the recorder makes the file at once, including the rec directory that did not
        // exist yet.
        assertTrue(file.isFile());
        assertEquals(0, record.selectAllAudio4Recorder("f1"));
        assertEquals("s1", record.createRecorder2(out, "s1"));
        assertEquals(0, record.selectAudio4Recorder("s1", "me"));
        assertEquals("s2", record.createRecorder2(out, "s2"));
        // s2 takes everyone's audio except me's, and me is the only source, so s2 never receives
        // output.
        assertEquals(0, record.selectAllAudioWithoutMe4Recorder("s2"));

        capture();
        capture();
        assertEquals(640, file.length());
        // Two 320-byte frames make 640 bytes in the file and two entries for s1; 160x16 is those
        // 320 bytes read as 16-bit samples.
        assertEquals(List.of("s1 160x16 320", "s1 160x16 320"), streamed);

        assertEquals(0, record.stopRecorder("f1"));
        assertEquals(0, record.stopRecorder("s1"));
        capture();
        // Stopped recorders take no more frames, so the file length and the stream count stay put.
        assertEquals(640, file.length());
        assertEquals(2, streamed.size());
    }

    @Test
    public void recorderIdsAreUniqueAndKnown() {
        String id = record.createRecorder2(out, "");
        // An empty id makes the recorder generate one of 36 characters.
        assertEquals(36, id.length());
        // A taken id, or a path that is a directory, is refused with an empty id.
        assertEquals("", record.createRecorder2(out, id));
        assertEquals("", record.createRecorder(new File(tmp.getRoot(), "b.pcm").getPath(), id));
        assertEquals("", record.createRecorder(tmp.getRoot().getPath(), "dir"));
        // Selecting a video needs a non-empty device id.
        assertEquals(-1, record.selectVideo4Recorder(id, ""));
        assertEquals(0, record.selectVideo4Recorder(id, "me_cam"));
        assertNotEquals(0, record.selectAllAudio4Recorder("nobody"));
        assertNotEquals(0, record.stopRecorder("nobody"));

        record.selectAllAudio4Recorder(id);
        assertEquals(0, record.stopRecorderAll());
        capture();
        // After stopRecorderAll, even the recorder that selected all audio gets nothing.
        assertEquals(List.of(), streamed);
    }
}
