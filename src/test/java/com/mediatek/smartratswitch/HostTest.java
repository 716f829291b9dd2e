/*
 * Shared base for the host tests, all run under Robolectric. Before each test it clears the static
 * singletons and the controller's stats manager, and it empties the registered radio extension
 * services. Without this, state left by an earlier test in the same sandbox would leak into the
 * next one. It also offers helpers that advance the main looper's simulated clock and install a
 * package, optionally listing it as a running process.
 */
package com.mediatek.smartratswitch;

import com.mediatek.smartratswitch.SmartRAT.SmartRatController;
import com.mediatek.smartratswitch.SmartRAT.SmartRatDummyUsageGenerator;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitcher;
import com.mediatek.smartratswitch.common.AppStatusProvider;
import com.mediatek.smartratswitch.common.InformationUtil;
import com.mediatek.smartratswitch.common.SocketStatusProvider;
import com.mediatek.smartratswitch.service.SmartRatSwitchInterfaceManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vendor.mediatek.hardware.mtkradioex.V3_0.IMtkRadioEx;

/**
 * Base of the tests: the process-wide singletons live on between tests in one sandbox, so each
 * test starts as a fresh boot would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    @Before
    public void freshProcess() {
        // Each listed class keeps its instance in a static field named sInstance. Leaving a class
        // out would let a test reuse another test's singleton along with its listeners.
        for (Class<?> c : new Class<?>[] {SmartRatSwitcher.class, SmartRatController.class,
                InformationUtil.class, AppStatusProvider.class, SmartRatSwitchInterfaceManager.class,
                SmartRatDummyUsageGenerator.class, SocketStatusProvider.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        // mStatsManager is also static, so it is reset separately from the sInstance list.
        ReflectionHelpers.setStaticField(SmartRatController.class, "mStatsManager", null);
        // Empties the registry of radio extension services, so a modem registered by an earlier
        // test cannot be found.
        IMtkRadioEx.SERVICES.clear();
    }

    public static void idle(int millis) {
        // Runs every main-looper task that falls due within millis of simulated time; idle(0) runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Installs an app and, when running, puts its process in the running list. */
    public static void installApp(String packageName, int uid, boolean running) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        if (running) {
            ActivityManager am = app.getSystemService(ActivityManager.class);
            // Copies the current list before appending, so processes added by earlier installApp
            // calls stay listed.
            List<ActivityManager.RunningAppProcessInfo> processes =
                    new ArrayList<>(am.getRunningAppProcesses());
            ActivityManager.RunningAppProcessInfo process =
                    new ActivityManager.RunningAppProcessInfo(packageName, uid, null);
            // The constructor's int argument is the pid, so the uid must be set on its own; the
            // pid simply reuses the uid value.
            process.uid = uid;
            processes.add(process);
            shadowOf(am).setProcesses(processes);
        }
    }
}
