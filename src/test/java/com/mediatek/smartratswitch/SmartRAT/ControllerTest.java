package com.mediatek.smartratswitch.SmartRAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.ISmartRatSwitch;
import com.mediatek.smartratswitch.common.AppStatusProvider;
import com.mediatek.smartratswitch.common.InformationUtil;
import com.mediatek.smartratswitch.host.BootRun;
import com.mediatek.smartratswitch.service.SmartRatSwitchInterfaceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The smart RAT loop on measured traffic, and the rules of its decisions. */
public class ControllerTest extends HostTest {
    static final String VIDEO = "com.example.video";
    /**
     * Network-statistics samples are recorded under this uid, so it must match the uid passed to
     * installApp for VIDEO.
     */
    static final int VIDEO_UID = 10100;

    SmartRatController controller() {
        return SmartRatController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** rxBytes more every 2 s for the given time. */
    static void download(int uid, long rxBytes, int millis) {
        // Adds one sample per 2 s step. For example, 20000 ms gives t = 0, 2000, …, 18000, which
        // is ten additions of rxBytes, with the looper advanced 2 s after each one.
        for (int t = 0; t < millis; t += 2000) {
            BootRun.netstats.add(uid, rxBytes, 0);
            idle(2000);
        }
    }

    int rat() {
        return BootRun.modem.rats.getOrDefault(1, -1);
    }

    /** Booted with RRC idle, so the loop is not running and each rule is driven by hand. */
    SmartRatController bootStill() {
        BootRun.device();
        // Set before boot(), because the RRC state is queried while the modem links, as
        // ModemTest's linking test shows.
        BootRun.modem.rrcState = 0;
        installApp(VIDEO, VIDEO_UID, true);
        BootRun.boot();
        return controller();
    }

    /** Tracks the package with the given idle statistics. */
    void track(String pkg, long min, long ave, long weighted, long currentIdle, long currentLte) {
        // Each statistics list holds eight values. track fills index 1 with min, 3 with mean, 4
        // with weighted, 5 with current idle and 7 with current LTE time, as the parameter names
        // give them, and fixes index 0 at 5, index 2 at 0 and index 6 at 3.
        Map<String, List<Long>> stats = ReflectionHelpers.getField(controller(), "mUsageStaticsMap");
        // Wrapped in an ArrayList because List.of is immutable and the controller's lists must
        // stay writable.
        stats.put(pkg, new ArrayList<>(List.of(5L, min, 0L, ave, weighted, currentIdle, 3L, currentLte)));
        Map<String, List<Long>> rx = ReflectionHelpers.getField(controller(), "mRxUsageSlidingWindowMap");
        // A two-entry window with no traffic, so the package is tracked but shows no fresh
        // download.
        rx.put(pkg, new ArrayList<>(List.of(0L, 0L)));
    }

    /** The last switch was the given operation, long enough ago. */
    void lastSwitch(int operation) {
        controller().mLastSwitchOperation = operation;
        // Sixty seconds back clears the default hold, which holdTimeBlocksSwitches shows still
        // blocks at ten seconds.
        controller().mLastSwitchTime = new Date(ShadowSystem.currentTimeMillis() - 60000);
    }

    /** One decision from 5G; true when it went to 4G. */
    boolean decideFrom5G() {
        // Operation 1 marks the last switch as one to 5G, so each decision starts from 5G.
        lastSwitch(1);
        controller().updateRat();
        idle(0);
        return controller().mLastSwitchOperation == 0;
    }

    @Test
    public void idleThresholdFollowsSwitchModeAndValuableTime() {
        bootStill();
        // A one-second throttling timer; the 900 ms idle case below relies on this value.
        ShadowSystemProperties.override("persist.vendor.sss.ThrottlingTimer", "1000");
        // min 10000, mean 20000, weighted 30000: an idle time waits only inside its mode's band
        long[] waiting = {9000, 19000, 29000};
        for (int mode = 0; mode < 3; mode++) {
            ShadowSystemProperties.override("persist.vendor.sss.switch.mode", "" + mode);
            for (int band = 0; band < 3; band++) {
                track(VIDEO, 10000, 20000, 30000, waiting[band], -1);
                // Mode m goes to 4G unless the idle time sits in band m. For example, mode 1 (mean
                // 20000) with idle 19000 stays on 5G, while idle 9000 or 29000 goes to 4G under
                // the same mode.
                assertEquals("mode " + mode + " idle " + waiting[band], mode != band, decideFrom5G());
            }
        }
        ShadowSystemProperties.override("persist.vendor.sss.switch.mode", "0");
        // Under mode 0 the threshold is the min of 10000. Idle 12000 is past it and goes to 4G,
        // and so does 5000, which lies below the default waiting band that 9000 sits in.
        track(VIDEO, 10000, 20000, 30000, 12000, -1);
        assertTrue("overtime", decideFrom5G());
        // 900 ms is under the one-second throttling timer, so no switch to 4G is expected.
        track(VIDEO, 10000, 20000, 30000, 900, -1);
        assertFalse("under a second", decideFrom5G());
        track(VIDEO, 10000, 20000, 30000, 5000, -1);
        assertTrue(decideFrom5G());
        // Widening valuableTime to 5000 makes the same 5000 ms idle wait as well, so the waiting
        // band reaches further below the 10000 threshold.
        ShadowSystemProperties.override("persist.vendor.sss.valuableTime", "5000");
        assertFalse("inside the wider valuable time", decideFrom5G());
        // With current idle at -1 and an LTE time set, the app does not count as idle and stays on
        // 5G.
        track(VIDEO, 10000, 20000, 30000, -1, 4000);
        assertFalse("not idle", decideFrom5G());
    }

    @Test
    public void holdTimeBlocksSwitches() {
        bootStill();
        // Min 999 with current idle 5000 would go to 4G if no hold applied.
        track(VIDEO, 999, 1, 1, 5000, -1);
        lastSwitch(1);
        // Ten seconds after the last switch is still inside the default hold, so updateRat leaves
        // the operation at 1.
        controller().mLastSwitchTime = new Date(ShadowSystem.currentTimeMillis() - 10000);
        controller().updateRat();
        assertEquals(1, controller().mLastSwitchOperation);
        // Shortening keepRat to 5000 ms puts the ten-second-old switch outside the hold, so the
        // same decision now goes to 4G.
        ShadowSystemProperties.override("persist.vendor.sss.keepRat", "5000");
        controller().updateRat();
        assertEquals(0, controller().mLastSwitchOperation);
        idle(0);
        assertEquals(0, rat());

        // No longer idle, so the decision would return to 5G. The hold applies in this direction
        // too: 4000 ms waits and 6000 ms passes against keepRat 5000.
        track(VIDEO, 999, 1, 1, -1, -1);
        controller().mLastSwitchTime = new Date(ShadowSystem.currentTimeMillis() - 4000);
        controller().updateRat();
        assertEquals("back to 5G waits too", 0, controller().mLastSwitchOperation);
        controller().mLastSwitchTime = new Date(ShadowSystem.currentTimeMillis() - 6000);
        controller().updateRat();
        assertEquals(1, controller().mLastSwitchOperation);
    }

    @Test
    public void forcesFiveGForEachReason() {
        Application app = RuntimeEnvironment.getApplication();
        SmartRatController controller = bootStill();
        InformationUtil util = InformationUtil.getInstance(app);
        // The TelephonyManager held by InformationUtil is shadowed directly, so the call state set
        // below is the one the controller reads.
        TelephonyManager phone = ReflectionHelpers.getField(util, "mTelephonyMgr");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so that the Wi-Fi case can restore the mobile network afterwards.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        // LinkedHashMap runs the reasons in insertion order. Each entry pairs an action at [0]
        // that raises the reason with one at [1] that clears it.
        Map<String, Runnable[]> reasons = new LinkedHashMap<>();
        reasons.put("setting off", new Runnable[] {
                () -> Settings.Global.putInt(app.getContentResolver(), "smart_rat_switch_enabled", 0),
                () -> Settings.Global.putInt(app.getContentResolver(), "smart_rat_switch_enabled", 1)});
        reasons.put("call", new Runnable[] {
                () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK),
                () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE)});
        reasons.put("hotspot", new Runnable[] {
                () -> BootRun.wifi.apState = WifiManager.WIFI_AP_STATE_ENABLED,
                () -> BootRun.wifi.apState = WifiManager.WIFI_AP_STATE_DISABLED});
        reasons.put("USB tethering", new Runnable[] {
                () -> usb(app, true), () -> usb(app, false)});
        reasons.put("Wi-Fi", new Runnable[] {
                () -> shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)),
                () -> shadowOf(connectivity).setActiveNetworkInfo(mobile)});
        reasons.put("data switch", new Runnable[] {
                () -> ShadowSubscriptionManager.setDefaultDataSubscriptionId(2),
                () -> ShadowSubscriptionManager.setDefaultDataSubscriptionId(BootRun.SUB_ID)});
        reasons.put("SIM switch", new Runnable[] {
                () -> ShadowSubscriptionManager.setDefaultSubscriptionId(2),
                () -> ShadowSubscriptionManager.setDefaultSubscriptionId(BootRun.SUB_ID)});
        reasons.put("flight mode", new Runnable[] {
                () -> Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1),
                () -> Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)});
        controller.mRunnable.run();
        for (Map.Entry<String, Runnable[]> reason : reasons.entrySet()) {
            // Each round starts from 4G with no network-ready wait, so the raised reason is the
            // only cause of a move to 5G.
            lastSwitch(0);
            controller.mDuringWaitingNwReady = false;
            reason.getValue()[0].run();
            controller.mRunnable.run();
            idle(0);
            assertEquals(reason.getKey(), 1, controller.mLastSwitchOperation);
            assertEquals(reason.getKey(), 1, rat());
            // Clearing the reason before the next round keeps the rounds independent; otherwise a
            // later reason could pass only because an earlier one was still active.
            reason.getValue()[1].run();
        }
        // a data switch, SIM switch or flight mode change holds decisions for 30 s
        controller.mRunnable.run();
        idle(0);
        assertTrue(controller.mDuringWaitingNwReady);
        // With operation -1, a run during the wait must leave the operation untouched.
        lastSwitch(-1);
        controller.mRunnable.run();
        assertEquals(-1, controller.mLastSwitchOperation);
        // Moving the wait's start 31 s back ends it, and the next run makes a decision again, here
        // choosing 4G.
        controller.mStartWaitingNwReadyTime = new Date(ShadowSystem.currentTimeMillis() - 31000);
        controller.mRunnable.run();
        assertEquals(0, controller.mLastSwitchOperation);
    }

    static void usb(Application app, boolean on) {
        // Connected, configured and RNDIS are all set to the same value, which is the combination
        // the USB tethering reason toggles.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE)
                .putExtra(UsbManager.USB_CONNECTED, on).putExtra(UsbManager.USB_CONFIGURED, on)
                .putExtra(UsbManager.USB_FUNCTION_RNDIS, on));
        // Delivers the broadcast before the loop body runs.
        idle(0);
    }

    @Test
    public void stopInsideHoldTimeIsPendingThenGoesBackTo5G() {
        BootRun.device();
        BootRun.boot();
        // Thirty-four seconds after boot, the running loop has moved to 4G.
        idle(34000);
        assertEquals(0, rat());
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "smart_rat_switch_enabled", 0);
        idle(0);
        assertTrue(controller().mPendingForce5G);
        // Ten seconds later the RAT is still 4G. Six seconds after that, the pending switch to 5G
        // has gone through and the controller has stopped.
        idle(10000);
        assertEquals(0, rat());
        idle(6000);
        assertEquals(1, rat());
        assertFalse(controller().mStarted);
        idle(10000);
        // The pending flag is cleared only some time after the switch has been made.
        assertFalse(controller().mPendingForce5G);
    }

    @Test
    public void windowKeepsFiftyEntriesAndZeroCounterLeavesTracking() {
        SmartRatController controller = bootStill();
        // Installed but not running, so its usage is not sampled.
        installApp("com.example.paused", 10200, false);
        BootRun.netstats.add(10200, 1000, 0);
        // Sixty samples of 1000 bytes, taken 2 s apart, for the video app.
        for (int i = 0; i < 60; i++) {
            BootRun.netstats.add(VIDEO_UID, 1000, 10);
            controller.updateUsage();
            idle(2000);
        }
        Map<String, List<Long>> rx = ReflectionHelpers.getField(controller, "mRxUsageSlidingWindowMap");
        // The window is capped at fifty entries. Index 0 equals all the bytes added, 60 × 1000 =
        // 60000, and the last index holds the newest 1000-byte delta.
        assertEquals(50, rx.get(VIDEO).size());
        assertEquals(Long.valueOf(60000), rx.get(VIDEO).get(0));
        assertEquals(Long.valueOf(1000), rx.get(VIDEO).get(49));
        // The app that is not running keeps only its two starting entries.
        assertEquals("not running: window untouched", 2, rx.get("com.example.paused").size());

        // traffic while sampling pauses, or while an app does not run, is no burst afterwards
        BootRun.netstats.add(VIDEO_UID, 500_000, 0);
        // Resets the sampling baseline, so the 500000 bytes added before it are not counted and
        // the next delta is only the 1000 added after it.
        controller.updateTimePerRunToNow();
        BootRun.netstats.add(VIDEO_UID, 1000, 0);
        // The paused app gains 500000 bytes while it is not running; once it runs, its first delta
        // is only the 1000 bytes added afterwards.
        BootRun.netstats.add(10200, 500_000, 0);
        idle(2000);
        controller.updateUsage();
        assertEquals(Long.valueOf(1000), rx.get(VIDEO).get(49));
        installApp("com.example.paused", 10200, true);
        BootRun.netstats.add(10200, 1000, 0);
        idle(2000);
        controller.updateUsage();
        // Index 2 is the first delta after the two starting entries.
        assertEquals(Long.valueOf(1000), rx.get("com.example.paused").get(2));

        // A counter cleared to zero is expected to drop the package from tracking.
        BootRun.netstats.clear(VIDEO_UID);
        controller.updateUsage();
        assertFalse(rx.containsKey(VIDEO));
    }

    /** The published binder as another app reaches it: through the generated Stub's Proxy. */
    static ISmartRatSwitch remote() {
        // The wrapping Binder forwards each transaction to the published binder. It has no local
        // interface attached, so asInterface returns the Proxy and every call is parceled both
        // ways.
        IBinder published =
                ReflectionHelpers.getStaticField(SmartRatSwitchInterfaceManager.class, "sInstance");
        return ISmartRatSwitch.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return published.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void binderApiChangesTheNextDecision() throws RemoteException {
        SmartRatController controller = bootStill();
        ISmartRatSwitch api = remote();
        // -1 means no switch has happened yet.
        assertEquals(-1, api.getLastOperation());

        track(VIDEO, 999, 1, 1, -1, -1);
        // Forcing 5G off overrides a busy app, and forcing it on overrides an idle one.
        api.forceDisable5G(true);
        assertTrue("forced 4G though busy", decideFrom5G());
        assertEquals(0, api.getLastOperation());
        api.forceDisable5G(false);
        track(VIDEO, 999, 1, 1, 5000, -1);
        api.forceEnable5G(true);
        assertFalse("forced 5G though idle", decideFrom5G());
        assertEquals(1, api.getLastOperation());
        api.forceEnable5G(false);
        // Property 1 keeps the app on 5G even when it is idle.
        api.setCustAppProperty(VIDEO, 1);
        assertFalse("low latency app", decideFrom5G());
        api.setCustAppProperty(VIDEO, 0);
        // A 90 s keep duration covers the 60 s that lastSwitch sets, so no switch happens; after
        // the reset the default hold is cleared by those 60 s.
        api.setKeepRatDuration(90000);
        assertFalse("held", decideFrom5G());
        api.resetKeepRatDuration();
        assertTrue(decideFrom5G());

        TelephonyManager phone = ReflectionHelpers.getField(
                InformationUtil.getInstance(RuntimeEnvironment.getApplication()), "mTelephonyMgr");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Under working mode 1 an active call forces nothing and the RAT stays at 4G; returning to
        // mode 0 lets the call force 5G again.
        api.configWokingMode(1);
        lastSwitch(0);
        controller.mRunnable.run();
        idle(0);
        assertEquals("a call forces nothing", 0, api.getLastOperation());
        api.configWokingMode(0);
        controller.mRunnable.run();
        idle(0);
        assertEquals(1, api.getLastOperation());
        // Removes any further run of mRunnable queued on mUsageHandler, so the loop cannot
        // interfere with the usage checks below.
        controller.mUsageHandler.removeCallbacks(controller.mRunnable);

        BootRun.netstats.add(VIDEO_UID, 5_000_000, 0);
        // After setNextTput the next sample records 6000 as the delta, and index 0 becomes
        // 5_006_000, which is the 5_000_000 real bytes plus that delta. resetNextTput puts index 0
        // back at the real 5_000_000.
        api.setNextTput(VIDEO, 100, 3000);
        controller.updateUsage();
        idle(2000);
        controller.updateUsage();
        Map<String, List<Long>> rx = ReflectionHelpers.getField(controller, "mRxUsageSlidingWindowMap");
        assertEquals(Long.valueOf(5_006_000), rx.get(VIDEO).get(0));
        assertEquals("the expected rate is the delta", Long.valueOf(6000), rx.get(VIDEO).get(2));
        api.resetNextTput(VIDEO);
        controller.updateUsage();
        assertEquals(Long.valueOf(5_000_000), rx.get(VIDEO).get(0));
    }

    @Test
    public void appClassesKeep5G() {
        Application app = RuntimeEnvironment.getApplication();
        bootStill();
        AppStatusProvider apps = AppStatusProvider.getInstance(app);
        installApp("com.example.mygame", 10300, true);
        // Expected true for the newly installed running package, and false both for the video app
        // and for a package that was never installed.
        assertTrue(apps.isGameApp("com.example.mygame", 10300));
        assertFalse(apps.isGameApp(VIDEO, VIDEO_UID));
        assertFalse("not installed", apps.isGameApp("com.example.gone", 10999));
        assertTrue(apps.isStoreApp("com.android.vending"));
        // The don't-care match is exact: a longer name with the same prefix does not match.
        assertTrue(apps.isDontCareApp("com.android.settings"));
        assertFalse(apps.isDontCareApp("com.android.settingsx"));

        track(VIDEO, 999, 1, 1, 5000, -1);
        assertTrue("idle goes to 4G", decideFrom5G());
        // Property 2 keeps 5G, and setting 0 afterwards removes it.
        apps.setCustAppProperty(VIDEO, 2);
        assertEquals(2, apps.getCustAppProperty(VIDEO));
        assertFalse("special game", decideFrom5G());
        apps.setCustAppProperty(VIDEO, 0);
        // Moving to the payment activity keeps 5G; moving back to the app's Main restores the
        // switch to 4G when idle.
        apps.updateActivityStatus(VIDEO, "Main", "com.tencent.mm", "wxapi.WXPayEntryActivity");
        assertFalse("payment", decideFrom5G());
        apps.updateActivityStatus("com.tencent.mm", "wxapi.WXPayEntryActivity", VIDEO, "Main");
        assertTrue(decideFrom5G());

        installApp("org.zwanoo.android.speedtest", 10400, true);
        // The package the test calls speed test keeps 5G even with idle statistics. Its entry is
        // cleared afterwards so it cannot hold later decisions on 5G.
        track("org.zwanoo.android.speedtest", 999, 1, 1, 5000, -1);
        assertFalse("speed test", decideFrom5G());
        ((Map<?, ?>) ReflectionHelpers.getField(controller(), "mUsageStaticsMap")).clear();

        installApp("com.android.vending", 10500, true);
        track("com.android.vending", 999, 1, 1, 5000, -1);
        // The store app with only its two starting window entries goes to 4G; one extra 500-byte
        // entry counts as fresh traffic and keeps 5G.
        assertTrue("store app without fresh traffic", decideFrom5G());
        Map<String, List<Long>> rx = ReflectionHelpers.getField(controller(), "mRxUsageSlidingWindowMap");
        rx.get("com.android.vending").add(500L);
        assertFalse("store app with fresh traffic", decideFrom5G());

        installApp("com.android.settings", 10600, true);
        BootRun.netstats.add(10600, 1000, 0);
        // With app_category_debug set, updateUsage must not add the settings package to the window
        // map.
        ShadowSystemProperties.override("persist.vendor.sss.app_category_debug", "1");
        controller().updateUsage();
        assertFalse("don't-care app", rx.containsKey("com.android.settings"));
    }

    @Test
    public void loopGoesTo4GThen5GOnTrafficThen4GWhenIdle() {
        BootRun.device();
        installApp(VIDEO, VIDEO_UID, true);
        // A nonzero counter before boot; the window test shows that a zero counter drops a package
        // from tracking.
        BootRun.netstats.add(VIDEO_UID, 1000, 0);
        BootRun.boot();

        idle(34000);
        assertEquals(0, rat());
        // 8_000_000 bytes every 2 s for 20 s brings the switch to 5G, and 20 s without traffic
        // then brings it back to 4G.
        download(VIDEO_UID, 8_000_000, 20000);
        assertEquals(1, rat());
        idle(20000);
        assertEquals(0, rat());
    }
}
