/*
 * Wraps a room's native audio module. Microphone open, close and mute, speaker mute, remote
 * microphone commands and audio-level monitoring go to native methods, while auto route,
 * hands-free and speaker volume go to the AudioRoute singleton. Native callbacks reach one
 * SDKListener, which is registered through a native listener handle. SDKListener posts microphone
 * and level events as Messages to a Handler, and that Handler calls the application's Listener.
 * Mixer data callbacks skip the Handler and reach the MixerDataListener directly on the calling
 * thread. The constructor calls setListener(null) so the handle exists from the start, and dispose
 * frees it.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAudio extends Module {
    /**
     * The cast throws ClassCastException if the module stored under Type.audio is not an MAudio.
     */
    public static MAudio getAudio(Room room) {
        return (MAudio) room.getModule(Type.audio);
    }

    /**
     * A snapshot handed to onAudioLevelMonitorNotify; getActiveStreams returns the stored map
     * itself, not a copy, so any change a caller makes is seen through the same object.
     */
    public static class AudioInfo {
        protected AudioInfo(HashMap<String, Integer> streams, int in, int out) {
            // A null map is replaced by an empty one, so getActiveStreams never returns null from
            // either constructor.
            if (null == streams) {
                active_streams = new HashMap<String, Integer>();
            } else {
                active_streams = streams;

            }
            input_level = in;
            output_level = out;
        }

        protected AudioInfo() {
            input_level = 0;
            output_level = 0;
            active_streams = new HashMap<String, Integer>();
        }

        public int getInputLevel() {
            return input_level;
        }

        public int getOutputLevel() {
            return output_level;
        }

        public Map<String, Integer> getActiveStreams() {
            return active_streams;
        }

        @Override
        public String toString() {
			// The stream map is left out of the text; only the two levels are printed.
			return String.format("%s: input_level=%s,output_level=%s", "AudioInfo", input_level, output_level);
        }

        private int input_level;
        private int output_level;
        private Map<String, Integer> active_streams;
    }

    protected MAudio(Room room) {
        super(room, Type.audio, room.nativegetMAudio());
        Log.d(TAG, "MAudio, nativeAudio:" + nativeobj);
        // Creates the SDKListener, the Handler and the native listener handle at construction,
        // before any application Listener exists; events that arrive while listener4cb is still
        // null are consumed in handleMessage without a callback.
        setListener(null);
        // The returned instance is discarded; the call only makes sure AudioRoute.instance() has
        // run once during construction.
        AudioRoute.instance();
    }

    @Override
    protected void dispose() {
        Log.d(TAG, "dispose, out:");
        // A zero handle means none was created, so nothing is freed; zeroing it afterwards keeps a
        // second dispose from freeing the same handle twice.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;
        Log.v(TAG, "dispose, out:");
    }

    public static interface Listener {
        void onMicrophoneStatusNotify(Device.DeviceStatus status, String userId);

        void onAudioLevelMonitorNotify(AudioInfo info);

        void onOpenMicrophoneResult(int arg);

        void onCloseMicrophoneResult(int arg);
    }

    public static interface MixerDataListener {
        void onAudioParam(int index, int value);

        void onAudioData(long index, byte[] data, int len);
    }

    /**
     * Always returns true. Only the first call creates the native handle; later calls just swap
     * listener4cb, which handleMessage reads when each message is handled, so passing null stops
     * delivery but keeps the native registration.
     */
    public boolean setListener(Listener listener) {
        Log.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
        listener4cb = listener;
        if (0 == nativeListener) {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Log.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }
        Log.v(TAG, "setListener, out:");
        return true;
    }

    public int openMicrophone() {
        Log.d(TAG, "openMicrophone,");
        int rv = nativeopenMicrophone();
        Log.v(TAG, "openMicrophone, out:");
        return rv;
    }

    public int closeMicrophone() {
        Log.d(TAG, "closeMicrophone,");
        int rv = nativecloseMicrophone();
        Log.v(TAG, "closeMicrophone, out:");
        return rv;
    }

    public Device.DeviceStatus getMicrophoneStatus() {
        return nativegetMicrophoneStatus();
    }

    /**
     * Relies on the declaration order of DeviceStatus: every status whose ordinal is at or after
     * published counts as open.
     */
    public boolean isOpenMicrophone() {
        return getMicrophoneStatus().ordinal() >= Device.DeviceStatus.published
                .ordinal();
    }

    public boolean isAutoRoute() {
        return AudioRoute.instance().isAutoRoute();
    }

    public void setAutoRoute(boolean isAutoRoute) {
        AudioRoute.instance().setAutoRoute(isAutoRoute);
    }

    public boolean isHandFree() {
        return  AudioRoute.instance().isHandFree();
    }

    public void setHandFree(boolean on) {
        AudioRoute.instance().setHandFree(on);
    }

    public int muteMicrophone() {
        Log.d(TAG, "muteMicrophone,");
        return nativemuteMicrophone();
    }

    public int unmuteMicrophone() {
        Log.d(TAG, "unmuteMicrophone,");
        return nativeunmuteMicrophone();
    }

    public boolean ismuteMicrophone() {
        return nativeismuteMicrophone();
    }

    public int muteSpeaker() {
        Log.d(TAG, "muteSpeaker,");
        return nativemuteSpeaker();
    }

    public int unmuteSpeaker() {
        Log.d(TAG, "unmuteSpeaker,");
        return nativeunmuteSpeaker();
    }

    public boolean ismuteSpeaker() {
        return nativeismuteSpeaker();
    }

    public Device.DeviceStatus getRemoteMicrophoneStatus(String userId) {
        return nativegetRemoteMicrophoneStatus(userId);
    }

    public int remotecmdOpenMicrophone(String userId) {
        Log.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);
        return nativeremotecmdOpenMicrophone(userId);
    }

    public int remotecmdCloseMicrophone(String userId) {
        Log.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);
        return nativeremotecmdCloseMicrophone(userId);
    }

    public int monitorAudioLevel() {
        return nativemonitorAudioLevel();
    }

    public int unmonitorAudioLevel() {
        return nativeunmonitorAudioLevel();
    }

    public boolean ismonitorAudioLevel() {
        return nativeismonitorAudioLevel();
    }

    /**
     * A non-null cb registers the same native listener handle used for the Listener callbacks, so
     * data goes to SDKListener and is forwarded to listener4datacb; a null cb registers handle 0
     * instead.
     */
    public int setMixerDataListener(MixerDataListener cb) {
        Log.i(TAG, "setMixerDataListener, cb:" + cb);
        listener4datacb = cb;
        return nativesetMixerDataListener(null == listener4datacb ? 0 : nativeListener);
    }

    public int getSpeakerVolume() {
        return AudioRoute.instance().getSpeakerVolume();
    }

    public void setSpeakerVolume(int volume) {
        AudioRoute.instance().setSpeakerVolume(volume);
    }

    // inner class
    private class SDKListener implements Listener, MixerDataListener {
        public SDKListener() {
        }

        @Override
        public void onAudioParam(int index, int value) {
            // Mixer callbacks are forwarded synchronously on the calling thread, not through
            // listenerHandler; a null listener4datacb drops the data.
            if (null != listener4datacb) {
                listener4datacb.onAudioParam(index, value);
            }
        }

        @Override
        public void onAudioData(long index, byte[] data, int len) {
            if (null != listener4datacb) {
                listener4datacb.onAudioData(index, data, len);
            }
        }

        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus status, String userId) {
            // Events that arrive before the Handler exists are dropped. The status is sent as its
            // ordinal in arg1 and is rebuilt in handleMessage with DeviceStatus.values().
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onMicrophoneStatusNotify,
                    status.ordinal(), 0, userId);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAudioLevelMonitorNotify(AudioInfo info) {
            if (null == listenerHandler)
                return;
            // The same AudioInfo instance travels in obj and reaches the application listener
            // unchanged.
            Message msg = Message.obtain(listenerHandler, msg_onAudioLevelMonitorNotify, info);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onOpenMicrophoneResult(int arg) {
            if (null == listenerHandler)
                return;
            // The result code rides in arg1; arg2 is always 0 and is not read.
            Message msg = Message.obtain(listenerHandler, msg_onOpenMicrophoneResult, arg, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onCloseMicrophoneResult(int arg) {
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onCloseMicrophoneResult, arg, 0);
            listenerHandler.sendMessage(msg);
        }
    }

    private native long nativeCreateListener(Listener listener);

    private native void nativeFreeListener(long listener);

    private native int nativeopenMicrophone();

    private native int nativecloseMicrophone();

    private native Device.DeviceStatus nativegetMicrophoneStatus();

    private native int nativemuteMicrophone();

    private native int nativeunmuteMicrophone();

    private native boolean nativeismuteMicrophone();

    private native int nativemuteSpeaker();

    private native int nativeunmuteSpeaker();

    private native boolean nativeismuteSpeaker();

    private native int nativemonitorAudioLevel();

    private native int nativeunmonitorAudioLevel();

    private native boolean nativeismonitorAudioLevel();

    private native Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId);

    private native int nativeremotecmdOpenMicrophone(String userId);

    private native int nativeremotecmdCloseMicrophone(String userId);

    private native int nativesetMixerDataListener(long listener);

    private native List<Device> nativegetLocalMicrophones();

    private native Device nativegetRecordingMicrophone();

    private native int nativesetRecordingMicrophone(String id);

    private native List<Device> nativegetLocalSpeakers();

    private native Device nativegetPlayoutSpeaker();

    private native int nativesetPlayoutSpeaker(String id);

    /**
     * Always returns true. It creates SDKListener only once. If the Handler is missing,
     * initHandler_main is run through AVDEngine.runOnLoopThreadSync, and because new Handler()
     * binds to the Looper of the thread that constructs it, messages are handled on the thread
     * that ran it.
     */
    private boolean initHandler() {
        if (null == listener4native) {
            listener4native = new SDKListener();
        }
        if (null != listenerHandler) {
            return true;
        }
        AVDEngine.runOnLoopThreadSync(new Runnable() {

            @Override
            public void run() {
                initHandler_main();
            }
        });
        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new Handler() {
            public void handleMessage(final Message msg) {
                Log.v(TAG, "handleMessage, msg:" + msg.toString());

                // With no application listener the message is consumed without any callback.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }
                switch (msg.what) {
                    case msg_onMicrophoneStatusNotify:
                        // arg1 indexes back into values(), so this works only if the ordinal
                        // written in onMicrophoneStatusNotify comes from this same enum.
                        listener4cb.onMicrophoneStatusNotify(Device.DeviceStatus.values()[msg.arg1],
                                (String) msg.obj);
                        break;
                    case msg_onAudioLevelMonitorNotify:
                        listener4cb.onAudioLevelMonitorNotify((AudioInfo) msg.obj);
                        break;
                    case msg_onOpenMicrophoneResult:
                        listener4cb.onOpenMicrophoneResult(msg.arg1);
                        break;
                    case msg_onCloseMicrophoneResult:
                        listener4cb.onCloseMicrophoneResult(msg.arg1);
                        break;
                    default:
                        break;
                }
                // Android's base Handler.handleMessage does nothing; it is called after every
                // dispatch.
                super.handleMessage(msg);
            }
        };
        return true;
    }

    private static final String TAG = "MAudio";
    /**
     * 0 means no native listener has been created yet; it is set once in setListener and cleared
     * in dispose.
     */
    private long nativeListener = 0;
    /**
     * The application listener, read on the Handler's thread each time a message is handled.
     */
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;
    private MixerDataListener listener4datacb = null;

    /**
     * The four what codes must stay distinct, because the switch in handleMessage picks the
     * callback by them.
     */
    private static final int msg_onMicrophoneStatusNotify = 1;
    private static final int msg_onAudioLevelMonitorNotify = 2;
    private static final int msg_onOpenMicrophoneResult = 3;
    private static final int msg_onCloseMicrophoneResult = 4;
}
