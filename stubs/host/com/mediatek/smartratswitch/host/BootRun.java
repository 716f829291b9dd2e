package com.mediatek.smartratswitch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.wifi.IWifiManager;
import android.os.IDeviceIdleController;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISub;
import com.mediatek.smartratswitch.service.SmartRatSwitchService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.Map;

/**
 * README's start. The device boots the service through SmartRatSwitchReceiver and then runs
 * SmartRatSwitchService; here Robolectric is that host, and this class does the host's part and no
 * more: it registers the device's services that Robolectric lacks, sets the state of a phone with
 * one SIM and the feature on, starts the store stand-in, sends BOOT_COMPLETED, creates the service
 * that the receiver started and runs the main looper for boot.seconds (default 120) of simulated
 * time, printing the log.
 */
@RunWith(RobolectricTestRunner.class)
public class BootRun {
    public static final int SUB_ID = 1;

    public static DeviceIdleStandIn deviceIdle;
    public static ModemStandIn modem;
    public static NetworkStatsStandIn netstats;
    public static WifiStandIn wifi;
    /** The TelephonyManager of the SIM's subscription, whose service state a run sets. */
    public static TelephonyManager subscription;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(BootRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's services and state, as a phone with one SIM and the feature on has them. */
    public static void device() {
        deviceIdle = new DeviceIdleStandIn();
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController.class, deviceIdle);
        netstats = new NetworkStatsStandIn();
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, netstats);
        wifi = new WifiStandIn();
        ShadowServiceManager.addBinderService(Context.WIFI_SERVICE, IWifiManager.class, wifi);
        modem = new ModemStandIn(0);
        modem.rrcState = 1;
        modem.publishAidl();
        ShadowSystemProperties.override("ro.vendor.nr_support", "1");
        ShadowServiceManager.addBinderService("isub", ISub.class, new SubscriptionServiceStandIn());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        subscription = new TelephonyManager(app, SUB_ID);
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setTelephonyManagerForSubscriptionId(SUB_ID, subscription);
        shadowOf(subscription).setServiceState(
                serviceState(TelephonyManager.NETWORK_TYPE_LTE, NetworkRegistrationInfo.NR_STATE_CONNECTED));
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(SUB_ID);
        ShadowSubscriptionManager.setDefaultSubscriptionId(SUB_ID);
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setSimState(0, TelephonyManager.SIM_STATE_READY);
        Settings.Global.putInt(app.getContentResolver(), "smart_rat_switch_enabled", 1);
        Settings.Global.putInt(app.getContentResolver(), "preferred_network_mode" + SUB_ID, 33);
    }

    /** A service state in service on the given data network type and NR state. */
    public static ServiceState serviceState(int networkType, int nrState) {
        NetworkRegistrationInfo data = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(networkType)
                .build();
        data.setNrState(nrState);
        ServiceState state = new ServiceState();
        state.addNetworkRegistrationInfo(data);
        return state;
    }

    /** Sends BOOT_COMPLETED; creates the service that the receiver started, or returns null. */
    public static SmartRatSwitchService boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        SmartRatSwitchService service =
                Robolectric.buildService(SmartRatSwitchService.class, started).create().get();
        ShadowLooper.idleMainLooper();
        // Android tells a new subscription listener the subscriptions at once.
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfoList(
                subscriptions.getActiveSubscriptionInfoList());
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        device();
        // An installed app that the store knows, and the store's category fetch switched on.
        PackageInfo video = new PackageInfo();
        video.packageName = "com.example.video";
        video.applicationInfo = new ApplicationInfo();
        video.applicationInfo.packageName = video.packageName;
        video.applicationInfo.uid = 10100;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(video);
        ShadowSystemProperties.override("persist.vendor.acf.mode", "0");
        StoreStandIn store = new StoreStandIn(Map.of(video.packageName, "VIDEO_PLAYERS"));
        store.start();
        try {
            boot();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("boot.seconds", 120)));
        } finally {
            store.stop();
        }
    }
}
