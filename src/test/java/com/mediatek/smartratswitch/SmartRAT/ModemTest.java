/*
 * Exercises SmartRatSwitcher and its per-phone SmartRatSwitchRIL against the ModemStandIn from
 * BootRun. The tests cover linking to the AIDL radio service or falling back to HIDL, RAT switch
 * requests matched to answers by serial, error reporting, relinking after the service dies, RRC
 * and codec indications, and the debug broadcast. A recording listener appends each callback to
 * events as a tagged string, so the tests check the exact order of responses, results, RRC states
 * and connection changes. Answers arrive through the main looper, hence idle(0) before each check.
 */
package com.mediatek.smartratswitch.SmartRAT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.radio.V1_0.RadioError;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.host.BootRun;
import com.mediatek.smartratswitch.host.ModemStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/** The modem link, RAT switch, queries, indications and the test broadcast. */
public class ModemTest extends HostTest {
    /** What the switcher's listeners were told, in order. */
    final List<String> events = new ArrayList<>();

    /**
     * Each callback writes one tagged line, so a failed match shows which callback came out of
     * order.
     */
    final SmartRatSwitcher.smartRatSwitchEventListener recorder =
            new SmartRatSwitcher.smartRatSwitchEventListener() {
        public void onDataNetworkTypeChange(int networkType) {
            events.add("type " + networkType);
        }

        public void onSmartRatSwitchResponse(int result) {
            events.add("response " + result);
        }

        public void onSmartRatSwitchResult(int result) {
            events.add("result " + result);
        }

        public void onRrcConnectionState(int state) {
            events.add("rrc " + state);
        }

        public void onSmartRatSwitchConnection(int connected) {
            events.add("connection " + connected);
        }
    };

    SmartRatSwitcher boot() {
        BootRun.boot();
        SmartRatSwitcher switcher = SmartRatSwitcher.getInstance();
        // The listener is added after boot, so callbacks fired during boot are not in events.
        switcher.addSmartRatSwitcherListener(recorder);
        return switcher;
    }

    SmartRatController controller() {
        return SmartRatController.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aidlModemLinksAndAnswersQueries() {
        BootRun.device();
        // Preloading RAT 1 under mode 1 makes the boot-time query return it, and it shows up in
        // mSwitchRats[0].
        BootRun.modem.rats.put(1, 1);
        SmartRatSwitcher switcher = boot();

        assertTrue(controller().mRilReady);
        assertEquals(1, switcher.mSwitchRats[0]);
        assertTrue(controller().mRrcConnected);
        assertTrue(controller().mStarted);
    }

    @Test
    public void switchesTo4GAnd5GMatchedBySerial() {
        BootRun.device();
        SmartRatSwitcher switcher = boot();

        assertEquals(0, switcher.enableSCGFailure());
        assertEquals(1, switcher.getState());
        idle(0);
        assertEquals(Integer.valueOf(0), BootRun.modem.rats.get(1));
        assertEquals(0, switcher.getState());
        assertEquals(0, switcher.disableSCGFailure());
        idle(0);
        assertEquals(Integer.valueOf(1), BootRun.modem.rats.get(1));
        assertEquals(List.of("response 0", "result 0", "response 0", "result 0"), events);
    }

    @Test
    public void modeFourWaitsForTheSwitchIndication() {
        BootRun.device();
        SmartRatSwitcher switcher = boot();

        // The RAT entry is expected to come back as 4 in mSwitchRats[0], with one response and one
        // result event after idle(0).
        assertEquals(0, switcher.smartSwitchRat(0, 4, 1));
        idle(0);
        assertEquals(0, switcher.getState());
        assertEquals(4, switcher.mSwitchRats[0]);
        assertEquals(List.of("response 0", "result 0"), events);
    }

    @Test
    public void refusalsAndBadRequests() {
        BootRun.device();
        SmartRatSwitcher switcher = boot();
        // Operation-not-allowed is reported as response 5 and internal error as response 100, and
        // both give result 1.
        BootRun.modem.refuseWith = RadioError.OPERATION_NOT_ALLOWED;
        switcher.enableSCGFailure();
        idle(0);
        BootRun.modem.refuseWith = RadioError.INTERNAL_ERR;
        switcher.enableSCGFailure();
        idle(0);

        assertEquals(List.of("response 5", "result 1", "response 100", "result 1"), events);
        // This call returns 4 at once. After setSwitchTestMode(1), both request calls return 3.
        assertEquals(4, switcher.smartSwitchRat(0, 1, 2));
        switcher.setSwitchTestMode(1);
        assertEquals(3, switcher.enableSCGFailure());
        assertEquals(3, switcher.smartSwitchRat(0, 1, 0));
    }

    @Test
    public void unknownSerialIsDropped() {
        BootRun.device();
        boot();
        // mRILs is static on SmartRatSwitcher, and index 0 is phone 0.
        SmartRatSwitchRIL ril = SmartRatSwitcher.mRILs[0];
        android.hardware.radio.RadioResponseInfo info = new android.hardware.radio.RadioResponseInfo();
        // No request was issued under this serial, so processExResponse has nothing to match and
        // returns null.
        info.serial = 4242;

        assertEquals(null, ril.processExResponse(info));
    }

    @Test
    public void declaredButUnpublishedAsksAgainAfterOneSecond() {
        BootRun.device();
        // The AIDL service is declared but not available. The link fails and requests fail with
        // response 100, and one second after the service becomes available the link succeeds.
        ShadowServiceManager.setServiceAvailability(BootRun.modem.aidlName(), false);
        SmartRatSwitcher switcher = boot();
        assertFalse(controller().mRilReady);
        switcher.enableSCGFailure();
        idle(0);
        assertEquals(List.of("response 100", "result 1"), events);

        ShadowServiceManager.setServiceAvailability(BootRun.modem.aidlName(), true);
        idle(1000);
        assertTrue(controller().mRilReady);
    }

    @Test
    public void fallsBackToHidl() {
        BootRun.device();
        // With the AIDL name undeclared, the switcher links to the HIDL service that a fresh
        // ModemStandIn registers, and the switch lands there.
        ShadowServiceManager.setServiceDeclaredOrNot(BootRun.modem.aidlName(), false);
        ModemStandIn modem = new ModemStandIn(0);
        modem.registerHidl();
        SmartRatSwitcher switcher = boot();

        assertTrue(controller().mRilReady);
        switcher.enableSCGFailure();
        idle(0);
        assertEquals(Integer.valueOf(0), modem.rats.get(1));
        assertEquals(List.of("response 0", "result 0"), events);
    }

    @Test
    public void withNoModemFailsAndRetriesEveryFourSeconds() {
        BootRun.device();
        // With neither service present the request fails with 100; a HIDL service registered later
        // is found by the retry 4 s on.
        ShadowServiceManager.setServiceDeclaredOrNot(BootRun.modem.aidlName(), false);
        SmartRatSwitcher switcher = boot();
        switcher.enableSCGFailure();
        idle(0);
        assertEquals(List.of("response 100", "result 1"), events);

        ModemStandIn modem = new ModemStandIn(0);
        modem.registerHidl();
        idle(4000);
        assertTrue(controller().mRilReady);
    }

    @Test
    public void deathFailsPendingRequestsAndRelinks() {
        BootRun.device();
        SmartRatSwitcher switcher = boot();
        // silent leaves the request unanswered, so it is still pending when die() runs. Death
        // reports connection 0, then the pending request fails with 100, and relinking reports
        // connection 1.
        BootRun.modem.silent = true;
        switcher.enableSCGFailure();
        idle(0);
        BootRun.modem.silent = false;
        BootRun.modem.die();
        idle(0);

        assertEquals(List.of("connection 0", "response 100", "result 1", "connection 1"), events);
        switcher.disableSCGFailure();
        idle(0);
        assertEquals(Integer.valueOf(1), BootRun.modem.rats.get(1));
    }

    @Test
    public void indicationsReportRrcAndCodecs() {
        BootRun.device();
        boot();
        List<Object> codecs = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            codecs.add(((AsyncResult) msg.obj).result);
            return true;
        });
        SmartRatSwitchRIL ril = SmartRatSwitcher.mRILs[0];
        // One handler serves all four codec registrants, so their results land in codecs in
        // arrival order.
        ril.mSmartRatSwitchCodecActiveRegistrants.addUnique(handler, 1, null);
        ril.mSmartRatSwitchCodecFpsRegistrants.addUnique(handler, 2, null);
        ril.mSmartRatSwitchCodecResolutionRegistrants.addUnique(handler, 3, null);
        ril.mSmartRatSwitchCodecEmptyRegistrants.addUnique(handler, 4, null);

        // changeRrcState(0) reports rrc 0, and the next two indications report rrc 1 and then rrc
        // 0, leaving the controller disconnected.
        BootRun.modem.changeRrcState(0);
        BootRun.modem.indicate(0x20 | 0x8 | 2);
        BootRun.modem.indicate(0x20 | 0x8);
        // Yields four codec results: the first is {1, 1} and the third is {1, 640, 480}.
        BootRun.modem.codecIndications(1, true, 30, 640, 480, false);
        idle(0);

        assertEquals(List.of("rrc 0", "rrc 1", "rrc 0"), events);
        assertFalse(controller().mRrcConnected);
        assertEquals(4, codecs.size());
        assertArrayEquals(new int[] {1, 1}, (int[]) codecs.get(0));
        assertArrayEquals(new int[] {1, 640, 480}, (int[]) codecs.get(2));
    }

    @Test
    public void testBroadcastSwitchesOnePhoneOrAll() {
        BootRun.device();
        SmartRatSwitcher switcher = boot();
        LocalBroadcastManager broadcasts =
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        broadcasts.sendBroadcast(new Intent("android.intent.action.ACTION_ADB_SMART_RAT_SWITCH")
                .putExtra("SwitchMode", 2).putExtra("SwitchRAT", 0).putExtra("PhoneId", -1));
        idle(0);
        assertEquals(Integer.valueOf(0), BootRun.modem.rats.get(2));
        broadcasts.sendBroadcast(new Intent("android.intent.action.ACTION_ADB_SMART_RAT_SWITCH")
                .putExtra("SwitchMode", 3).putExtra("SwitchRAT", 1).putExtra("PhoneId", 0));
        idle(0);
        assertEquals(Integer.valueOf(1), BootRun.modem.rats.get(3));
        // With TestMode 2, entry 3 is expected to become 0 and mLastSwitchMode to read 0.
        broadcasts.sendBroadcast(new Intent("android.intent.action.ACTION_ADB_SMART_RAT_SWITCH")
                .putExtra("SwitchMode", 0).putExtra("SwitchRAT", 0).putExtra("PhoneId", 0)
                .putExtra("TestMode", 2));
        idle(0);
        assertEquals(Integer.valueOf(0), BootRun.modem.rats.get(3));
        assertEquals(0, switcher.mLastSwitchMode);
    }
}
