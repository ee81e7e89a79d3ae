package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.LiveData;

/**
 * Network connectivity as a LiveData: true while a network is connected. It listens for
 * connectivity changes only while it has active observers, and reads the current state each time
 * it becomes active.
 */
public class ConnectivityLiveData extends LiveData<Boolean> {

    public Context context;
    public ConnectivityManager connectivityManager;

    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnection();
        }
    };

    public ConnectivityLiveData(Context context) {
        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void updateConnection() {
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (getValue() == null || getValue() != isConnected) {
            setValue(isConnected);
        }
    }

    @Override
    protected void onActive() {
        updateConnection();
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onInactive() {
        context.unregisterReceiver(networkReceiver);
    }
}
