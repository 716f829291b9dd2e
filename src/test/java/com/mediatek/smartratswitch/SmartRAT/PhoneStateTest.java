/*
 * Checks how SmartRatController and SmartRatSwitcher follow the telephony state that Robolectric's
 * shadows report. Each test builds the one-SIM device and boots the service through BootRun. It
 * then changes a subscription's service state or the active subscription list, and asserts on
 * fields read through getInstance. serviceState and secondSim both end with idle(0), so the change
 * is handled before the next assertion. Some tests write switcher fields directly to set up a
 * pending switch instead of requesting one.
 */
package com.mediatek.smartratswitch.SmartRAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.host.BootRun;
import com.mediatek.smartratswitch.host.ModemStandIn;
import com.mediatek.smartratswitch.service.SmartRatSwitchInterfaceManager;
import com.mediatek.smartratswitch.service.SmartRatSwitchService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The phone's service state, subscriptions and more SIM slots. */
public class PhoneStateTest extends HostTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts a BootRun-built in-service state for the given data network type and NR state on one
     * subscription's own TelephonyManager, then idles so the change is handled before the caller
     * asserts.
     */
    static void serviceState(TelephonyManager subscription, int networkType, int nrState) {
        shadowOf(subscription).setServiceState(BootRun.serviceState(networkType, nrState));
        idle(0);
    }

    SmartRatController controller() {
        return SmartRatController.getInstance(app);
    }

    @Test
    public void serviceStateGivesTheControllersRat() {
        BootRun.device();
        BootRun.boot();
        // BootRun.device starts the SIM on LTE with NR connected, and the booted controller is
        // expected to report 3 for that state before any change.
        assertEquals(3, controller().mCurrentRat);

        // NR as the network type with no NR state moves both the controller and the switcher's
        // data network type to 4, so the two are expected to agree.
        serviceState(BootRun.subscription, TelephonyManager.NETWORK_TYPE_NR,
                NetworkRegistrationInfo.NR_STATE_NONE);
        assertEquals(4, controller().mCurrentRat);
        assertEquals(4, SmartRatSwitcher.getInstance().getDataNetworkType());
    }

    @Test
    public void networkTypeMapping() {
        BootRun.device();
        BootRun.boot();
        SmartRatSwitcher switcher = SmartRatSwitcher.getInstance();
        // Each row is {network type, NR state, expected getDataNetworkType}: LTE gives 1 with NR
        // none or restricted and 2 with NR not restricted, LTE_CA with NR connected gives 3, and
        // UMTS gives 0.
        int[][] cases = {
            {TelephonyManager.NETWORK_TYPE_LTE, NetworkRegistrationInfo.NR_STATE_NONE, 1},
            {TelephonyManager.NETWORK_TYPE_LTE, NetworkRegistrationInfo.NR_STATE_RESTRICTED, 1},
            {TelephonyManager.NETWORK_TYPE_LTE, NetworkRegistrationInfo.NR_STATE_NOT_RESTRICTED, 2},
            {TelephonyManager.NETWORK_TYPE_LTE_CA, NetworkRegistrationInfo.NR_STATE_CONNECTED, 3},
            {TelephonyManager.NETWORK_TYPE_UMTS, NetworkRegistrationInfo.NR_STATE_NONE, 0},
        };
        // All rows run on one booted service, so each row changes the state left by the previous
        // row; the message names the failing row.
        for (int[] c : cases) {
            serviceState(BootRun.subscription, c[0], c[1]);
            assertEquals("type " + c[0] + " nr " + c[1], c[2], switcher.getDataNetworkType());
        }
    }

    @Test
    public void matchingTypeConfirmsAPendingSwitch() {
        BootRun.device();
        BootRun.boot();
        SmartRatSwitcher switcher = SmartRatSwitcher.getInstance();
        List<Integer> results = new ArrayList<>();
        // Only switch results are recorded; the other callbacks are empty bodies that the listener
        // interface requires.
        switcher.addSmartRatSwitcherListener(new SmartRatSwitcher.smartRatSwitchEventListener() {
            public void onDataNetworkTypeChange(int networkType) {}
            public void onSmartRatSwitchResponse(int result) {}
            public void onSmartRatSwitchResult(int result) {
                results.add(result);
            }
            public void onRrcConnectionState(int state) {}
            public void onSmartRatSwitchConnection(int connected) {}
        });
        // Writing the state and phone 0's target directly stands for a switch in progress, without
        // going through smartSwitchRat.
        switcher.mSwitchState = 5;
        switcher.mSwitchRats[0] = 1;
        // With target 1, LTE without NR leaves the state at 5, and LTE with NR connected clears it
        // to 0.
        serviceState(BootRun.subscription, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkRegistrationInfo.NR_STATE_NONE);
        assertEquals("4G does not confirm 5G", 5, switcher.getState());
        serviceState(BootRun.subscription, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkRegistrationInfo.NR_STATE_CONNECTED);
        assertEquals(0, switcher.getState());

        // With target 0, NR as the type does not confirm, while LTE with NR not restricted does.
        switcher.mSwitchState = 5;
        switcher.mSwitchRats[0] = 0;
        serviceState(BootRun.subscription, TelephonyManager.NETWORK_TYPE_NR,
                NetworkRegistrationInfo.NR_STATE_NONE);
        assertEquals(5, switcher.getState());
        serviceState(BootRun.subscription, TelephonyManager.NETWORK_TYPE_LTE,
                NetworkRegistrationInfo.NR_STATE_NOT_RESTRICTED);
        assertEquals(0, switcher.getState());
        // Each of the two confirmations reports result 0 once, and the updates that did not
        // confirm report nothing.
        assertEquals(List.of(0, 0), results);
    }

    /** Puts SUB_ID in slot 0 and, when on, sub 2 in slot 1 with its own TelephonyManager. */
    TelephonyManager secondSim(boolean on) {
        // The list is rebuilt on every call, so passing false drops sub 2 from the active list;
        // the second TelephonyManager is created either way but is only registered for sub 2 when
        // on is true.
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> infos = new ArrayList<>();
        infos.add(SubscriptionInfoBuilder.newBuilder().setId(BootRun.SUB_ID).setSimSlotIndex(0)
                .buildSubscriptionInfo());
        TelephonyManager second = new TelephonyManager(app, 2);
        if (on) {
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
                    .buildSubscriptionInfo());
            shadowOf(app.getSystemService(TelephonyManager.class))
                    .setTelephonyManagerForSubscriptionId(2, second);
        }
        // The per-subscription TelephonyManager is registered before the active list changes, so
        // it is already in place when the list change is handled.
        shadowOf(subscriptions).setActiveSubscriptionInfoList(infos);
        idle(0);
        return second;
    }

    @Test
    public void moreSimSlotsGetTheirOwnRil() {
        BootRun.device();
        SmartRatSwitchService service = BootRun.boot();
        ModemStandIn second = new ModemStandIn(1);
        second.rats.put(1, 1);
        second.rrcState = 1;
        second.publishAidl();
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        // Slot 0's RIL is kept so the test can check that growing to two slots keeps the existing
        // object.
        SmartRatSwitchRIL first = SmartRatSwitcher.mRILs[0];
        app.sendBroadcast(new Intent("android.telephony.action.MULTI_SIM_CONFIG_CHANGED"));
        idle(0);

        // The service's array, the switcher's static array and the interface manager's static
        // array are each expected to hold 2 entries. The switcher is expected to take activePhone
        // 2 and slot 1's value 1 from the new modem.
        SmartRatSwitchRIL[] rils = ReflectionHelpers.getField(service, "mRILs");
        assertEquals(2, rils.length);
        assertEquals(first, rils[0]);
        assertEquals(2, SmartRatSwitcher.getInstance().activePhone);
        assertEquals(1, SmartRatSwitcher.getInstance().mSwitchRats[1]);
        assertEquals(2, ((Object[]) ReflectionHelpers.getStaticField(
                SmartRatSwitchInterfaceManager.class, "mRILs")).length);
        assertEquals(0, SmartRatSwitcher.getInstance().smartSwitchRat(1, 1, 0));
        idle(0);
        assertEquals(Integer.valueOf(0), second.rats.get(1));

        ModemStandIn fourth = new ModemStandIn(3);
        fourth.registerHidl();
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(4);
        app.sendBroadcast(new Intent("android.telephony.action.MULTI_SIM_CONFIG_CHANGED"));
        idle(0);
        assertEquals(0, SmartRatSwitcher.getInstance().smartSwitchRat(3, 1, 0));
        idle(0);
        assertEquals(Integer.valueOf(0), fourth.rats.get(1));
    }

    @Test
    public void subscriptionChangesFollowTheDefaultDataPhone() {
        BootRun.device();
        // Two slots and a slot-1 modem are set before boot, so the service starts with both
        // phones.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        new ModemStandIn(1).publishAidl();
        BootRun.boot();
        TelephonyManager second = secondSim(true);
        serviceState(second, TelephonyManager.NETWORK_TYPE_NR, NetworkRegistrationInfo.NR_STATE_NONE);
        // Sub 2 moves to NR while SUB_ID is still the default data subscription, so the controller
        // keeps the 3 from the first SIM.
        assertEquals("not the data phone", 3, controller().mCurrentRat);

        // After the default data id changes, the same list is sent again, and only then does the
        // controller take slot 1's type of 4.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        secondSim(true);
        assertEquals(4, controller().mCurrentRat);
        assertEquals(4, SmartRatSwitcher.getInstance().getDataNetworkType(1));

        ShadowSubscriptionManager.setDefaultDataSubscriptionId(BootRun.SUB_ID);
        // Dropping sub 2 is expected to clear slot 1: data type 0, subscription id -1 and no phone
        // state listener left for slot 1.
        secondSim(false);
        assertEquals(0, SmartRatSwitcher.getInstance().getDataNetworkType(1));
        assertEquals(-1, SmartRatSwitcher.getInstance().mSubId[1]);
        assertNull(((java.util.Map<?, ?>) ReflectionHelpers.getField(
                SmartRatSwitcher.getInstance(), "mPhoneStateListeners")).get(1));
    }
}
