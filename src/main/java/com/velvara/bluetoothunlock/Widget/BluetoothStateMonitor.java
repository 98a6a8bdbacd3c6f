/*
 * Turns two system broadcasts into listener calls while it is registered. register adds one
 * receiver for both actions, onReceive maps each broadcast to a listener method, and unregister
 * removes the receiver. The registered flag keeps these two calls paired. The listener is read at
 * each broadcast, so it can be set or replaced at any time.
 */
package com.velvara.bluetoothunlock.Widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system Bluetooth broadcasts while registered: the adapter turning on or off, and a
 * link to a remote device being lost. Each is passed to the listener.
 */
public class BluetoothStateMonitor {

    /**
     * The same context must be used to unregister the receiver it registered.
     */
    private Context context;
    private StateListener listener;
    /**
     * Context.unregisterReceiver throws for a receiver that is not registered, so this flag guards
     * both calls.
     */
    private boolean registered = false;

    public interface StateListener {
        void onConnectionLost();

        void onBluetoothOff();

        void onBluetoothOn();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no listener is set are dropped.
            if (listener == null) {
                return;
            }
            // The device extra is not read, so a lost link to any remote device reports
            // onConnectionLost.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                listener.onConnectionLost();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra gives ERROR, which matches neither branch; the turning-on and
                // turning-off states are also ignored, so only the final states are reported.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    listener.onBluetoothOn();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    listener.onBluetoothOff();
                }
            }
        }
    };

    public BluetoothStateMonitor(Context context) {
        this.context = context;
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // A receiver registered without a handler runs on the main thread, so the listener does
        // too.
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    /**
     * Safe to call when not registered, so a second call does nothing.
     */
    public void unregister() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        registered = false;
    }
}
