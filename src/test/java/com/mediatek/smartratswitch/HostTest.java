package com.mediatek.smartratswitch;

import com.mediatek.smartratswitch.SmartRAT.SmartRatController;
import com.mediatek.smartratswitch.SmartRAT.SmartRatDummyUsageGenerator;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitcher;
import com.mediatek.smartratswitch.common.AppStatusProvider;
import com.mediatek.smartratswitch.common.InformationUtil;
import com.mediatek.smartratswitch.common.SocketStatusProvider;
import com.mediatek.smartratswitch.service.SmartRatSwitchInterfaceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import vendor.mediatek.hardware.mtkradioex.V3_0.IMtkRadioEx;

/**
 * Base of the tests: the process-wide singletons live on between tests in one sandbox, so each
 * test starts as a fresh boot would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    @Before
    public void freshProcess() {
        for (Class<?> c : new Class<?>[] {SmartRatSwitcher.class, SmartRatController.class,
                InformationUtil.class, AppStatusProvider.class, SmartRatSwitchInterfaceManager.class,
                SmartRatDummyUsageGenerator.class, SocketStatusProvider.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(SmartRatController.class, "mStatsManager", null);
        IMtkRadioEx.SERVICES.clear();
    }
}
