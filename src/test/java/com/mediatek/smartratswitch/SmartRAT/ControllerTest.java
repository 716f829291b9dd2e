package com.mediatek.smartratswitch.SmartRAT;

import static org.junit.Assert.assertEquals;

import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.host.BootRun;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the smart RAT loop on measured traffic, and the rules of its decisions. */
public class ControllerTest extends HostTest {
    static final String VIDEO = "com.example.video";
    static final int VIDEO_UID = 10100;

    SmartRatController controller() {
        return SmartRatController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** rxBytes more every 2 s for the given time. */
    static void download(int uid, long rxBytes, int millis) {
        for (int t = 0; t < millis; t += 2000) {
            BootRun.netstats.add(uid, rxBytes, 0);
            idle(2000);
        }
    }

    int rat() {
        return BootRun.modem.rats.getOrDefault(1, -1);
    }

    @Test
    public void loopGoesTo4GThen5GOnTrafficThen4GWhenIdle() {
        BootRun.device();
        installApp(VIDEO, VIDEO_UID, true);
        BootRun.netstats.add(VIDEO_UID, 1000, 0);
        BootRun.boot();

        idle(34000);
        assertEquals(0, rat());
        download(VIDEO_UID, 8_000_000, 20000);
        assertEquals(1, rat());
        idle(20000);
        assertEquals(0, rat());
    }
}
