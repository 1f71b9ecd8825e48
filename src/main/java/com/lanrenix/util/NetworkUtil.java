package com.lanrenix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A collection of helper methods regarding the connectivity status.
 */
public class NetworkUtil {

    /**
     * A simple interface that should be implemented by all the classes that want to be notified
     * that the network state has changed.
     */
    public interface INetworkStateChangeListener {

        /**
         * This method will be called by a {@linkplain NetworkStateChangeReceiver} instance when
         * it detects a change in the connectivity status.
         */
        void onNetworkStateChange();

    }

    /**
     * A class used for detecting network connectivity changes. When such change is detected,
     * a notification is sent to a {@linkplain INetworkStateChangeListener} implementor.
     */
    public static class NetworkStateChangeReceiver extends BroadcastReceiver {

        /**
         * A receiver built with the default constructor has no listener, and onReceive then does
         * nothing.
         */
        private INetworkStateChangeListener mListener;

        /**
         * Static factory method for creating an instance of {@linkplain NetworkStateChangeReceiver}
         * that will also register the {@linkplain INetworkStateChangeListener} instance that will
         * be notified each time a connectivity status change is detected.
         *
         * @param listener  An instance implementing {@linkplain INetworkStateChangeListener} that
         *                  will be notified when a connectivity status change is detected.
         */
        public static NetworkStateChangeReceiver getInstance(INetworkStateChangeListener listener) {
            NetworkStateChangeReceiver receiver = new NetworkStateChangeReceiver();

            // Register the listener associated to this BroadcastReceiver that receives
            // connectivity status changes.
            receiver.mListener = listener;

            return receiver;
        }

        /**
         * Runs on every connectivity broadcast, whether a connection was gained or lost. The
         * listener is not told which, so it should call isConnected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notifies the listener associated to this BroadcastReceiver about the connectivity status change.
            if (null != mListener) {
                mListener.onNetworkStateChange();
            }
        }

    }

    /**
     * Checks if there is a mobile network or a Wifi connection enabled that allows network calls.
     *
     * @param context   A Context instance used to access system services.
     * @return True if network is available or false otherwise.
     */
    public static boolean isConnected(Context context) {
        boolean result;

        // Only mobile and Wi-Fi are checked, so a device connected only through another transport,
        // such as Ethernet, counts as offline.
        final ConnectivityManager cManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo returns null when the device lacks that network type, e.g. a Wi-Fi-only
        // tablet has no mobile network.
        boolean isMobileConnected = mobileInfo != null && mobileInfo.isConnected();
        boolean isWifiConnected   = wifiInfo != null && wifiInfo.isConnected();

        result = isMobileConnected || isWifiConnected;

        return result;
    }

    /**
     * Registers an {@linkplain INetworkStateChangeListener} instance in order for it to be notified
     * when the connectivity status is changed.
     *
     * @param context       A Context instance used to register the receiver.
     * @param listener      Implementor of this interface will be notified when a connectivity status change is detected.
     */
    public static NetworkStateChangeReceiver
            registerNetworkStateChangeReceiver(Context context,
                                               INetworkStateChangeListener listener) {
        // Fails fast instead of registering a receiver that could never notify anyone.
        if ((null == context) || (null == listener)) {
            throw new NullPointerException("Invalid context and/or state change listener.");
        }

        NetworkStateChangeReceiver receiver = NetworkStateChangeReceiver.getInstance(listener);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The caller owns the returned receiver and must pass it, with the same context, to
        // unregisterNetworkStateChangeReceiver; otherwise the context keeps it registered.
        context.registerReceiver(receiver, intentFilter);

        return receiver;
    }

    public static void unregisterNetworkStateChangeReceiver(Context context, NetworkStateChangeReceiver receiver) {
        // Null arguments are ignored. Unregistering a receiver that is not registered makes the
        // platform throw IllegalArgumentException.
        if (null != context && null != receiver) {
            context.unregisterReceiver(receiver);
        }
    }

}
