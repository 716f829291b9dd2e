/*
 * Network callback registered by InformationUtil. When a cellular network's capabilities change,
 * it only logs InformationUtil's LTE bandwidth fields, and on other transports it does nothing.
 */
package com.mediatek.smartratswitch.common;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

class DruNetworkCallback extends ConnectivityManager.NetworkCallback {

    final InformationUtil infoUtil;

    DruNetworkCallback(InformationUtil in) {
        this.infoUtil = in;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

        // Cellular is checked first, so a network reporting both cellular and Wi-Fi transports
        // takes this branch.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            infoUtil.log("onCapabilitiesChanged() [before] mLteDownlinkbandwidth : " + infoUtil.mLteDownlinkbandwidth + ", mLteUplinkbandwidth : " + infoUtil.mLteUplinkbandwidth);
            infoUtil.log("onCapabilitiesChanged() [after] mLteDownlinkbandwidth : " + infoUtil.mLteDownlinkbandwidth + ", mLteUplinkbandwidth : " + infoUtil.mLteUplinkbandwidth);

        } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {


        }
    }
}
