/*
 * Calls the BroadcastListener given at construction once for each broadcast it receives, without
 * reading the intent; with a null listener, broadcasts are dropped.
 */
package com.solvonex.translator.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onReceived();
        }
    }

    /**
     * Called on the thread that delivers the broadcast.
     */
    public interface BroadcastListener {
        void onReceived();
    }
}
