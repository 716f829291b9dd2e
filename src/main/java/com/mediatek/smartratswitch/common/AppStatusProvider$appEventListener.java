package com.mediatek.smartratswitch.common;

/**
 * Called synchronously on the updating thread. Type values follow the codes set in the receiver.
 */
public interface AppStatusProvider$appEventListener {

    public void onImeStatusUpdate(boolean isOn);

    public void onActivitySwitching(String mCheckApp, String mCheckActivity);

    public void onViewShow(int type, String mCheckApp, int uId);

    public void onViewHide(int type, String mCheckApp, int uId);

    public void onDataLoading(String packageName, int type, String method, String mAppName);

    public void onDataDownloading(int type, String method, long id);

    public void onAppActionUpdate(int type);
}
