/*
 * Checks the app categories that AppCategoryFetcher gathers from a StoreStandIn that knows two
 * packages. categories installs four apps, optionally sets persist.vendor.acf.mode to 0, boots,
 * and returns the fetcher's own mAppCategory map. Tests read that map after idling, so it reflects
 * later fetch rounds. Only tests that need the store start it, and storeUp lets the After hook
 * stop it only in that case.
 */
package com.mediatek.smartratswitch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.host.BootRun;
import com.mediatek.smartratswitch.host.StoreStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Store categories fetched from the stand-in store. */
public class StoreTest extends HostTest {
    /**
     * Of the two packages the store knows, only the video one is expected in the map.
     */
    final StoreStandIn store = new StoreStandIn(Map.of("com.example.video", "VIDEO_PLAYERS",
            "com.android.chrome", "COMMUNICATION"));
    boolean storeUp;

    Map<?, ?> categories(boolean acf) {
        BootRun.device();
        installApp("com.example.video", 10100, false);
        installApp("com.example.unknown", 10101, false);
        installApp("com.android.chrome", 10102, false);
        // A package name with no dot, expected to be rejected and logged as a package_name error.
        installApp("nodots", 10103, false);
        if (acf) {
            ShadowSystemProperties.override("persist.vendor.acf.mode", "0");
        }
        BootRun.boot();
        AppStatusProvider apps = AppStatusProvider.getInstance(RuntimeEnvironment.getApplication());
        AppCategoryFetcher fetcher = ReflectionHelpers.getField(apps, "mAppCategoryFetcher");
        return fetcher.mAppCategory;
    }

    void startStore() throws Exception {
        store.start();
        storeUp = true;
    }

    @After
    public void stopStore() {
        if (storeUp) {
            store.stop();
        }
    }

    @Test
    public void keepsTheGenreOfEachCataloguedApp() throws Exception {
        startStore();
        Map<?, ?> categories = categories(true);
        idle(1000);
        assertEquals(Map.of("com.example.video", "VIDEO_PLAYERS"), categories);
        List<String> log = ShadowLog.getLogsForTag("AppCategoryFetcher").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        assertTrue(log.contains("Category : none"));
        assertTrue(log.contains("skip check mtk or aosp app"));
        assertTrue(log.contains("package_name error: nodots"));
    }

    /**
     * Counts fetch rounds by the fetcher's start log lines.
     */
    static long fetches() {
        return ShadowLog.getLogsForTag("AppCategoryFetcher").stream()
                .filter(item -> item.msg.equals("start get Client")).count();
    }

    @Test
    public void unreachableStoreIsTriedAgainFifteenSecondsLater() throws Exception {
        // With no store, 1000 plus 60000 of idle gives 10 rounds. Once the store is up, the next
        // round within 15000 fills the map.
        Map<?, ?> categories = categories(true);
        idle(1000);
        assertTrue(categories.isEmpty());
        idle(60000);
        assertEquals("one round a period", 10, fetches());
        startStore();
        idle(15000);
        assertEquals(Map.of("com.example.video", "VIDEO_PLAYERS"), categories);
    }

    @Test
    public void fetchesNothingWithThePropertyUnset() throws Exception {
        startStore();
        // With the mode property unset, 16000 of idle with the store up still leaves the map
        // empty.
        Map<?, ?> categories = categories(false);
        idle(16000);
        assertTrue(categories.isEmpty());
    }
}
