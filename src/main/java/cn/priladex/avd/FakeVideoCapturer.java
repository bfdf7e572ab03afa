/*
 * Lazily created singleton owning one native capturer handle; MainBroadcaster.publish passes that
 * handle to native code.
 */
package cn.priladex.avd;

/**
 * Process-wide wrapper around one native video capturer, the video source of a livecast.
 */
public class FakeVideoCapturer {
    static {
        // AVDEngine loads the native library, which the constructor needs.
        AVDEngine.instance();
    }

    /**
     * Native code receives the ordinal: the raw formats first, ft_H264 last.
     */
    public enum FourccType {
        ft_I420, ft_NV12, ft_NV21, ft_YV12, ft_H264
    }

    public static FakeVideoCapturer instance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final FakeVideoCapturer INSTANCE = new FakeVideoCapturer();
    }

    private FakeVideoCapturer() {
        nativeobj = nativeCreateVideoCapturer();
        // A failed creation throws from the holder's initializer, so the first instance() call
        // fails with ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create FakeVideoCapturer!");
        }
    }

    public long getNativeobj() {
        return nativeobj;
    }

    private native long nativeCreateVideoCapturer();
    // C++ handle
    private long nativeobj = 0;
}
