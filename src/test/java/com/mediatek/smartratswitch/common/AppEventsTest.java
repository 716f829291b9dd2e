/*
 * Drives AppStatusProvider with local broadcasts and checks the events its listeners receive. boot
 * builds and starts the device, then attaches one listener that turns every callback into a string
 * in events. This lets a test compare the whole ordered history against one list. send packs
 * alternating key and value strings as String extras, broadcasts them through
 * LocalBroadcastManager and idles so each broadcast is handled before the next. load is send
 * preset for the app-load action with token t and UID 10100.
 */
package com.mediatek.smartratswitch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mediatek.smartratswitch.HostTest;
import com.mediatek.smartratswitch.host.BootRun;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** App events as local broadcasts reach AppStatusProvider and its listeners. */
public class AppEventsTest extends HostTest {
    /**
     * Filled by every callback in call order. The load string drops the package name, while show
     * and hide keep the uid.
     */
    final List<String> events = new ArrayList<>();

    AppStatusProvider boot() {
        BootRun.device();
        BootRun.boot();
        AppStatusProvider apps = AppStatusProvider.getInstance(RuntimeEnvironment.getApplication());
        // The listener is added after boot, so events holds only what the test itself sends.
        apps.addListener(new AppStatusProvider.appEventListener() {
            public void onImeStatusUpdate(boolean isOn) {
                events.add("ime " + isOn);
            }

            public void onActivitySwitching(String app, String activity) {
                events.add("switch " + app + "/" + activity);
            }

            public void onViewShow(int type, String token, int uId) {
                events.add("show " + type + " " + token + " " + uId);
            }

            public void onViewHide(int type, String token, int uId) {
                events.add("hide " + type + " " + token + " " + uId);
            }

            public void onDataLoading(String packageName, int type, String method, String token) {
                events.add("load " + type + " " + method + " " + token);
            }

            public void onDataDownloading(int type, String method, long id) {
                events.add("download " + type + " " + method + " " + id);
            }

            public void onAppActionUpdate(int type) {
                events.add("action " + type);
            }
        });
        return apps;
    }

    /**
     * extras needs an even length, with keys at even indices and each value right after its key;
     * an odd count throws ArrayIndexOutOfBoundsException. Every value goes in as a String, so UID
     * and ID reach the receiver as text.
     */
    static void send(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle(0);
    }

    static void load(String type, String method) {
        send("com.mediatek.sss.ACTION_APP_LOAD", "type", type, "method", method, "token", "t", "UID", "10100");
    }

    @Test
    public void appSwitchSetsCurrentAppAndLowLatency() {
        AppStatusProvider apps = boot();
        // Switching to this app and activity is expected to turn the low-latency state on.
        // Switching away to b, and then on to c, turns it off and keeps it off.
        send("com.mediatek.sss.ACTION_APP_SWITCH", "beforeApp", "a", "beforeActivity", "A",
                "afterApp", "com.tencent.mm", "afterActivity", "wxapi.WXPayEntryActivity");
        assertEquals("com.tencent.mm", apps.getCurrentApp());
        assertEquals("wxapi.WXPayEntryActivity", apps.getCurrentActivity());
        assertTrue(apps.duringLowLatencyApp());
        send("com.mediatek.sss.ACTION_APP_SWITCH", "beforeApp", "com.tencent.mm",
                "beforeActivity", "wxapi.WXPayEntryActivity", "afterApp", "b", "afterActivity", "B");
        assertFalse(apps.duringLowLatencyApp());
        send("com.mediatek.sss.ACTION_APP_SWITCH", "beforeApp", "b", "beforeActivity", "B",
                "afterApp", "c", "afterActivity", "C");
        assertFalse(apps.duringLowLatencyApp());
        // Listeners get only the after-app and after-activity; the before fields never appear in
        // the strings.
        assertEquals(List.of("switch com.tencent.mm/wxapi.WXPayEntryActivity", "switch b/B", "switch c/C"),
                events);
    }

    @Test
    public void eventCodes() {
        boot();
        // View changes give one event per contain flag that is set. The first send gives two shows
        // and the second gives two hides. The third, which sets no flags, gives none.
        send("com.mediatek.sss.ACTION_APP_VIEW_CHANGED", "isShown", "True", "containList", "True",
                "containWeb", "True", "UID", "7", "token", "w");
        send("com.mediatek.sss.ACTION_APP_VIEW_CHANGED", "isShown", "False", "containScroll", "True",
                "containSurface", "True", "UID", "7", "token", "w");
        send("com.mediatek.sss.ACTION_APP_VIEW_CHANGED", "isShown", "True", "UID", "7", "token", "w");
        // Start and Finish map to ime true and ime false; Other gives no event.
        send("com.mediatek.sss.ACTION_INPUT_CHANGED", "action", "Start");
        send("com.mediatek.sss.ACTION_INPUT_CHANGED", "action", "Other");
        send("com.mediatek.sss.ACTION_INPUT_CHANGED", "action", "Finish");
        // The get-content and share-file actions give action 1 and action 2, in that order.
        send("com.mediatek.sss.ACTION_GET_CONTENT");
        send("com.mediatek.sss.ACTION_APP_SHARE_FILE");
        // onDownloadStart from webView gives type 1. DownloadManager Start and DownloadInfo
        // Finished give type 2 as Start and Finish with the parsed ID. The Other type gives
        // nothing.
        send("com.mediatek.sss.ACTION_APP_DOWNLOAD", "type", "webView", "method", "onDownloadStart", "ID", "5");
        send("com.mediatek.sss.ACTION_APP_DOWNLOAD", "type", "DownloadManager", "method", "Start", "ID", "6");
        send("com.mediatek.sss.ACTION_APP_DOWNLOAD", "type", "DownloadInfo", "method", "Finished", "ID", "6");
        send("com.mediatek.sss.ACTION_APP_DOWNLOAD", "type", "Other", "method", "Start", "ID", "8");
        // Both system download-complete actions give type 2 Finish with id -1, since they carry no
        // ID extra.
        send("android.intent.action.DOWNLOAD_COMPLETE");
        send("android.intent.action.DOWNLOAD_COMPLETED");
        // webView loadUrl, onPageFinished and evaluateJavascript give type 1 Prepare, Finish and
        // Start.
        load("webView", "loadUrl");
        load("webView", "onPageFinished");
        load("webView", "evaluateJavascript");
        // listView methods give type 2 as Start, Finish, Prepare and Inited, and an unknown method
        // gives nothing.
        load("listView", "invokeOnItemScrollListener_Bottom");
        load("listView", "onWindowVisibilityChanged_ReloadDone");
        load("listView", "obtainView_Start");
        load("listView", "obtainView_Finish");
        load("listView", "unknown");
        // RecyclerView gives type 3 Start and Finish, while the same method from GridView gives no
        // event, so 11 loads yield 9 events.
        load("RecyclerView", "bindViewHolder_Start");
        load("RecyclerView", "bindViewHolder_Finish");
        load("GridView", "bindViewHolder_Start");

        assertEquals(List.of("show 0 w 7", "show 1 w 7", "hide 3 w 7", "hide 2 w 7",
                "ime true", "ime false", "action 1", "action 2",
                "download 1 Start 5", "download 2 Start 6", "download 2 Finish 6",
                "download 2 Finish -1", "download 2 Finish -1",
                "load 1 Prepare t", "load 1 Finish t", "load 1 Start t",
                "load 2 Start t", "load 2 Finish t", "load 2 Prepare t", "load 2 Inited t",
                "load 3 Start t", "load 3 Finish t"), events);
    }

    @Test
    public void webLoadWindowsCloseWithTheirFinish() {
        AppStatusProvider apps = boot();
        // A resource load with no Finish after it gets a One_Shot_Finish exactly 400 after the
        // Start: nothing at 399 and the event at 399 plus 1.
        load("webView", "onLoadResource");
        idle(399);
        assertEquals(List.of("load 1 Start t"), events);
        idle(1);
        assertEquals("load 1 One_Shot_Finish t", events.get(1));

        events.clear();
        // No one-shot finish is expected during the 4000 wait after the click. After the resource
        // load the list is Start, Start, Finish, and the one-shot finish comes 400 later as the
        // fourth event.
        load("webView", "performClick");
        idle(4000);
        load("webView", "onLoadResource");
        assertEquals(List.of("load 1 Start t", "load 1 Start t", "load 1 Finish t"), events);
        idle(400);
        assertEquals("load 1 One_Shot_Finish t", events.get(3));

        events.clear();
        // A second One_Shot_Start 30 later with token s2 gives no event of its own. The one finish
        // arrives at 30 + 49 + 1 = 80 after the first start, which is 50 after the second, and it
        // carries the first token s.
        apps.updateLoadingStatus(1, "One_Shot_Start", "s", 7);
        idle(30);
        apps.updateLoadingStatus(1, "One_Shot_Start", "s2", 8);
        idle(49);
        assertEquals(List.of("load 1 One_Shot_Start s"), events);
        idle(1);
        assertEquals(List.of("load 1 One_Shot_Start s", "load 1 One_Shot_Finish s"), events);
    }
}
