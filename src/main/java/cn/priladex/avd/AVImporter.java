/*
 * Wraps a native engine and per-room native importer objects that accept audio and video frames
 * supplied by the caller. Static methods manage the engine: initEngine prepares AVDEngine's Java
 * side, builds a Handler on the calling thread and starts native initialisation, whose result
 * comes back through SDKEngineListener and that Handler. uninitEngine disposes every importer
 * before tearing the engine down. obtain returns one AVImporter per room id from a shared list.
 * Each instance registers an SDKListener with native code, so join results, errors and status
 * codes are re-posted to a Handler on AVDEngine's loop thread and then passed to the user's
 * callbacks. Frame input methods pass their arguments straight to native code.
 */
package cn.priladex.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class AVImporter {
    private static final String TAG = "AVImporter";

    static {
        // AVDEngine loads the native library, which isEngineWorking needs before initEngine.
        AVDEngine.instance();
    }

    /////////////////////////////////////////////////////////////////////////
    // Methods: public, static
    /////////////////////////////////////////////////////////////////////////
    /**
     * 引擎初始化结果回调类型, 需要外部实现
     */
    public static interface EngineInitResultListener{
        /**
         *引擎初始化结果时回调
         * @param result 引擎初始化结果
         */
        void onEngineInitResult(int result);
    }

    /**
     * Static engine state shared by initEngine, uninitEngine and SDKEngineListener; engine_cb
     * stays null until nativeinitEngine returns 0.
     */
    private static EngineInitResultListener engine_cb = null;
    private static SDKEngineListener engine_listener4native = null;
    private static Handler engine_listenerHandler = null;
    private static Context appcontext = null;
    /**
     * @brief 使用自定义音视频数据前需要初始化引擎
     * @param context 应用程序context
     * @param serverUri 服务器地址
     * @param appKey appKey
     * @param appSecret AppSecret
     * @param cb 初始化结果回调
     * @return
     */
    public static int initEngine(Context context, String serverUri, String appKey, String appSecret, EngineInitResultListener cb) {
        Log.i(TAG,"initEngine, context:"+context+",severuri:"+serverUri+",appkey:"+appKey+",cb:"+cb);
        // An engine that is already working returns 0 at once, ignoring cb and leaving the earlier
        // callback and context in place.
        if(isEngineWorking()){
            Log.w(TAG,"initEngine, isEngineWorking is ok. not do real init.");
            return 0;
        }
        appcontext = context;

        AVDEngine.instance();
        // The Java side of AVDEngine is prepared before native init; a non-zero code is returned
        // as is, with appcontext already set.
        int ret = AVDEngine.initJavaForNoEngine(appcontext,false);
        if(0!=ret){
            Log.e(TAG,"initEngine initJavaForNoEngine failed.ret="+ret);
            return ret;
        }

        if(null == engine_listener4native) {
            engine_listener4native = new SDKEngineListener();
        }

        if(null == engine_listener4native) {
            Log.e(TAG,"initEngine new SDKEngineListener failed.");
            return 1007;
        }

        // new Handler() binds to the calling thread's Looper, so initEngine must run on a thread
        // that has one, and the init result is delivered on that thread. The handler exists before
        // nativeinitEngine so that SDKEngineListener has a target.
        engine_listenerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG,"initEngine handleMessage, msg:"+msg.toString());
                if(null == engine_cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what){
                    case msg_onEngineInitResult:engine_cb.onEngineInitResult(msg.arg1);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        ret = AVImporter.nativeinitEngine(engine_listener4native, serverUri,appKey,appSecret);

        // SDKEngineListener drops results while engine_cb is null, so a result reported before
        // this assignment, or after a failed init, never reaches cb.
        if(0 == ret) {/*只在初始化成功时保存回调*/
            engine_cb = cb;
        }
        Log.i(TAG,"initEngine, end. ret="+ret);
        return ret;
    }
    private static native int nativeinitEngine(EngineInitResultListener listener,String serverUri,String appKey,String appSecret);
    /**
     * @brief 不使用自定义音视频数据前，需要反初始化引擎
     * @return
     */
    public static int uninitEngine() {
        Log.i(TAG,"uninitEngine,");
        // Importers are disposed and the list emptied first, so each importer's native handles are
        // released before nativeuninitEngine runs.
        AVImporter.clearImporters();

        int ret = AVImporter.nativeuninitEngine();
        // Clearing engine_cb makes SDKEngineListener drop any late init result.
        appcontext = null;
        engine_cb = null;
        engine_listenerHandler = null;
        engine_listener4native = null;
        Log.i(TAG,"uninitEngine, end.");
        return ret;
    }
    private static native int nativeuninitEngine();
    /**
     * @brief 引擎是否已初始化，并且可以正常使用
     * @return true，表示可以正常使用。
     */
    public static boolean isEngineWorking(){
        return nativeisEngineWorking();
    }
    private static native boolean nativeisEngineWorking();
    /**
     * @brief 获取错误码对应的描述
     * @return
     */
    public static String getErrorMessage(int error_code){
        return AVDEngine.getErrorMessage(error_code);
    }

    public static int setLogParams(String path,String filekey){
        return AVDEngine.instance().setLogParams(path,filekey);
    }


    /////////////////////////////////////////////////////////////////////////
    // Methods: public
    /////////////////////////////////////////////////////////////////////////
	
	/**
	 * 房间回调类型，需要外部实现
	 */
	public interface Listener {

	    /**
		 *状态回调
		 */
	    void onStatus(int result);
	    void onError(int error);
	}

    /**
     * 获取房间的实例对象
     * @param roomId
     * @return room instance, null if it can't be created.
     */
    public static AVImporter obtain(String roomId){
        Log.d(TAG,"obtain, roomId:"+roomId);
        // The list is created on the first obtain; until then clearImporters returns early.
        if(null == rooms) {
            rooms = new LinkedList<AVImporter>();
        }
        synchronized (rooms) {
            // Rooms are matched by equals on the room id, so calling obtain("a") twice returns the
            // same instance until destoryImporter or clearImporters removes it.
            for(AVImporter importer :rooms) {
                if(importer.getRoomId().equals(roomId)) {
                    return importer;
                }
            }
        }
        AVImporter ret = null;
        try {
            // A zero native handle makes the constructor throw; obtain catches that and returns
            // null, and nothing is added to the list.
            ret = new AVImporter(roomId);
        }catch(Exception e) {
            Log.e(TAG,"obtain, new AVImporter exception:"+e.toString());
            return null;
        }

        synchronized (rooms) {
            rooms.add(ret);
        }
        Log.v(TAG,"obtain, out:");
        return ret;
    }
    protected static void clearImporters() {
        if(null == rooms) return ;
        Log.w(TAG,"clearImporters, rooms:"+rooms.size());
        synchronized (rooms) {
            for(AVImporter importer :rooms) {
                // dispose frees each native listener and native object before the list is cleared.
                importer.dispose();
            }
            rooms.clear();
        }
    }

    /**
     *销毁房间对象
     * @param room
     */
    public static void destoryImporter(AVImporter room){
        Log.i(TAG, "destoryImporter, room:" + room);
        if (null == room) return;
        // remove does nothing if the room is already gone, and dispose runs anyway; dispose skips
        // zero handles, so a second call makes no native calls.
        synchronized (rooms) {
            rooms.remove(room);
        }
        room.dispose();
        Log.i(TAG,"destoryImporter, out:");
    }

    /**
     *获取房间ID
     * @return
     */
    public String getRoomId(){
        return m_roomId;
    }

	/**
	 * 监听人的回调
	 * @param cb
	 * @return
	 *
	 * 传入回调类给JNI层，后续会在JNI层里进行逻辑处理后，在此处进行回调
	 */
	public int setListener(Listener cb){
        Log.d(TAG,"setListener, nativeRoom:"+nativeobj+",listener:"+cb);
        // The callback is replaced on every call, null included, while the native listener is
        // created and registered only once for as long as it exists.
        listener4cb = cb;

        if(0 == nativeListener) {
            nativeListener = nativeCreateListener(listener4native);
            nativesetListener(nativeListener);
        }
        Log.v(TAG,"setListener, out:");
        return 0;
    }

    private RoomJoinResultListener joinroom_cb = null;
	/**
	 * 房间连接结果的回调
	 */
	public static interface RoomJoinResultListener {
		/**
		 *connect结果时回调
		 * @param room_id 房间id
		 * @param result 用户在房间中结果
		 */
		void onRoomJoinResult(String room_id,int result);
	}
	/**
	 * 加入房间，连接房间
	 * @param user
	 * @return
	 */
	public int join(User user, RoomJoinResultListener cb){
        Log.i(TAG,"join, user:"+user.toString()+",joinresult:"+cb+"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
        // If no native listener exists, setListener(null) creates and registers it so the join
        // result has a way back; listener4cb becomes null, which handleMessage tolerates for join
        // results.
        if(0 == nativeListener) {
            setListener(null);
        }
        int ret = nativejoin(user);
        // joinroom_cb is kept only on a zero return; handleMessage calls it once and then clears
        // it, so each join needs its own callback.
        if(0 == ret) {
            this.joinroom_cb = cb;
        }

        Log.i(TAG,"join, out:");

        return ret;
    }

    public int enableAudio(boolean enable){
        return nativeenableAudio(enable);
    }

    public int enableVideo(boolean enable){
        return nativeenableVideo(enable);
    }

    public boolean isWorking() {
        return nativeisWorking();
    }

    public int audio_inputPCMFrame(long handle, int timestamp, int sample_rate, byte[] data, int nsamples){
        return nativeinputPCMFrame(handle,timestamp,sample_rate,data,nsamples);
    }
    public int audio_inputAACFrame(long handle, int timestamp, int sample_rate, byte[] data, int length, int profile){
        return nativeinputAACFrame(handle,timestamp,sample_rate,data,length,profile);
    }
    public int video_inputRAWFrame(long handle, int timestamp, int width, byte[] data, int length, int height,boolean isKeyFrame,FakeVideoCapturer.FourccType type){
        // H.264 input is refused with 1009 and no native call; such data goes through
        // video_input264Frame instead.
        if(FakeVideoCapturer.FourccType.ft_H264 == type) {
            return 1009;
        }
        // type.ordinal() is the value native code receives, so reordering the FourccType constants
        // changes what it gets.
        return nativeinputRAWFrame(handle,type.ordinal(),timestamp,width,data,length,height,isKeyFrame);
    }
    public int video_input264Frame(long handle, int timestamp, int width, byte[] data, int length){
        return nativeinput264Frame(handle,timestamp,width,data,length);
    }
    /////////////////////////////////////////////////////////////////////////
    // Methods: private
    /////////////////////////////////////////////////////////////////////////
    private AVImporter(String roomId){
        // initHandler runs before nativeobtain, so the SDKListener and Handler exist even when the
        // constructor then throws.
        m_roomId = roomId;
        initHandler();
        nativeobj = nativeobtain(m_roomId);
        if(0 == nativeobj) {
            throw new RuntimeException("Failed to Create AVImporter!");
        }
        Log.i(TAG,"AVImporter, roomId:"+roomId+"this="+this+",nativeobj="+nativeobj);
    }
    private static native long nativeobtain(String roomId);
    private static native void nativerelease(long handle);

    protected void dispose(){
        Log.i(TAG, "AVImporter dispose ");
        listener4cb = null;
        // The native listener is freed before the native object is released, and both handles are
        // zeroed so a repeated dispose makes no native calls.
        if(0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
        if (0 != nativeobj) {
            nativerelease(nativeobj);
            nativeobj = 0;
        }
        // With listenerHandler null, SDKListener drops callbacks that arrive after dispose.
        listenerHandler = null;
        listener4native = null;
        Log.i(TAG,"dispose, out:");
    }

    private long nativeobj = 0; /*native c++ object long handle*/
    private long nativeListener = 0;
    /**
     * Shared by every room and guarded by synchronizing on the list itself in obtain,
     * clearImporters and destoryImporter.
     */
    private static List<AVImporter> rooms = null;

    private static native long nativeCreateListener(Listener listener);
    private static native void nativeFreeListener(long handle);

    private native int nativesetListener(long handle);
    private native int nativejoin(User user);
    private native boolean nativeisWorking();
    private native int nativeenableAudio(boolean enable);
    private native int nativeenableVideo(boolean enable);
    private native int nativeinputPCMFrame(long handle, int timestamp, int sample_rate, byte[] data, int nsamples);
    private native int nativeinputAACFrame(long handle, int timestamp, int sample_rate, byte[] data, int length, int profile);
    private native int nativeinputRAWFrame(long handle, int fourcctype, int timestamp, int width, byte[] data, int length, int height,boolean isKeyFrame);
    private native int nativeinput264Frame(long handle, int timestamp, int width, byte[] data, int length);
    private String m_roomId;
	
	private  Listener listener4cb = null;
    private  Handler listenerHandler = null;
    private SDKListener listener4native = null;


    /**
     * Engine messages and room messages go to different handlers, so their what values need not
     * differ from each other.
     */
    private static final int msg_onEngineInitResult = 1;
    private final int msg_onRoomJoinResult = 5;

    private final int msg_onError = 10;
    private final int msg_onStatus = 11;

    /**
     * Creates the SDKListener if it is missing and builds the Handler once; new Handler() inside
     * the Runnable binds it to the Looper of the thread on which AVDEngine.runOnLoopThreadSync
     * runs it.
     */
    private boolean initHandler() {
        Log.i(TAG,"initHandler listener4native:"+listener4native+",listenerHandler="+listenerHandler);
        if(null == listener4native) {
            listener4native = new SDKListener();
        }
        if(null != listenerHandler) {//init handler once.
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
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG,"handleMessage, msg:"+msg.toString());
                // Without a listener every message but the join result is dropped.
                if(null == listener4cb && msg_onRoomJoinResult != msg.what) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                case msg_onRoomJoinResult:/*加入房间的结果*/
                    // A join result with no stored callback, such as after a failed join or a
                    // second result, is only logged.
                    if(null == joinroom_cb) {
                        Log.i(TAG,"handleMessage, joinroom_cb is null when onRoomJoinResult: roomid="+m_roomId+",ret="+msg.arg1);
                    }else {
                        joinroom_cb.onRoomJoinResult(m_roomId,msg.arg1);
						joinroom_cb = null;
                    }
                    break;
                case msg_onError:
                    // Reached only when listener4cb is non-null, because of the check above the
                    // switch.
                    listener4cb.onError(msg.arg1);
                    break;
                case msg_onStatus:
                    listener4cb.onStatus(msg.arg1);
                    break;
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }

    private class SDKListener implements Listener {
        public void onJoinResult(int result) {
            if(null == listenerHandler) return ;
            // arg1 carries the result code; handleMessage passes it to joinroom_cb together with
            // this importer's room id.
            Message msg = Message.obtain(listenerHandler,msg_onRoomJoinResult,result,0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onError(int result) {
            if(null == listenerHandler) return ;
            Message msg = Message.obtain(listenerHandler,msg_onError,result,0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onStatus(int result) {
            if(null == listenerHandler) return ;
            Message msg = Message.obtain(listenerHandler,msg_onStatus,result,0);
            listenerHandler.sendMessage(msg);
        }
    }
    private static class SDKEngineListener implements EngineInitResultListener {
        @Override
        public void onEngineInitResult(int result) {
            // This checks engine_cb rather than the handler. initEngine sets
            // engine_listenerHandler before engine_cb, and uninitEngine clears engine_cb first, so
            // whenever engine_cb is non-null the handler is set too.
            if(null == engine_cb) return ;
            Message msg = Message.obtain(engine_listenerHandler,msg_onEngineInitResult,result,0);
            engine_listenerHandler.sendMessage(msg);
        }
    }
}
