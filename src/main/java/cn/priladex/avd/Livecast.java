/*
 * Represents one livecast room backed by a native object, whose handle is created in the
 * constructor and released in dispose. A static list holds rooms, so they can be found by ID and
 * disposed together. Native events arrive through one SDKListener, which turns them into Handler
 * messages; ListenerHandler then calls the caller's Listener, so events reach listener4cb only
 * through the Handler stored in listenerHandler. Most public methods log and forward to a native
 * call and return its integer result. Room.Option and LivecastStatus values cross the native
 * boundary as ordinals, and an optional NetworkProber listener asks native code to reconnect on
 * network changes.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/** 
 * The Livecast instance.
 *
 * This provides operations on a livecast.
 */
public class Livecast {
    private static final String TAG           = "Livecast";
    /**
     * Ordinals are sent as message arguments, lc_init as 0 up to lc_reconnecting as 4, so
     * reordering the entries changes what handleMessage rebuilds.
     */
    public enum         LivecastStatus {
        lc_init,      // 直播尚未开始
        lc_connecting,// 直播启动过程中
        lc_livecast,  // 直播中
        lc_dialogue,  // 对话中
        lc_reconnecting,
    };
    /**
     * public listener
     */
    public static interface         Listener {
        /**
         * Callback when the livecast status change.
         * @param status See {@link LivecastStatus}
         */
        void onLivecastStatus(LivecastStatus status);
    };
    /**
     * The caller's listener. setListener replaces it, and dispose clears it first, so messages
     * handled after that go only to Handler's default handling.
     */
    protected Listener listener4cb       = null;
    /*
     * init in constructs, C++ handle.
     */
    protected long               nativeobj        = 0;
    /**
     * initHandler runs first, so listener4native exists before any setListener call. Calling
     * AudioRoute.instance() builds the audio singleton if no earlier call has, which puts the
     * device into in-communication mode with speakerphone and automatic routing.
     */
    protected Livecast(String roomId, boolean publishAsLivecast) {
        initHandler();
        nativeobj = nativeobtain(roomId, publishAsLivecast);
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create Livecast!");
        }

        // 设置声音输出方式.
        AudioRoute.instance();
        Log.i(TAG, "Livecast, roomId:"+roomId+"this="+this+",nativeobj="+this.nativeobj);
    }
    // 直播房间列表
    protected static List<Livecast>  rooms       = null;
    /**
     * Searches the list in order, comparing each room's native room ID with equals. It returns
     * null when nothing matches and never adds a room. The list is created on first use, so after
     * the first lookup it is empty rather than null.
     */
    protected static Livecast        obtain(String roomId) {
        if (null == rooms) {
            rooms = new LinkedList<Livecast>();
        }
        synchronized (rooms) {
            for (Livecast room : rooms) {
                if (room.getRoomId().equals(roomId))
                    return room;
            }
            return null;
        }
    }
    /**
     * Disposes every room and then empties the list, all while holding the list's lock; returns at
     * once when the list was never created.
     */
    protected static void clearRooms() {
        if (null == rooms)
            return;
        Log.i(TAG, "clearRooms, rooms:" + rooms.size());
        synchronized (rooms) {
            for (Livecast room : rooms) {
                room.dispose();
            }
            rooms.clear();
        }
    }
    /**
     * Destory a livecast.
     * @param room
     *            The livecast to be deleted.
     */
    public static void destoryRoom(Livecast room) {
        // Removes the room while holding the list lock and disposes it after releasing the lock; a
        // null room is only logged.
        Log.i(TAG, "destoryRoom, room:" + room);
        if (null == room)
            return;
        synchronized (rooms) {
            rooms.remove(room);
        }
        room.dispose();
        Log.v(TAG, "destoryRoom, out:");
    }
    /*
    * public methods
    */
    public int setListener(Listener listener) {
        // The native listener is created only once and always wraps listener4native, not the
        // listener passed in, so later calls only swap listener4cb. Returns 0 in every case.
        Log.i(TAG, "setListener, nativeRoom:"+nativeobj+",listener:"+listener);
    	this.listener4cb = listener;
        if (0 == nativeListener) {
            nativeListener = nativeCreateListener(listener4native);
            nativesetListener(nativeListener);
        }
        Log.v(TAG, "setListener, out:");
        return 0;
    }

    /**
     * 当前是否在对话中
     */
    public boolean isDialogue() { return nativeisDialogue();}

    /**
     * 终止当前对话
     * 
     */
    public int hangup() {
        Log.i(TAG, "hangup, ");
        return nativehangup();
    }

    /**
     * 直播照像
     * 
     * @param fileName
     *            照片存放的文件名
     * @param quality
     *            照片质量
     */
    public int captureImage(String fileName, int quality) {
        Log.i(TAG, "captureImage, fileName:"+fileName+",quality:"+quality);
        return nativecaptureImage(fileName, quality);        
    }

    public MUserManager getUserManager(){ 
        return null;
    }

    /**
     * 获取当前的直播状态
     * 
     * @return 当前的直播状态，参考{@link LivecastStatus}
     */
    public LivecastStatus getLiveStatus() { return nativegetLiveStatus();}

    /**
     * 直播房间ID
     */
    public String getRoomId() { return nativegetRoomId();}
    
    public int muteMicrophone(boolean mute) {
        Log.i(TAG, "muteMicrophone,isMute="+mute);
        return nativemuteMicrophone(mute);
    }
    // 切换前后摄像头
    public int switchCamera() { 
        Log.i(TAG, "switchCamera,");
        return nativerswitchCamera();
    }
    
    /**
     * 设置vcapturer
     * 
     * @param vcapturer
     *            输入的视频 采集器
     */
    public int setVideoSource(FakeVideoCapturer vcapturer) {
        Log.i(TAG, "setVideoSource,vcapturer="+vcapturer);
        // A null capturer is sent as handle 0.
        return nativesetVideoSource(null==vcapturer? 0 : vcapturer.getNativeobj());
    }
    
    /**
     * 设置选项
     * 
     * @param type
     *            选项的类型
     * @param svalue
     *            选项的值
     */
    public int setOption(Room.Option type, String svalue) {
        Log.i(TAG, "setOption, type:"+type+",svalue:"+svalue);
        // The option is passed by its ordinal, so the order of Room.Option decides the integer
        // native code receives; getOption encodes it the same way.
        return nativersetOption(type.ordinal(), svalue);
    }
    
    /**
     * 获取选项值
     * 
     * @param type
     *            选项的类型
     */
    public String getOption(Room.Option type) { return nativergetOption(type.ordinal());}
    
    
    /*
     * jni methods
     */
    protected static native long nativeobtain(String roomId, boolean broadCasterJoin);
    protected static native void nativerelease(long room);
    //Listener
    protected static native long nativeCreateListener(Listener listener);
    protected static native void nativeFreeListener(long listener);
    protected native int nativesetListener(long listener);
    // 用于重连接
    protected native int nativereConnect();

    protected native int nativemainbdsetListener2(long listener);
    protected native int nativepublish(String videoName, long vcapturer); 
    protected native int nativeunpublish();
    protected native int nativekickoutUser(int zte_dev_id, String renegade_id);
    protected native List<VideoDevice> nativegetPublishedVideos();
    protected native int nativesetLiveVideoTypeaSize(int videoTypea, int width, int heigh);
    protected native int nativesetLiveVideoScaleType(int scaleType);
    protected native int nativesetLiveVideoBackgroud(String backgroudImagePath);
    protected native void nativeclearLiveSubVideos();
    protected native int nativesetLiveMainVideo(String publishedName);
    protected native int nativeautoLayoutParams(boolean autoLayout, 
                                                float backgroundurl_x, float backgroundurl_y, 
                                                float background_width, float background_height);
    protected native int nativeaddLiveSubVideo(String publishedName, int placeIndex,
            float pos_x, float pos_y, float crop_x, float crop_y);
    protected native int nativeupdateLiveSubVideo(String publishedName, int placeIndex,
            float pos_x, float pos_y, float crop_x, float crop_y);
    protected native void nativeremoveLiveSubVideo(String publishedName);
    protected native int nativeviewersetListener2(long listener);
    protected native int nativesetBroadcasterId(String dev_id);
    protected native int nativewatchRoom(String broadcaster_dev_id, long listener);
    protected native int nativedialogue() ;
    protected native boolean nativeisDialogue() ;
    protected native int nativehangup() ;
    protected native LivecastStatus nativegetLiveStatus();
    protected native String nativegetRoomId();
    protected native int nativerswitchCamera();
    protected native int nativemuteMicrophone(boolean isMute);
    protected native int nativesetVideoSource(long videoCapturer);
    protected native int nativecaptureImage(String fileName, int quality);
    protected native int nativersetOption(int type, String svalue);
    protected native String nativergetOption(int type);    
    protected native long nativegetMUserManager();

    /**
     * The steps run in a set order. The Java listener is dropped first, then the network receiver
     * is removed, then the native listener is detached with nativesetListener(0) before it is
     * freed, and the room is released last. Both handles are reset to 0, so a repeat call skips
     * the free and release calls.
     */
    protected void dispose() {
        Log.d(TAG, "Room dispose ");

        listener4cb = null;
        if(null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }

        nativesetListener(0);
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }

        if (0 != nativeobj) {
            nativerelease(nativeobj);
            nativeobj = 0;
        }
        
        // With listenerHandler null, any native callback that arrives later returns early in
        // SDKListener.
        listenerHandler = null;
        listener4native = null;
        Log.d(TAG, "dispose, out:");

    }
/************************************
 *  -- Private Method   --
 ***********************************/
    class         NetworkProberLister implements NetworkProber.Listener {
        @Override
        public void onNetworkChanged(NetworkProber.Status status) {
            Log.v(TAG, "onNetworkChanged status="+status);
            // Every status other than Network_Diconnected triggers nativereConnect.
            if (status != NetworkProber.Status.Network_Diconnected)
                nativereConnect();
        }
    }
    protected NetworkProberLister  _netProber = null;  
    /**
     * Registers at most one prober listener per room; dispose unregisters it and clears the field,
     * so it can be registered again afterwards.
     */
    protected void beginNetProber() {
        if (null == _netProber) {
            _netProber = new NetworkProberLister();
            NetworkProber.instance().registerReceiver(_netProber);
        }
    }

    /*
     * inner class. 
     * Handle with main looper; 
     * 实现listener的回调函数；
     */
    protected final int msg_onLivecastStatus = 1;

    /**
     * Only msg_onLivecastStatus is delivered to listener4cb; the other codes go to Handler's
     * default handling.
     */
    protected final int msg_onPublishResult = 100;
    protected final int msg_onDialogueResult = 200;
    protected final int msg_onRtmpPlay = 201;
    protected final int msg_onRtmpStop = 202;
    
    /**
     * Creates the SDKListener once and returns true in every case.
     */
    protected boolean initHandler() {
        if (null == listener4native)
            listener4native = new SDKListener();
        return true;
    }
    protected class         ListenerHandler extends Handler {
        public ListenerHandler() {}

        @Override
        public void handleMessage(Message msg) {
        	Log.v(TAG, "handleMessage, msg:" + msg.toString());
        	// When no caller listener is set, the message goes to the default handling and goes no
        	// further.
        	if (null == listener4cb) {
        		super.handleMessage(msg);
                return;
        	}
            switch (msg.what) {
                case msg_onLivecastStatus: {
                    // arg1 holds the ordinal written by SDKListener.onLivecastStatus; for example,
                    // 2 becomes lc_livecast.
                    listener4cb.onLivecastStatus(LivecastStatus.values()[msg.arg1]);
                    break;
                }
            };
            super.handleMessage(msg);
        }
    }
    /*
     * 实现C++层的listener的回调函数，
     * 并发送事件到主looper.
     */
    protected class         SDKListener implements Listener, MainBroadcaster.Listener, LivecastViewer.Listener {
        public SDKListener(){ }
        
        /**
         * One object serves the room, broadcaster and viewer callbacks. Each callback packs its
         * data into a Message, with int results in arg1 and the RTMP URL as obj, and sends it to
         * listenerHandler, so the work moves to that Handler's thread. When listenerHandler is
         * null, the event is dropped.
         */
        @Override
        public void onLivecastStatus(LivecastStatus status) {
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onLivecastStatus, status.ordinal(), 0);
            listenerHandler.sendMessage(msg);
        }
        @Override
        public void onPublishResult(int result) {
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onPublishResult, result, 0);
            listenerHandler.sendMessage(msg);
        }
        @Override
        public void onDialogueResult(int result) {
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onDialogueResult, result, 0);
            listenerHandler.sendMessage(msg);
        }
        @Override
        public void onRtmpPlay(String rtmpUrl) {
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onRtmpPlay, rtmpUrl);
            listenerHandler.sendMessage(msg);
        }
        @Override
        public void onRtmpStop() {
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onRtmpStop);
            listenerHandler.sendMessage(msg);
        }
    };

    /**
     * Native listener handle; 0 until setListener creates it, and 0 again after dispose frees it.
     */
    protected long                nativeListener  = 0;
    /**
     * Target for SDKListener's messages; dispose sets it to null, so later native events are
     * discarded.
     */
    protected Handler             listenerHandler = null;
    protected SDKListener         listener4native = null;


}
