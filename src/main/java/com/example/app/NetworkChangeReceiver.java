/*
 * On each broadcast received, passes "1" to the page through MainActivity when a network is
 * connected, else "0".
 */
package com.example.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络变化时通知网页
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.instance.executeJavaScriptNet(NetworkUtil.isNetworkAvailable(context) ? "1" : "0");
    }
}
