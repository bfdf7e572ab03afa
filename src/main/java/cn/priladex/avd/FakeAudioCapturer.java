/*
 * Wraps a native audio capturer in a process-wide singleton and forwards audio frames to native
 * code, raw frames through inputCapturedFrame and AAC frames through inputAACFrame. The
 * constructor creates the native handle and throws when native code returns 0; dispose frees the
 * handle and resets it to 0.
 */
package cn.priladex.avd;

import android.util.Log;

public class FakeAudioCapturer {
    private static final String TAG = "FakeAudioCapturer";

    static {
        // AVDEngine loads the native library, which the constructor needs.
        AVDEngine.instance();
    }

    public static FakeAudioCapturer instance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Only logs; when capturer is null it returns after the first log.
     */
    public static void destoryCapturer(FakeAudioCapturer capturer) {
        Log.d(TAG, "destoryAudioCapturer, capturer:" + capturer);
        if (null == capturer)
            return;
        Log.v(TAG, "destoryAudioCapturer, out:");

    }
    /*
     * SingletonHolder is loaded on the first execution of instance() 
     * or the first access to SingletonHolder.INSTANCE, not before.
     */
    private static class SingletonHolder {
        static final FakeAudioCapturer INSTANCE = new FakeAudioCapturer();
    }
    
    /**
     * Runs on the first use of instance(). A failure there is thrown from a class initializer, so
     * it reaches the caller as an ExceptionInInitializerError, and later calls fail with
     * NoClassDefFoundError instead of retrying.
     */
    private FakeAudioCapturer() {
        nativeobj = nativeCreateAudioCapturer();
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create FakeAudioCapturer!");
        }
    }
    
    /**
     * Resetting the handle to 0 makes a second call do nothing.
     */
    protected void dispose() {
        if (0 != nativeobj) {
            nativeFreeAudioCapturer(nativeobj);
            nativeobj = 0;
        }
    }

    public boolean isRunning() {
        return nativeisRunning();
    }

    public int enable(boolean enable) {
        return nativeenable(enable);
    }

    /**
     * Both input methods pass their arguments straight through and return the native result
     * unchanged.
     */
    public  int inputCapturedFrame(long timestamp, int channels, int samplerate, 
            byte[] data, int size) {
        return nativeinputCapturedFrame(timestamp, channels, samplerate, data, size);
    }
    public  int inputAACFrame(long timestamp, int channels, int samplerate, 
            byte[] data, int size, int audioObjectType) {
        return nativeinputAACFrame(timestamp, channels, samplerate, data, size, audioObjectType);
    }

    private native long nativeCreateAudioCapturer();
    private native void nativeFreeAudioCapturer(long audioCapturerdObj);
    private native boolean nativeisRunning();
    private native int nativeenable(boolean enable);
    private native int nativeinputCapturedFrame(long timestamp, int channels, int samplerate, 
            byte[] data, int size);
    private native int nativeinputAACFrame(long timestamp, int channels, int samplerate, 
            byte[] data, int size, int audioObjectType);
    // C++ handle
    private long         nativeobj    = 0;
    
}
