/*
 * Keeps one native outgoing-user object for the process and forwards create, destroy and list
 * requests to it, returning the native status codes directly. Results come back through an
 * SDKListener that is handed to native code via nativeCreateListener. It packs each result into a
 * Message and posts it to a Handler built on AVDEngine's loop thread, whose handleMessage then
 * calls the user's Listener. setListener with a non-null listener must come before any result can
 * be seen. setListener(null) frees the native listener and drops the handler, so later results are
 * discarded.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * 导入用户/导出用户
 */
public class AVDOutgoing {
    private final static String TAG = "AVDOutgoing";

    static {
        // AVDEngine loads the native library, which the constructor needs.
        AVDEngine.instance();
    }

    // singleton
    private static class SingletonHolder {
        /**
         * Holder idiom: INSTANCE is built on the first instance() call. A constructor that throws
         * shows up as ExceptionInInitializerError on that first call and as NoClassDefFoundError
         * on later ones.
         */
        static final AVDOutgoing INSTANCE = new AVDOutgoing();
    }
    public static AVDOutgoing instance(){
        return SingletonHolder.INSTANCE;
    }
    private static native long nativegetAVDOutgoing();
    private AVDOutgoing(){
        // A zero handle means the native object was not created, and nothing retries it.
        nativeobj = nativegetAVDOutgoing();
        if(0 == nativeobj) {
            throw new RuntimeException("Failed to Create AVDOutgoing!");
        }
    }
    //call before using.
    protected void initWithCB(Listener cb){
        // The callback is replaced on every call, so calling setListener again with another
        // listener redirects results without recreating the native listener.
        listener4cb = cb;
        // The native listener is created only once; initHandler runs first so that listener4native
        // is non-null when it is handed to native code.
        if(0 == nativeListener) {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Log.d(TAG, "initWithCB, Create nativelistener:"+nativeListener);
        }
    }
    //call after not use.
    protected void dispose(){
        // Freeing and then zeroing the handle makes a repeated dispose skip the native free.
        if(0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
        listener4cb = null;
        // With listenerHandler null, SDKListener drops any result the native side still delivers;
        // a later initWithCB builds a fresh SDKListener and Handler.
        listenerHandler = null;
        listener4native = null;
    }
    /////////////////////////////////////////////////////////////////////////
    // Methods: public
    /////////////////////////////////////////////////////////////////////////
    /**
     * 监听回调类型, 用户状态的监听
     */
    public interface Listener {
        /**
         * 导入用户的回调
         * @param result 导入用户的结果值
         * @param room_id 导入用户的房间id
         * @param user_id 导入用户的用户id
         * @param user_address 导入用户的地址
         */
        void onCreateOutgoingUser(int result,String room_id, String user_id, String user_address);

        /**
         * 导出用户的回调
         * @param result 导出用户的结果值
         * @param room_id 导出用户的房间id
         * @param user_id 导出用户的用户id
         * @param user_address 导出用户的地址
         */
        void onDestoryOutgoingUser(int result,String room_id, String user_id, String user_address);

        /**
         * 获取所有导入用户回调
         * @param result 获取用户的结果值
         * @param room_id 获取用户的房间id
         * @param users 获取到的用户列表
         */
        void onGetOutgoingUsers(int result, String room_id, List<User> users);
    }
    /**
     * 设置监听回调，传入null时释放回调
     * @param listener 回调对象
     * @return 总是true
     */
    public boolean setListener(Listener listener){
        Log.d(TAG,"setListener, listener:"+listener+",listener4native="+listener4native+",listenerHandler="+listenerHandler);
        // A non-null listener goes through initWithCB and a null one through dispose, so null
        // means unregister.
        if(null != listener) {
            initWithCB(listener);
        } else {
            dispose();
        }
        Log.v(TAG, "setListener, out:");

        return true;
    }
    /**
     * 根据标识信息，导入用户
     * @param room_id 房间ID
     * @param user 用户实体
     * @param user_address 用户地址
     * @param loginName 登录名
     * @param strDatas 附加数据
     * @return
     */
    public int createOutgoingUser(String room_id, User user, String user_address, String loginName, String strDatas){
        // user.getUserId() is read for logging, so a null user throws NullPointerException before
        // the native call.
        Log.i(TAG, "createOutgoingUser, roomId:"+room_id+",userid="+user.getUserId()+",user_address="+user_address+",loginName="+loginName);
        return nativecreateOutgoingUser(room_id,user,user_address,loginName,strDatas);
    }
    private native int nativecreateOutgoingUser(String room_id, User user, String user_address, String loginName, String strDatas);

    /**
     * 根据标识信息，导出用户
     * @param room_id
     * @param user_id
     * @param strUserID
     * @return
     */
    public int destoryOutgoingUser(String room_id, String user_id, String strUserID){
        // strUserID is logged under the user_address label and passed as the third native
        // argument.
        Log.i(TAG,"destoryOutgoingUser, roomId:"+room_id+",userid="+user_id+",user_address="+strUserID);
        return nativedestoryOutgoingUser(room_id,user_id,strUserID);
    }
    private native int nativedestoryOutgoingUser(String room_id, String user_id, String strUserID);

    /**
     * 根据标识信息，获取房间内所有导入用户
     * @param room_id
     * @return
     */
    public int getOutgoingUsers(String room_id){
        Log.i(TAG,"getOutgoingUsers, roomId:"+room_id);
        return nativegetOutgoingUsers(room_id);
    }
    private native int nativegetOutgoingUsers(String room_id);

    /////////////////////////////////////////////////////////////////////////
    // Methods: private
    /////////////////////////////////////////////////////////////////////////
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long handle);

    /**
     * listener4cb is the user's callback, listenerHandler delivers on the loop thread, and
     * listener4native is the object native code calls; dispose clears all three.
     */
    private  Listener listener4cb = null;
    private  Handler listenerHandler = null;
    private SDKListener listener4native = null;
    /**
     * Message.what codes shared only between SDKListener and the Handler from initHandler_main.
     */
    private static final int msg_onCreateOutgoingUser = 1;
    private static final int msg_onDestoryOutgoingUser = 2;
    private static final int msg_onGetOutgoingUsers = 3;

    /**
     * Creates the SDKListener if it is missing, then builds the Handler once; while the handler is
     * still set, a call only makes sure listener4native exists.
     */
    private boolean initHandler() {
        if(null == listener4native) {
            listener4native = new SDKListener();
        }
        if(null != listenerHandler) {//init handler once.
            return true;
        }
        // new Handler() binds to the Looper of the thread that runs it, so building it inside this
        // Runnable ties delivery to AVDEngine's loop thread rather than the caller's thread.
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
                // Once listener4cb is cleared, queued messages go to the default handler instead
                // of the callback.
                if(null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                // A what value other than the three codes matches no case and only reaches
                // super.handleMessage.
                switch (msg.what){
                    case msg_onCreateOutgoingUser:listener4cb.onCreateOutgoingUser(
                            msg.getData().getInt("result"),
                            msg.getData().getString("roomId"),
                            msg.getData().getString("userId"),
                            msg.getData().getString("userAddress"));
                        break;
                    case msg_onDestoryOutgoingUser:listener4cb.onDestoryOutgoingUser(
                            msg.getData().getInt("result"),
                            msg.getData().getString("roomId"),
                            msg.getData().getString("userId"),
                            msg.getData().getString("userAddress"));
                        break;
                    // This message carries the result in arg1, the list in msg.obj and the room id
                    // in its Bundle, matching onGetOutgoingUsers in SDKListener.
                    case msg_onGetOutgoingUsers:listener4cb.onGetOutgoingUsers(
                            msg.arg1,
                            msg.getData().getString("roomId"),
                            (List<User>) msg.obj);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }

    private class SDKListener implements Listener {

        @Override
        public void onCreateOutgoingUser(int result, String roomId, String userId, String userAddress) {
            // Each callback checks listenerHandler first, so results that arrive after dispose, or
            // before initHandler_main has set the handler, are dropped.
            if(null == AVDOutgoing.this.listenerHandler) return ;
            Message msg = obtainUserMessage(msg_onCreateOutgoingUser,result,roomId,userId,userAddress);
            AVDOutgoing.this.listenerHandler.sendMessage(msg);
        }

        @Override
        public void onDestoryOutgoingUser(int result, String roomId, String userId, String userAddress) {
            if(null == AVDOutgoing.this.listenerHandler) return ;
            Message msg = obtainUserMessage(msg_onDestoryOutgoingUser,result,roomId,userId,userAddress);
            AVDOutgoing.this.listenerHandler.sendMessage(msg);
        }

        @Override
        public void onGetOutgoingUsers(int result, String roomId, List<User> users) {
            if(null == AVDOutgoing.this.listenerHandler) return ;
            // Message.obtain fills target, what, arg1 with the result and obj with the list;
            // getData() creates the Bundle if absent, so roomId can be added after obtain.
            Message msg = Message.obtain(AVDOutgoing.this.listenerHandler,AVDOutgoing.msg_onGetOutgoingUsers,result,0,users);
            msg.getData().putString("roomId", roomId);
            AVDOutgoing.this.listenerHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a Message aimed at listenerHandler whose Bundle keys (result, roomId, userId,
     * userAddress) must match those read in handleMessage; for example what=2 and result=0 become
     * onDestoryOutgoingUser(0, roomId, userId, userAddress).
     */
    private  Message obtainUserMessage(int what,int result,String room_id, String user_id, String user_address){
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle data = new Bundle();
        data.putInt("result", result);
        data.putString("roomId", room_id);
        data.putString("userId", user_id);
        data.putString("userAddress", user_address);
        msg.setData(data);
        return msg;
    }

    /**
     * Field initializers run before the constructor body, so this zero is set first and then
     * replaced by the handle from nativegetAVDOutgoing.
     */
    private long nativeobj = 0; /*native c++ object long handle*/
    /**
     * Non-zero only between initWithCB and dispose; this value decides whether the native listener
     * is created or freed.
     */
    private long nativeListener = 0;
}
