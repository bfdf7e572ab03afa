/*
 * Viewer side of a livecast. obtain reuses an existing livecast of the room id or creates a viewer
 * and adds it to the shared rooms list. watchRoom and dialogue pass straight to native code, and
 * an accepted watch starts the network prober. Viewer callbacks come as messages to ViewerHandler,
 * which dispatches the viewer-specific ones and then hands every message to the base handler.
 */
package cn.priladex.avd;

import android.os.Message;
import android.util.Log;

/**
 * The livecast of a room's viewer, which watches a broadcaster and may talk to it.
 */
public class LivecastViewer extends Livecast {
    private static final String TAG = "LivecastViewer";

    public static interface Listener extends Livecast.Listener {
        /**
         * Result of dialogue.
         */
        void onDialogueResult(int result);

        /**
         * The broadcaster's stream plays from rtmpUrl.
         */
        void onRtmpPlay(String rtmpUrl);

        /**
         * The broadcaster's stream stopped playing.
         */
        void onRtmpStop();
    }

    /**
     * Returns the viewer of roomId, or null while the engine does not work or when the room has a
     * broadcaster.
     */
    public static LivecastViewer obtain(String roomId) {
        Livecast room = Livecast.obtain(roomId);
        if (null != room)
            return room instanceof LivecastViewer ? (LivecastViewer) room : null;
        try {
            // The constructor can throw, for example while the engine does not work; the exception
            // is logged and null is returned, so nothing is added to rooms.
            room = new LivecastViewer(roomId);
        } catch (Exception e) {
            Log.e(TAG, "obtain, new LivecastViewer exception:" + e.toString());
            return null;
        }
        // rooms is shared with MainBroadcaster.obtain, so adding to it takes the same lock.
        synchronized (rooms) {
            rooms.add(room);
        }
        return (LivecastViewer) room;
    }

    /**
     * Watches the broadcaster's livecast; once accepted, the network prober reconnects it on
     * network changes.
     */
    public int watchRoom(String broadcasterId) {
        Log.i(TAG, "watchRoom, broadcasterId:" + broadcasterId);
        int ret = nativewatchRoom(broadcasterId, nativeListener);
        // The prober starts only on 0, so a failed watch leaves nothing to reconnect.
        if (0 == ret)
            beginNetProber();
        return ret;
    }

    /**
     * Starts talking to the broadcaster; hangup ends it.
     */
    public int dialogue() {
        Log.i(TAG, "dialogue,");
        return nativedialogue();
    }

    protected LivecastViewer(String roomId) {
        // false marks the viewer side; MainBroadcaster passes true.
        super(roomId, false);
    }

    @Override
    protected boolean initHandler() {
        // The viewer handler is created on the loop thread and assigned before super.initHandler
        // runs, so the base method sees this handler and not a default one.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                listenerHandler = new ViewerHandler();
            }
        });
        return super.initHandler();
    }

    private class ViewerHandler extends ListenerHandler {
        @Override
        public void handleMessage(Message msg) {
            // A listener that is only a Livecast.Listener skips the viewer messages but still gets
            // the common ones through super.
            if (listener4cb instanceof Listener) {
                Listener listener = (Listener) listener4cb;
                switch (msg.what) {
                    case msg_onDialogueResult:
                        listener.onDialogueResult(msg.arg1);
                        break;
                    case msg_onRtmpPlay:
                        listener.onRtmpPlay((String) msg.obj);
                        break;
                    case msg_onRtmpStop:
                        listener.onRtmpStop();
                        break;
                }
            }
            // Every message, viewer ones included, also goes to the base handler.
            super.handleMessage(msg);
        }
    }
}
