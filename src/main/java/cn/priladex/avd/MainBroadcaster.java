/*
 * Broadcaster side of a livecast. obtain reuses an existing livecast of the room id or creates a
 * broadcaster and adds it to the shared rooms list. publish hands a capturer's native handle to
 * native code and starts the network prober once the publish is accepted. BroadcasterHandler
 * delivers onPublishResult and passes every message on to the base handler.
 */
package cn.priladex.avd;

import android.os.Message;
import android.util.Log;

/**
 * The livecast of a room's broadcaster, which publishes a video source.
 */
public class MainBroadcaster extends Livecast {
    private static final String TAG = "MainBroadcaster";

    public static interface Listener extends Livecast.Listener {
        /**
         * Result of publish.
         * @param result 0 when the livecast is live
         */
        void onPublishResult(int result);
    }

    /**
     * Returns the broadcaster of roomId, or null while the engine does not work or when the room
     * has a viewer.
     */
    public static MainBroadcaster obtain(String roomId) {
        Livecast room = Livecast.obtain(roomId);
        if (null != room)
            return room instanceof MainBroadcaster ? (MainBroadcaster) room : null;
        try {
            // A throwing constructor is logged and turned into null, so nothing is added to rooms.
            room = new MainBroadcaster(roomId);
        } catch (Exception e) {
            Log.e(TAG, "obtain, new MainBroadcaster exception:" + e.toString());
            return null;
        }
        synchronized (rooms) {
            rooms.add(room);
        }
        return (MainBroadcaster) room;
    }

    /**
     * Publishes vcapturer as videoName; once accepted, the network prober reconnects the
     * livecast on network changes.
     */
    public int publish(String videoName, FakeVideoCapturer vcapturer) {
        Log.i(TAG, "publish, videoName:" + videoName + ",vcapturer=" + vcapturer);
        // A null capturer is sent as handle 0, and native code decides what that means.
        int ret = nativepublish(videoName, null == vcapturer ? 0 : vcapturer.getNativeobj());
        if (0 == ret)
            beginNetProber();
        return ret;
    }

    protected MainBroadcaster(String roomId) {
        // true marks the broadcaster side; LivecastViewer passes false.
        super(roomId, true);
    }

    @Override
    protected boolean initHandler() {
        // The handler is assigned on the loop thread before super.initHandler runs, so the base
        // method sees this handler.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                listenerHandler = new BroadcasterHandler();
            }
        });
        return super.initHandler();
    }

    private class BroadcasterHandler extends ListenerHandler {
        @Override
        public void handleMessage(Message msg) {
            // Only the publish result is handled here; that message and every other one then go to
            // the base handler.
            if (msg_onPublishResult == msg.what && listener4cb instanceof Listener)
                ((Listener) listener4cb).onPublishResult(msg.arg1);
            super.handleMessage(msg);
        }
    }
}
