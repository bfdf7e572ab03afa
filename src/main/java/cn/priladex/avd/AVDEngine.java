/*
 * Process-wide singleton whose class initializer loads the native library, so any class that
 * touches AVDEngine.instance() first has its native methods bound; Room and FakeVideoCapturer do
 * this in their static blocks. initJavaForNoEngine stores the application context that getContext
 * hands to helpers such as NetworkProber. runOnLoopThreadSync moves work onto the main looper and
 * blocks until it has run.
 */
package cn.priladex.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Process-wide engine state on the Java side: loads the native library, keeps the application
 * context and runs work on the engine's loop thread, the main looper.
 */
public class AVDEngine {
    private static final String TAG = "AVDEngine";

    static {
        // Runs once, when the class is first used, before any native method of the package can be
        // called.
        System.loadLibrary("avdengine");
    }

    /**
     * The JVM initializes the holder class only on the first instance() call, which gives lazy,
     * thread-safe creation without locking.
     */
    private static class SingletonHolder {
        static final AVDEngine INSTANCE = new AVDEngine();
    }

    public static AVDEngine instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Keeps the application context for the Java-side helpers (AudioRoute, NetworkProber).
     * withEngine is not used: the Java side always runs on the main looper.
     */
    public static int initJavaForNoEngine(Context context, boolean withEngine) {
        Log.i(TAG, "initJavaForNoEngine, context:" + context + ",withEngine:" + withEngine);
        if (null == context) {
            // A null context leaves appContext unchanged and returns 1002.
            return 1002;
        }
        // The application context is kept rather than the one passed in, so the stored context
        // lives as long as the process.
        instance().appContext = context.getApplicationContext();
        return 0;
    }

    public Context getContext() {
        return appContext;
    }

    public static String getErrorMessage(int error_code) {
        return nativegetErrorMessage(error_code);
    }

    /**
     * The native side appends its log to a file named from filekey in the folder path.
     */
    public int setLogParams(String path, String filekey) {
        Log.i(TAG, "setLogParams, path:" + path + ",filekey:" + filekey);
        return nativesetLogParams(path, filekey);
    }

    /**
     * Runs r on the loop thread and returns when it has run; on the loop thread itself it runs at
     * once.
     */
    public static void runOnLoopThreadSync(final Runnable r) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) {
            // Running at once on the loop thread is required: posting and then waiting there would
            // block the very thread that must run the post, and never return.
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // If interrupted, the method returns before r may have run and restores the interrupt
            // flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private AVDEngine() {
    }

    private static native String nativegetErrorMessage(int error_code);
    private static native int nativesetLogParams(String path, String filekey);

    /**
     * Stays null until initJavaForNoEngine stores a context.
     */
    private Context appContext = null;
}
