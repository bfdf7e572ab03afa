/*
 * Runs the library's public calls in the order an app would make them: engine setup, an importer
 * joining a room and feeding frames, outgoing users, room audio, recording to a file, a
 * broadcaster and a viewer, device ownership, then teardown. Each returned value goes through say,
 * which formats User and List values with show. Callbacks arrive through proxy listeners built by
 * printing. After each asynchronous step, loop drains the main looper so those callbacks print
 * before the next section. The engine is initialized before any obtain call and uninitialized
 * last, because obtain returns null while the engine does not work.
 */
package cn.priladex.avd.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.priladex.avd.AVDOutgoing;
import cn.priladex.avd.AVImporter;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.LivecastViewer;
import cn.priladex.avd.Livecast;
import cn.priladex.avd.MAudio;
import cn.priladex.avd.MLocalRecord;
import cn.priladex.avd.MainBroadcaster;
import cn.priladex.avd.Room;
import cn.priladex.avd.User;

/**
 * The library as an app uses it, part by part, printing what each call returns and each callback
 * brings. Android is Robolectric here and the engine is the stand-in in stubs/. Run it with
 * mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        // Robolectric supplies the application context that initEngine receives.
        Context context = RuntimeEnvironment.getApplication();
        // One temporary folder holds the native log, the recorded audio and the captured image.
        File dir = Files.createTempDirectory("avd-example").toFile();
        // One buffer serves as every audio and video frame below; the two leading nonzero bytes
        // keep it from being all zeros.
        byte[] pcm = new byte[320];
        pcm[0] = (byte) 0x10;
        pcm[1] = (byte) 0x20;

        // The engine
        say("setLogParams", AVImporter.setLogParams(dir.getPath(), "example"));
        // initEngine answers at once and again later through the lambda, so the result is printed
        // twice: here and as onEngineInitResult.
        say("initEngine", AVImporter.initEngine(context, "https://media.example:9000", "app-key", "app-secret",
                result -> say("onEngineInitResult", result)));
        // Drains the main looper so onEngineInitResult prints before isEngineWorking is asked.
        loop();
        say("isEngineWorking", AVImporter.isEngineWorking());
        // AVImporterTest expects 1009 when video_inputRAWFrame gets ft_H264, so this prints the
        // message for that refusal.
        say("getErrorMessage(1009)", AVImporter.getErrorMessage(1009));

        // An importer joins a room and takes frames
        AVImporter importer = AVImporter.obtain("room1");
        // Every importer callback, such as onStatus or onError, prints through the proxy.
        importer.setListener(printing(AVImporter.Listener.class));
        // The result lambda receives the room id and the result, which say prints as a pair, for
        // example [room1, 0].
        say("join", importer.join(new User("alice", "Alice"), (room, result) -> say("onRoomJoinResult", room, result)));
        say("enableAudio", importer.enableAudio(true));
        say("audio_inputPCMFrame", importer.audio_inputPCMFrame(0, 0, 16000, pcm, 160));
        // Video was never enabled, so this frame is refused and, as AVImporterTest shows, the
        // refusal also reaches onError.
        say("video_input264Frame (video not enabled)", importer.video_input264Frame(0, 0, 640, pcm, pcm.length));
        // An H.264 format through the raw entry point is refused with 1009, unlike
        // video_input264Frame.
        say("video_inputRAWFrame (H.264)", importer.video_inputRAWFrame(0, 0, 640, pcm, pcm.length, 480, true,
                FakeVideoCapturer.FourccType.ft_H264));
        loop();

        // Outgoing users
        AVDOutgoing outgoing = AVDOutgoing.instance();
        outgoing.setListener(printing(AVDOutgoing.Listener.class));
        // The returned code also arrives in onCreateOutgoingUser once the looper runs.
        say("createOutgoingUser", outgoing.createOutgoingUser("room1", new User("bob", "Bob"), "addr-bob", "bob", ""));
        // The list itself comes in onGetOutgoingUsers as a List of User, which show prints as
        // id/name entries, e.g. [bob/Bob].
        say("getOutgoingUsers", outgoing.getOutgoingUsers("room1"));
        loop();

        // Captured audio and the room's audio
        Room room = Room.obtain("room1");
        // MAudio and, below, MLocalRecord are modules of this Room, so they are disposed when
        // Room.destoryRoom runs.
        MAudio audio = MAudio.getAudio(room);
        audio.setListener(printing(MAudio.Listener.class));
        say("openMicrophone", audio.openMicrophone());
        say("monitorAudioLevel", audio.monitorAudioLevel());
        say("remotecmdOpenMicrophone(bob)", audio.remotecmdOpenMicrophone("bob"));
        FakeAudioCapturer capturer = FakeAudioCapturer.instance();
        say("enable", capturer.enable(true));
        say("inputCapturedFrame", capturer.inputCapturedFrame(0, 1, 16000, pcm, pcm.length));
        audio.setHandFree(false);
        say("isHandFree", audio.isHandFree());
        loop();

        // Recording the room's audio to a file
        MLocalRecord record = MLocalRecord.getRecord(room);
        File file = new File(dir, "room1.pcm");
        // The returned recorder id names the recorder in the later selectAllAudio4Recorder and
        // stopRecorder calls.
        String recorder = record.createRecorder(file.getPath(), "rec1");
        say("createRecorder", recorder);
        say("selectAllAudio4Recorder", record.selectAllAudio4Recorder(recorder));
        // A frame captured while the recorder selects all audio, so the printed file length shows
        // what reached the file.
        capturer.inputCapturedFrame(1, 1, 16000, pcm, pcm.length);
        say("stopRecorder", record.stopRecorder(recorder));
        say("recorded bytes", file.length());

        // A broadcaster goes live, a viewer watches and talks
        MainBroadcaster broadcaster = MainBroadcaster.obtain("live1");
        broadcaster.setListener(printing(MainBroadcaster.Listener.class));
        // An accepted publish also starts the network prober for this livecast.
        say("publish", broadcaster.publish("camera", FakeVideoCapturer.instance()));
        say("captureImage", broadcaster.captureImage(new File(dir, "shot.bmp").getPath(), 80));
        // A different room id from the broadcaster's, because LivecastViewer.obtain returns null
        // for a room that already has a broadcaster.
        LivecastViewer viewer = LivecastViewer.obtain("live2");
        viewer.setListener(printing(LivecastViewer.Listener.class));
        say("watchRoom", viewer.watchRoom("alice"));
        say("dialogue", viewer.dialogue());
        say("hangup", viewer.hangup());
        loop();
        say("getLiveStatus", viewer.getLiveStatus());

        // Who owns a device
        say("getOwnerName(bob_camera)", audio.getOwnerName("bob_camera"));
        say("isSelfDevice(alice_mic)", audio.isSelfDevice("alice_mic"));

        // Teardown runs in reverse order of setup, and uninitEngine comes last.
        capturer.enable(false);
        audio.setAutoRoute(false);
        Livecast.destoryRoom(broadcaster);
        Livecast.destoryRoom(viewer);
        // Disposes the room's modules, MAudio and MLocalRecord included, and releases its native
        // object.
        Room.destoryRoom(room);
        // AVDOutgoing is a process-wide singleton, so its listener is cleared rather than left
        // printing.
        outgoing.setListener(null);
        say("uninitEngine", AVImporter.uninitEngine());
    }

    /**
     * Passes each value through show, then prints a single value bare and several values as a
     * bracketed list.
     */
    private static void say(String what, Object... values) {
        Object[] shown = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            shown[i] = show(values[i]);
        // For example, say("x", 0) prints "x: 0", say("x", "room1", 0) prints "x: [room1, 0]" and
        // say("x") prints "x: []".
        System.out.println(what + ": " + (shown.length == 1 ? shown[0] : Arrays.toString(shown)));
    }

    /**
     * Turns a User into "id/name", e.g. bob/Bob, and turns a List into a bracketed string of its
     * shown elements, recursively; any other value is returned unchanged.
     */
    private static Object show(Object value) {
        if (value instanceof User)
            return ((User) value).getUserId() + "/" + ((User) value).getUserName();
        if (value instanceof List)
            return Arrays.toString(((List<?>) value).stream().map(AppExample::show).toArray());
        return value;
    }

    /** A listener that prints each callback. */
    private static <T> T printing(Class<T> type) {
        // The proxy implements only the given listener interface, so this fits any of the
        // library's Listener types.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // toString is answered with a name so that printing the listener shows
                    // "printing Listener" instead of a callback line.
                    if ("toString".equals(method.getName()))
                        return "printing " + type.getSimpleName();
                    // Proxy passes null args for a method without parameters, such as onRtmpStop,
                    // so an empty array keeps say's output as "[]".
                    say("  " + method.getName(), args == null ? new Object[0] : args);
                    // The callbacks return void, so null is the only value the proxy needs to
                    // return.
                    return null;
                }));
    }

    /** An app's main looper runs by itself; here it runs until the callbacks have come. */
    private static void loop() throws InterruptedException {
        // The pause gives callbacks posted from other threads time to reach the queue; idle then
        // runs everything queued on the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
