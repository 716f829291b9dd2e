/*
 * Boot tests call BootRun.device() to build a simulated device, then BootRun.boot() to deliver the
 * boot and return the started service, or null when none starts. They check that the phone process
 * lands on the device-idle whitelist, that one RIL object is built for each SIM slot
 * TelephonyManager reports, and that the switcher, interface manager and controller singletons
 * exist after boot. Edge cases cover the disabling system property, a whitelist call that throws,
 * and broadcasts the receiver must ignore.
 */
package com.mediatek.smartratswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IDeviceIdleController;
import android.os.RemoteException;

import com.mediatek.smartratswitch.SmartRAT.SmartRatController;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitchReceiver;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitcher;
import com.mediatek.smartratswitch.host.BootRun;
import com.mediatek.smartratswitch.service.SmartRatSwitchInterfaceManager;
import com.mediatek.smartratswitch.service.SmartRatSwitchService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The boot and the service's set-up. */
public class BootTest extends HostTest {

    @Test
    public void bootWhitelistsPhoneAndStartsService() {
        BootRun.device();
        SmartRatSwitchService service = BootRun.boot();

        assertTrue(BootRun.deviceIdle.whitelist.contains("com.android.phone"));
        assertNotNull(service);
        // mRILs is private and is read by reflection; the default simulated device reports one
        // phone, hence a length of 1.
        Object[] rils = ReflectionHelpers.getField(service, "mRILs");
        assertEquals(1, rils.length);
        assertNotNull(SmartRatSwitcher.getInstance());
        // The interface manager's singleton is read straight from its static field, so a null
        // there fails the test.
        assertNotNull(ReflectionHelpers.getStaticField(SmartRatSwitchInterfaceManager.class, "sInstance"));
        SmartRatController controller = SmartRatController.getInstance(RuntimeEnvironment.getApplication());
        assertNotNull(controller.mAppProvider);
    }

    @Test
    public void onePropertySkipsTheService() {
        BootRun.device();
        // With this property at "1", boot must return no service and must also skip the whitelist
        // call.
        ShadowSystemProperties.override("persist.vendor.sss.service.disable", "1");

        assertNull(BootRun.boot());
        assertTrue(BootRun.deviceIdle.whitelist.isEmpty());
    }

    @Test
    public void failedWhitelistStillStartsTheService() {
        BootRun.device();
        // Replaces the device-idle binder with one whose whitelist call throws RemoteException;
        // boot is still expected to return a service.
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController.class,
                new IDeviceIdleController.Default() {
                    @Override
                    public void addPowerSaveWhitelistApp(String name) throws RemoteException {
                        throw new RemoteException("no deviceidle");
                    }
                });

        assertNotNull(BootRun.boot());
    }

    @Test
    public void otherActionsAndNoActionStartNothing() {
        BootRun.device();
        SmartRatSwitchReceiver receiver = new SmartRatSwitchReceiver();
        // An intent with no action and one with an unrelated action both go straight to onReceive,
        // and neither may start a service.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void serviceBuildsOneRilPerSimSlot() {
        BootRun.device();
        // With two phones reported by the shadowed TelephonyManager, boot should build a
        // two-element mRILs.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                android.telephony.TelephonyManager.class)).setPhoneCount(2);
        SmartRatSwitchService service = BootRun.boot();

        Object[] rils = ReflectionHelpers.getField(service, "mRILs");
        assertEquals(2, rils.length);
    }
}
