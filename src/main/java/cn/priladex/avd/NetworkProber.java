/*
 * Process-wide singleton that watches connectivity broadcasts only while it has listeners. The
 * first registerReceiver registers a receiver on AVDEngine's context, so initJavaForNoEngine must
 * already have stored that context; the last unregisterReceiver removes the receiver again. On
 * each broadcast the receiver compares the current status with the last one seen, and only a
 * change is sent to the listeners. The listeners are called on a copy of the list, outside the
 * lock.
 */
package cn.priladex.avd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity broadcasts on AVDEngine's context while it has listeners, and tells them
 * each change of the network status.
 */
public class NetworkProber {
    private static final String TAG = "NetworkProber";

    public enum Status {
        Network_Diconnected, Network_Wifi, Network_Mobile
    }

    public static interface Listener {
        void onNetworkChanged(Status status);
    }

    public static NetworkProber instance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final NetworkProber INSTANCE = new NetworkProber();
    }

    /**
     * The first listener starts watching, from the status the network has now.
     */
    public synchronized void registerReceiver(Listener listener) {
        // Null and duplicate listeners are ignored, so each listener is held once and a single
        // unregister removes it.
        if (null == listener || listeners.contains(listener))
            return;
        listeners.add(listener);
        if (null == receiver) {
            context = AVDEngine.instance().getContext();
            // The baseline is taken at registration, so a broadcast that reports the same network
            // notifies no one.
            status = currentStatus();
            receiver = new ConnectivityReceiver();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The last listener stops watching.
     */
    public synchronized void unregisterReceiver(Listener listener) {
        // Removing an unknown listener does nothing, and the receiver stays while other listeners
        // remain.
        listeners.remove(listener);
        if (listeners.isEmpty() && null != receiver) {
            context.unregisterReceiver(receiver);
            receiver = null;
            // Clearing context makes the next first registration read AVDEngine's context again.
            context = null;
        }
    }

    private Status currentStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        if (null == info || !info.isConnected())
            return Status.Network_Diconnected;
        // Every connected type other than Wi-Fi counts as mobile; an ethernet connection, for
        // example, gives Network_Mobile.
        return ConnectivityManager.TYPE_WIFI == info.getType() ? Status.Network_Wifi : Status.Network_Mobile;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            List<Listener> targets;
            Status now;
            synchronized (NetworkProber.this) {
                // A receiver that was unregistered or replaced can still get a broadcast already
                // under way, and it is ignored here.
                if (this != receiver)
                    return;
                now = currentStatus();
                Log.d(TAG, "onReceive, status:" + status + "->" + now);
                if (now == status)
                    return;
                status = now;
                // Copying lets listeners run outside the lock, where they may register or
                // unregister without changing the list being iterated.
                targets = new ArrayList<Listener>(listeners);
            }
            for (Listener listener : targets) {
                listener.onNetworkChanged(now);
            }
        }
    }

    private NetworkProber() {
    }

    private final List<Listener> listeners = new ArrayList<Listener>();
    private Context context = null;
    private BroadcastReceiver receiver = null;
    /**
     * Reset from the live network each time watching starts.
     */
    private Status status = Status.Network_Diconnected;
}
