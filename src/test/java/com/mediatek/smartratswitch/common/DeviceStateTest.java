/*
 * Checks the device state that InformationUtil keeps after boot, as system broadcasts, shadows,
 * settings and system properties change. boot builds the one-SIM device, starts the service and
 * returns the InformationUtil instance. usb and sim send the matching broadcast with its extras,
 * then idle so the receiver has run before the assertions. started reads SmartRatController's
 * private mStarted flag by reflection, so the SIM tests can see whether the controller is running.
 */
package com.mediatek.smartratswitch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.PhoneConstants;
import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.SmartRAT.SmartRatController;
import com.mediatek.smartratswitch.host.BootRun;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The device's state as DruStateReceiver and InformationUtil keep it. */
public class DeviceStateTest extends HostTest {
    final Application app = RuntimeEnvironment.getApplication();

    InformationUtil boot() {
        BootRun.device();
        BootRun.boot();
        return InformationUtil.getInstance(app);
    }

    static boolean started(SmartRatController controller) {
        return ReflectionHelpers.getField(controller, "mStarted");
    }

    /**
     * Tethering is expected with all three flags true. It is expected off when only rndis is
     * false, or when only configured is false.
     */
    void usb(boolean connected, boolean configured, boolean rndis) {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE)
                .putExtra(UsbManager.USB_CONNECTED, connected)
                .putExtra(UsbManager.USB_CONFIGURED, configured)
                .putExtra(UsbManager.USB_FUNCTION_RNDIS, rndis));
        idle(0);
    }

    /**
     * The shadow's SIM state is set before the broadcast, so a receiver that reads
     * TelephonyManager sees the same state as the extra.
     */
    void sim(int phoneId, int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(phoneId, state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_SIM_STATE, state)
                .putExtra(PhoneConstants.PHONE_KEY, phoneId));
        idle(0);
    }

    @Test
    public void broadcastsKeepTetheringScreenAndSimState() {
        InformationUtil util = boot();
        SmartRatController controller = SmartRatController.getInstance(app);
        usb(true, true, true);
        assertTrue(util.isDuringUsbTethering());
        usb(true, true, false);
        assertFalse(util.isDuringUsbTethering());
        usb(true, false, true);
        assertFalse(util.isDuringUsbTethering());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(util.mIsScreenOff);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertFalse(util.mIsScreenOff);

        sim(0, TelephonyManager.SIM_STATE_PRESENT);
        assertFalse(util.mIsSimAbsent);
        assertTrue(started(controller));
        // A broadcast for phone 5, which has no SIM set up here, leaves slot 0's recorded state as
        // it was.
        sim(5, TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(TelephonyManager.SIM_STATE_PRESENT, util.mSimStatus[0]);
        idle(20000);
        // Absence on slot 0 marks the SIM absent and stops the controller, and present again
        // starts it.
        sim(0, TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(util.mIsSimAbsent);
        assertFalse("all SIMs gone stops the loop", started(controller));
        sim(0, TelephonyManager.SIM_STATE_PRESENT);
        assertTrue(started(controller));
    }

    @Test
    public void phoneAndNetworkState() {
        InformationUtil util = boot();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // getNetworkConnection is expected to give 2 with the default active network, 1 with a
        // Wi-Fi network and 0 with none.
        assertEquals(2, util.getNetworkConnection());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertEquals(1, util.getNetworkConnection());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, util.getNetworkConnection());

        // The util's own TelephonyManager is read by reflection because the call state has to be
        // set on that instance's shadow.
        TelephonyManager phone = ReflectionHelpers.getField(util, "mTelephonyMgr");
        assertFalse(util.isDuringCall());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(util.isDuringCall());
        assertFalse(util.isWifiApEnable());
        BootRun.wifi.apState = WifiManager.WIFI_AP_STATE_ENABLED;
        assertTrue(util.isWifiApEnable());
        assertFalse(util.isDuringFlightMode());
        // Flight mode follows the global setting directly, with no broadcast sent.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(util.isDuringFlightMode());
    }

    @Test
    public void propertiesReadFromFirstApiLevel33() {
        InformationUtil util = boot();
        // Under the default first API level, persist.vendor.sss.run set to -1 makes isStopRun
        // true.
        ShadowSystemProperties.override("persist.vendor.sss.run", "-1");
        assertTrue(util.isStopRun());
        ShadowSystemProperties.override("ro.board.first_api_level", "32");
        // This reruns InformationUtil's static initializer so the level-32 override takes effect.
        // At that level the same run property no longer stops the run, and the idle throughput is
        // 131072.
        ReflectionHelpers.callStaticMethod(InformationUtil.class, "__staticInitializer__");
        try {
            assertFalse(util.isStopRun());
            assertEquals(131072, util.getIdlethroughput());
        } finally {
            // The finally restores level 33 and reruns the initializer, so the static state after
            // this test matches level 33 even if an assertion fails.
            ShadowSystemProperties.override("ro.board.first_api_level", "33");
            ReflectionHelpers.callStaticMethod(InformationUtil.class, "__staticInitializer__");
        }
    }

    @Test
    public void toastsOnlyWithDebugSetting() {
        InformationUtil util = boot();
        util.showToast("one");
        // No toast appears while the debug setting is absent. Setting it to 1 shows one, and
        // turning the feature off stops further toasts, so the count stays at 1.
        assertNull(ShadowToast.getLatestToast());
        Settings.Global.putInt(app.getContentResolver(), "smart_rat_switch_debug", 1);
        util.showToast("two");
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        Settings.Global.putInt(app.getContentResolver(), "smart_rat_switch_enabled", 0);
        util.showToast("three");
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
