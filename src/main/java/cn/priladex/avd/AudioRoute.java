/*
 * Keeps one process-wide AudioManager setup for calls: building the singleton records the current
 * mode, switches to in-communication mode, turns the speakerphone on and starts automatic routing.
 * While automatic routing is on, a receiver for wired-headset plug events and Bluetooth headset
 * connection changes reruns the routing choice, which picks Bluetooth, a wired headset or the
 * phone's own speaker and mic. Bluetooth routing goes through setRouteBluetooth, which starts SCO
 * and switches SCO on only after a second receiver sees the link connect. The autoRoute,
 * isHandFree and isBlueTooth flags cache the last applied state, so repeated calls with the same
 * value change nothing.
 */
package cn.priladex.avd;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.util.Log;

/*
 * inner class.
 * audio route configuration.
 */
class AudioRoute {
    private static final String TAG = "AudioRoute";

    /**
     * Returns the one shared instance; the holder class delays construction, and so the mode
     * change, until the first call.
     */
    public static AudioRoute instance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final AudioRoute INSTANCE = new AudioRoute();
    }

    /**
     * Field initializers, audioManager included, run before this body, so audioManager is ready
     * here even though it is declared further down. Because autoRoute and isHandFree start false,
     * both setters below get past their no-change checks and take effect.
     */
    private AudioRoute() {
        // remember the current mode so that resetSourceMode() can restore it
        oldmode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        
        setHandFree(true);
        
        // default is auto
        setAutoRoute(true);
        
    }
    /**
     * Puts back the mode recorded by the constructor. The receiver is unregistered only when
     * autoRoute is on, because it is registered only while autoRoute is true; autoRoute then
     * turns off.
     */
    public void resetSourceMode() {
        audioManager.setMode(oldmode);
        if (autoRoute) {
            AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
            autoRoute = false;
        }
    }
    
    /**
     * Taken from the engine's context when the singleton is built.
     */
    AudioManager audioManager = (AudioManager)
            AVDEngine.instance().getContext().getSystemService(Context.AUDIO_SERVICE);

    /**
     * The constructor replaces this with the mode found at startup, and resetSourceMode restores
     * it.
     */
    private int     oldmode       = AudioManager.MODE_NORMAL;
    private boolean autoRoute     = false;
    /**
     * Speakerphone preference, used when neither Bluetooth nor a wired headset is chosen.
     */
    private boolean isHandFree    = false;
    /**
     * Last Bluetooth route applied by setRouteBluetooth, which compares against it to skip
     * repeats.
     */
    private boolean isBlueTooth   = false;
    /**
     * Receiver waiting for the SCO link to connect; it is non-null only between starting SCO and
     * either the connection or the next route change.
     */
    private BroadcastReceiver scoReceiver = null;

    /*
    * Auto change from Bluetooth to HandFree
    */
    
    public boolean isAutoRoute() { return autoRoute;}
    
    /**
     * One receiver instance is registered under two filters, so a single unregisterReceiver call
     * removes both. Whether the switch turns on or off, routing is then re-evaluated with
     * forceUpdate true, so an active Bluetooth link is taken into account.
     */
    public void setAutoRoute(boolean isOn){
        if (autoRoute == isOn )
            return;
        Log.i(TAG, "setAutoRoute, isOn="+isOn);
        if (isOn) {
            headsetPlug = new HeadsetPlugReceiver();
            AVDEngine.instance().getContext().registerReceiver(headsetPlug, new IntentFilter(Intent.ACTION_HEADSET_PLUG)); // 有线耳机
            AVDEngine.instance().getContext().registerReceiver(headsetPlug, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)); //蓝牙耳机，音频通道
        }else{        
            if (null != headsetPlug) {
                AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
            }
        }
        autoRoute = isOn;

        final boolean forceUpdate = true;
        audioAutoRoute(forceUpdate);
    }
    
    /**
     * Receiver registered while autoRoute is true; the field keeps its value after it is
     * unregistered.
     */
    HeadsetPlugReceiver headsetPlug = null;
    public class HeadsetPlugReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            // The state extra defaults to 4 when it is absent, a value the check below rejects, so
            // such broadcasts are ignored; only 1 and 0 force a re-evaluation.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 4);
                Log.d(TAG, "HeadsetPlugReceiver, ACTION_HEADSET_PLUG: state=" + state);
                if (state == 1 || state == 0) { // 插上耳机或者移除耳机.
                    final boolean forceUpdate = true;
                    audioAutoRoute(forceUpdate);
                }
            }
            else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Log.d(TAG, "HeadsetPlugReceiver, BluetoothHeadset ACTION_CONNECTION_STATE_CHANGED: state=" + state);
                // A connected headset switches straight to Bluetooth without checking the other
                // outputs. A disconnect reruns the choice with forceUpdate false, so the Bluetooth
                // branch is skipped and either the wired headset or the built-in speaker and mic
                // is chosen.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    setSpeakerOn(false);
                    setRouteBluetooth(true);
                }
                else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    final boolean forceUpdate = false;
                    audioAutoRoute(forceUpdate);
                }
            }
            else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
            }
        }
    }

    private class UsbAccessoryPlugReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this)
                {
                    UsbAccessory accessory = intent.getParcelableExtra(
                            UsbManager.EXTRA_ACCESSORY);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (accessory == null) {
                            return;
                        }
                        Log.i(TAG, "UsbAccessoryPlugReceiver, accessory=" + accessory.toString());

                    } else {
                        Log.d(TAG, "UsbAccessoryPlugReceiver, permission denied for accessory " + accessory);
                    }

                }
            }
        }
    }
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public boolean isHandFree() { return isHandFree;}
    /**
     * Switches the speaker directly and stores the flag, which the last branch of audioAutoRoute
     * reads again later.
     */
    public void setHandFree(boolean isOn){
        if (isHandFree == isOn )
            return;
        Log.i(TAG, "setHandFree, isOn="+isOn);
        isHandFree = isOn;
        setSpeakerOn(isOn);
    }
    
    private void setSpeakerOn(boolean isOn){
        audioManager.setSpeakerphoneOn(isOn);
    }
    
    public int getSpeakerVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }
    
    /**
     * Sets the voice-call stream volume with flags 0, so no volume UI is shown.
     */
    public void setSpeakerVolume(int vol) {
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, 0);
    }
    
    /**
     * Outputs are chosen in this order. When forceChange is set and SCO or A2DP is already on,
     * Bluetooth wins. Otherwise a wired headset turns both Bluetooth and the speaker off.
     * Otherwise the built-in mic is used and the speaker follows isHandFree. For example, with
     * forceChange false and a headset plugged in, the first test is skipped and the second branch
     * runs even if SCO is still on.
     */
    private void audioAutoRoute(boolean forceChange) {
        if (forceChange && (audioManager.isBluetoothScoOn() || audioManager
                .isBluetoothA2dpOn())) {
            Log.d(TAG, "audioAutoRoute,isBluetoothScoOn or isBluetoothA2dpOn"); // 有bluetooth时，默认 选择 bluetooth.
            setSpeakerOn(false);
            setRouteBluetooth(true);
        }
        else if (audioManager.isWiredHeadsetOn()) {
            Log.d(TAG, "audioAutoRoute,isWiredHeadsetOn nobt=" + forceChange);
            setRouteBluetooth(false);
            setSpeakerOn(false);
        }
        else {
            Log.d(TAG, "audioAutoRoute,phone internal mic and spk nobt=" + forceChange);
            setRouteBluetooth(false);
            setSpeakerOn(this.isHandFree());
        }
    }
    
    /**
     * The cached isBlueTooth flag stops repeated calls from restarting SCO. Every real change
     * first tears down SCO, A2DP and a receiver still waiting for SCO, and turning off ends there.
     */
    private void setRouteBluetooth(final boolean isOn) {
        if (isBlueTooth == isOn)
            return;
        Log.d(TAG, "setRouteBluetooth, isOn="+isOn);

        isBlueTooth = isOn;
        if (null != scoReceiver) {
            AVDEngine.instance().getContext().unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
        // These resets run in both directions, so turning Bluetooth on always starts SCO from a
        // stopped state.
        audioManager.setBluetoothScoOn(false);
        audioManager.setBluetoothA2dpOn(false);
        audioManager.stopBluetoothSco();

        if ( false == isOn )
            return;
        // startBluetoothSco returns before the link is up, so setBluetoothScoOn(true) waits for
        // the receiver below.
        audioManager.startBluetoothSco();

        // FIXME: waitting the connect before use; 
        //        Need register this receiver before so that we may register later
        BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                // isOn is always true here, because the method returned earlier when it was false.
                // Once the link connects, the receiver unregisters itself and clears scoReceiver,
                // so setRouteBluetooth will not unregister it a second time. Any other state is
                // only logged, and the receiver keeps waiting.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    Log.d(TAG, "Bluetooth receiver,SCO_AUDIO_STATE_CONNECTED, do use bt. isOn="+isOn);
                    audioManager.setBluetoothScoOn(isOn);
                    AVDEngine.instance().getContext().unregisterReceiver(this);
                    scoReceiver = null;
                } else {
                    Log.d(TAG, "Bluetooth receiver,state=" + state);
                }
            }
        };
        IntentFilter mIntentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        // Stored before registering, so the next route change can unregister it if the link never
        // connects.
        scoReceiver = mBluetoothReceiver;
        AVDEngine.instance().getContext().registerReceiver(mBluetoothReceiver, mIntentFilter);
    }
}
