/*
 * Exercises the live-cast rooms end to end on Robolectric: a MainBroadcaster room publishing from
 * a fake capturer, and a LivecastViewer room watching and entering dialogue. Both rooms get a
 * Heard listener that appends every callback as text to events, so each test asserts the exact
 * callback order. Callbacks only arrive after Loop.idle runs the main looper. setUp must
 * initialize the engine before any room is obtained, and tearDown destroys both rooms before
 * uninitializing it.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LivecastTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by Heard callbacks in arrival order; tests clear it between phases so an assertion
     * sees only the calls made since then.
     */
    private final List<String> events = new ArrayList<String>();
    private MainBroadcaster broadcaster;
    private LivecastViewer viewer;

    private class Heard implements MainBroadcaster.Listener, LivecastViewer.Listener {
        @Override
        public void onLivecastStatus(Livecast.LivecastStatus status) {
            events.add(status.toString());
        }

        @Override
        public void onPublishResult(int result) {
            events.add("publish " + result);
        }

        @Override
        public void onDialogueResult(int result) {
            events.add("dialogue " + result);
        }

        @Override
        public void onRtmpPlay(String rtmpUrl) {
            events.add("play " + rtmpUrl);
        }

        @Override
        public void onRtmpStop() {
            events.add("stop");
        }
    }

    @Before
    public void setUp() {
        Loop.initEngine();
        broadcaster = MainBroadcaster.obtain("live1");
        broadcaster.setListener(new Heard());
        viewer = LivecastViewer.obtain("live2");
        viewer.setListener(new Heard());
    }

    @After
    public void tearDown() {
        Livecast.destoryRoom(broadcaster);
        Livecast.destoryRoom(viewer);
        // AudioRoute outlives this test's Android environment: its receiver must not.
        AudioRoute.instance().setAutoRoute(false);
        AVImporter.uninitEngine();
    }

    @Test
    public void broadcasterPublishesAndViewerTalks() {
        // obtain hands back the same instance for an id that is already open, not a second room.
        assertSame(broadcaster, MainBroadcaster.obtain("live1"));
        assertEquals("live1", broadcaster.getRoomId());
        assertEquals(0, broadcaster.publish("cam", FakeVideoCapturer.instance()));
        // The status is already lc_livecast on return, while the matching callbacks wait on the
        // main looper.
        assertEquals(Livecast.LivecastStatus.lc_livecast, broadcaster.getLiveStatus());
        Loop.idle();
        assertEquals(List.of("lc_connecting", "lc_livecast", "publish 0"), events);
        events.clear();

        assertEquals(0, viewer.watchRoom("b1"));
        assertEquals(0, viewer.dialogue());
        assertTrue(viewer.isDialogue());
        assertEquals(0, viewer.hangup());
        assertFalse(viewer.isDialogue());
        Loop.idle();
        String play = "play rtmp://media.local:9000/live2/b1";
        // Traced by call: watchRoom gives lc_livecast and play; dialogue gives stop, lc_dialogue
        // and dialogue 0; hangup gives lc_livecast and play again. The URL carries the host and
        // port passed to Loop.initEngine, the viewer's room id and the watched id.
        assertEquals(List.of("lc_livecast", play, "stop", "lc_dialogue", "dialogue 0", "lc_livecast", play), events);
    }

    @Test
    public void goingLiveNeedsItsSourceAndState() {
        // Each call here is rejected: publishing needs a video source, watching needs a non-empty
        // id, dialogue needs a watched room, and hangup needs an open dialogue.
        assertNotEquals(0, broadcaster.publish("cam", null));
        assertNotEquals(0, viewer.watchRoom(""));
        assertNotEquals(0, viewer.dialogue());
        viewer.watchRoom("b1");
        assertNotEquals(0, viewer.hangup());
        // An id already held by a broadcaster room is not handed out as a viewer.
        assertNull(LivecastViewer.obtain("live1"));
        Livecast.destoryRoom(viewer);
        AVImporter.uninitEngine();
        // Once the engine is uninitialized, obtain returns null even for a just-destroyed id.
        assertNull(LivecastViewer.obtain("live2"));
    }

    @Test
    public void optionsAndControlsAreKept() throws Exception {
        assertEquals(0, broadcaster.setOption(Room.Option.ro_video_fps, "15"));
        assertEquals(0, broadcaster.setOption(Room.Option.ro_video_bitrate, "800"));
        assertEquals("15", broadcaster.getOption(Room.Option.ro_video_fps));
        assertEquals("800", broadcaster.getOption(Room.Option.ro_video_bitrate));
        assertEquals(0, broadcaster.muteMicrophone(true));
        assertEquals(0, broadcaster.switchCamera());

        File image = new File(tmp.getRoot(), "shot.bmp");
        // Capturing fails while the room has no video source.
        assertNotEquals(0, broadcaster.captureImage(image.getPath(), 90));
        assertEquals(0, broadcaster.setVideoSource(FakeVideoCapturer.instance()));
        // A quality above 100 and an empty path are both refused.
        assertNotEquals(0, broadcaster.captureImage(image.getPath(), 101));
        assertNotEquals(0, broadcaster.captureImage("", 90));
        assertEquals(0, broadcaster.captureImage(image.getPath(), 90));
        // The written file starts with the two-byte BM bitmap signature.
        assertEquals("BM", new String(Files.readAllBytes(image.toPath()), 0, 2, "US-ASCII"));
    }

    @Test
    public void aConnectedNetworkReconnectsTheLivecast() {
        broadcaster.publish("cam", FakeVideoCapturer.instance());
        Loop.idle();
        events.clear();
        network(NetworkInfo.State.DISCONNECTED);
        // Losing the network emits nothing; only its return triggers the reconnect.
        assertEquals(List.of(), events);
        network(NetworkInfo.State.CONNECTED);
        assertEquals(List.of("lc_reconnecting", "lc_livecast"), events);
    }

    /**
     * Replaces Robolectric's active network with a Wi-Fi one in the given state and broadcasts
     * CONNECTIVITY_ACTION. It then idles, so the room's receiver has run before the caller checks
     * events.
     */
    private void network(NetworkInfo.State state) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Loop.idle();
    }
}
