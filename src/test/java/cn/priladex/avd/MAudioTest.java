/*
 * Tests the MAudio module of room r1 after a user has joined. Audio is fed through the shared
 * FakeAudioCapturer instance, and MAudio.Listener callbacks are recorded as text in events.
 * Microphone, remote-command and level callbacks arrive on the main looper, so each test idles it
 * before comparing. Mixer data is gathered separately in the one test that needs it. tearDown
 * disables the capturer and auto-routing before destroying the room and the engine.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MAudioTest {
    private final List<String> events = new ArrayList<String>();
    /**
     * One capturer instance serves every test, so its enabled state is reset in tearDown.
     */
    private final FakeAudioCapturer capturer = FakeAudioCapturer.instance();
    private Room room;
    private MAudio audio;

    @Before
    public void setUp() {
        Loop.initEngine();
        // The room needs a joined self user, me, whose id appears in the local microphone status
        // events.
        AVImporter.obtain("r1").join(new User("me", "Me"), null);
        room = Room.obtain("r1");
        audio = MAudio.getAudio(room);
        audio.setListener(new MAudio.Listener() {
            @Override
            public void onMicrophoneStatusNotify(Device.DeviceStatus status, String userId) {
                events.add(status + " " + userId);
            }

            @Override
            public void onAudioLevelMonitorNotify(MAudio.AudioInfo info) {
                events.add("level " + info.getInputLevel());
            }

            @Override
            public void onOpenMicrophoneResult(int arg) {
                events.add("open " + arg);
            }

            @Override
            public void onCloseMicrophoneResult(int arg) {
                events.add("close " + arg);
            }
        });
    }

    @After
    public void tearDown() {
        capturer.enable(false);
        // AudioRoute outlives this test's Android environment: its receiver must not.
        audio.setAutoRoute(false);
        Room.destoryRoom(room);
        AVImporter.uninitEngine();
    }

    /** A 16-bit little-endian PCM frame whose samples reach peak. */
    private static byte[] pcm(int peak) {
        // 320 bytes hold 160 two-byte samples; the loop steps by four, so every other sample gets
        // the peak and the rest stay zero.
        byte[] frame = new byte[320];
        for (int i = 0; i < frame.length; i += 4) {
            // The low byte is written first, then the high byte: a peak of 1000 (0x03E8) writes
            // 0xE8, then 0x03.
            frame[i] = (byte) peak;
            frame[i + 1] = (byte) (peak >> 8);
        }
        return frame;
    }

    @Test
    public void capturerTakesFramesOnlyWhileRunning() {
        assertEquals(0, capturer.enable(true));
        assertTrue(capturer.isRunning());
        assertEquals(0, capturer.inputCapturedFrame(0, 1, 16000, pcm(100), 320));
        assertEquals(0, capturer.inputAACFrame(0, 1, 16000, new byte[16], 16, 2));
        capturer.enable(false);
        assertFalse(capturer.isRunning());
        // Both kinds of input are refused once the capturer is disabled.
        assertNotEquals(0, capturer.inputCapturedFrame(0, 1, 16000, pcm(100), 320));
        assertNotEquals(0, capturer.inputAACFrame(0, 1, 16000, new byte[16], 16, 2));
    }

    @Test
    public void microphoneOpensAndClosesWithTheirCallbacks() {
        assertSame(audio, MAudio.getAudio(Room.obtain("r1")));
        assertEquals(0, audio.openMicrophone());
        assertTrue(audio.isOpenMicrophone());
        assertEquals(0, audio.closeMicrophone());
        assertEquals(Device.DeviceStatus.closed, audio.getMicrophoneStatus());
        Loop.idle();
        // Each local call yields its result callback, followed by the status change for me.
        assertEquals(List.of("open 0", "published me", "close 0", "closed me"), events);

        audio.muteMicrophone();
        audio.muteSpeaker();
        assertTrue(audio.ismuteMicrophone() && audio.ismuteSpeaker());
        audio.unmuteMicrophone();
        assertFalse(audio.ismuteMicrophone());
        audio.unmuteSpeaker();
        assertFalse(audio.ismuteSpeaker());
    }

    @Test
    public void remoteCommandsWorkOnUsersTheRoomKnows() {
        // Registers u2 in room r1, so the remote commands have a known target.
        AVDOutgoing.instance().createOutgoingUser("r1", new User("u2", "Bob"), "a2", "bob", "");
        assertEquals(0, audio.remotecmdOpenMicrophone("u2"));
        assertEquals(Device.DeviceStatus.published, audio.getRemoteMicrophoneStatus("u2"));
        assertEquals(0, audio.remotecmdCloseMicrophone("u2"));
        assertEquals(Device.DeviceStatus.closed, audio.getRemoteMicrophoneStatus("u2"));
        assertNotEquals(0, audio.remotecmdOpenMicrophone("nobody"));
        Loop.idle();
        // Remote commands produce status notifications only, with no open or close result
        // callbacks; the rejected call for an unknown user adds nothing.
        assertEquals(List.of("published u2", "closed u2"), events);
    }

    @Test
    public void capturedFramesReachTheLevelMonitorAndTheMixer() {
        final List<String> mixed = new ArrayList<String>();
        audio.setMixerDataListener(new MAudio.MixerDataListener() {
            @Override
            public void onAudioParam(int index, int value) {
                mixed.add(index + "=" + value);
            }

            @Override
            public void onAudioData(long index, byte[] data, int len) {
                mixed.add("data " + len + " " + data[0]);
            }
        });
        capturer.enable(true);
        audio.monitorAudioLevel();
        assertTrue(audio.ismonitorAudioLevel());
        capturer.inputCapturedFrame(0, 1, 16000, pcm(1000), 320);
        capturer.inputCapturedFrame(1, 1, 16000, pcm(-20000), 320);
        audio.unmonitorAudioLevel();
        audio.setMixerDataListener(null);
        capturer.inputCapturedFrame(2, 1, 16000, pcm(30000), 320);
        Loop.idle();
        // Each accepted frame gives param 0 as its 16000 rate, then param 1 as its single channel,
        // then its data with the frame's first byte. The third frame comes after the listener is
        // cleared and is absent.
        assertEquals(List.of("0=16000", "1=1", "data 320 " + (byte) 1000, "0=16000", "1=1", "data 320 " + (byte) -20000), mixed);
        assertEquals(2, events.size());
        // substring(6) drops the "level " prefix. The peak of -20000 must read louder than 1000,
        // so the level follows magnitude, not sign.
        int quiet = Integer.parseInt(events.get(0).substring(6)), loud = Integer.parseInt(events.get(1).substring(6));
        assertTrue(quiet + " < " + loud, 0 < quiet && quiet < loud);
    }

    @Test
    public void audioRouteFollowsSettingsAndTheHeadsetPlug() {
        AudioManager manager = AudioRoute.instance().audioManager;
        audio.setAutoRoute(false);
        assertFalse(audio.isAutoRoute());
        audio.setAutoRoute(true);
        audio.setHandFree(false);
        // With auto-routing on, hands-free off leaves the speakerphone off, and hands-free on
        // turns it on.
        assertFalse(audio.isHandFree() || manager.isSpeakerphoneOn());
        audio.setHandFree(true);
        assertTrue(manager.isSpeakerphoneOn());
        audio.setSpeakerVolume(3);
        assertEquals(3, audio.getSpeakerVolume());

        manager.setWiredHeadsetOn(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Loop.idle();
        // A plug broadcast with state 1, while a wired headset is on, moves output off the
        // speakerphone.
        assertFalse(manager.isSpeakerphoneOn());
        manager.setWiredHeadsetOn(false);
        AudioRoute.instance().resetSourceMode();
        // resetSourceMode also turns auto-routing off.
        assertFalse(audio.isAutoRoute());
    }

    @Test
    public void destroyingTheRoomDisposesItsModules() {
        Room.destoryRoom(room);
        room = Room.obtain("r1");
        assertNotSame(audio, MAudio.getAudio(room));
        audio.openMicrophone();
        Loop.idle();
        // Once its room is destroyed, the old module no longer reports to its listener.
        assertEquals(List.of(), events);
    }
}
