package com.mediatek.smartratswitch.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns local broadcasts into AppStatusProvider calls. The "UID" and "ID" extras are strings
 * parsed with Integer.parseInt, so a missing or non-numeric value throws out of onReceive. Both
 * fields hold the same provider as constructed there.
 */
public class AppStatusProvider$AppEventBroadcastReceiver extends BroadcastReceiver
{
    private AppStatusProvider mOwner;

final AppStatusProvider statusProvider;

    AppStatusProvider$AppEventBroadcastReceiver(AppStatusProvider provider, AppStatusProvider owner)
    {
       super();
       statusProvider = provider;
        mOwner = owner;
    }

    public void onReceive(Context context, Intent intent)
    {
        // LocalBroadcastManager calls onReceive on the main thread.
        String action = intent.getAction();
        statusProvider.log((new StringBuilder("onReceive() : ")).append(action).toString());
        if ("com.mediatek.sss.ACTION_APP_SWITCH".equals(action))
            mOwner.updateActivityStatus(intent.getStringExtra("beforeApp"), intent.getStringExtra("beforeActivity"), intent.getStringExtra("afterApp"), intent.getStringExtra("afterActivity"));
        else
        if ("com.mediatek.sss.ACTION_APP_VIEW_CHANGED".equals(action))
        {
            String checkShow = intent.getStringExtra("isShown");
            String checkList = intent.getStringExtra("containList");
            String checkWeb = intent.getStringExtra("containWeb");
            String checkScroll = intent.getStringExtra("containScroll");
            String checkSurface = intent.getStringExtra("containSurface");
            int uId = Integer.parseInt(intent.getStringExtra("UID"));
            String checkWindow = intent.getStringExtra("token");
            boolean isValid = false;
            boolean isShow;
            // "isShown" must be present. Any value other than exactly "True" means hidden.
            if (checkShow.equals("True"))
                isShow = true;
            else
                isShow = false;
            // The flags are independent, so an intent with several "True" flags causes one
            // updateViewStatus call per view type.
            if ("True".equals(checkList))
            {
                mOwner.updateViewStatus(isShow, 0, checkWindow, uId);
                isValid = true;
            }
            if ("True".equals(checkWeb))
            {
                mOwner.updateViewStatus(isShow, 1, checkWindow, uId);
                isValid = true;
            }
            if ("True".equals(checkScroll))
            {
                mOwner.updateViewStatus(isShow, 3, checkWindow, uId);
                isValid = true;
            }
            if ("True".equals(checkSurface))
            {
                mOwner.updateViewStatus(isShow, 2, checkWindow, uId);
                isValid = true;
            }
            if (!isValid)
                statusProvider.log("onReceive() : ACTION_APP_VIEW_CHANGED, other View");
        } else
        if ("com.mediatek.sss.ACTION_GET_CONTENT".equals(action))
        {
            mOwner.notifyAppActionEvnet(1);
        } else
        {
            if ("com.mediatek.sss.ACTION_APP_SHARE_FILE".equals(action))
            {
                mOwner.notifyAppActionEvnet(2);
                return;
            }
            if ("com.mediatek.sss.ACTION_INPUT_CHANGED".equals(action))
            {
                String inputAction = intent.getStringExtra("action");
                // Only exactly "Start" or "Finish" changes IME state; other values are ignored.
                if (inputAction.equals("Start"))
                    mOwner.updateInputStatus(true);
                else
                if (inputAction.equals("Finish"))
                    mOwner.updateInputStatus(false);
            } else
            if ("com.mediatek.sss.ACTION_APP_LOAD".equals(action))
            {
                String checkType = intent.getStringExtra("type");
                String checkMethod = intent.getStringExtra("method");
                String checkToken = intent.getStringExtra("token");
                int uId = Integer.parseInt(intent.getStringExtra("UID"));
                statusProvider.log((new StringBuilder("onReceive() : ACTION_APP_LOAD, type : ")).append(checkType).append(", method : ").append(checkMethod).append(", UID : ").append(uId).toString());
                // Loading type codes: 1 web, 2 list, 3 recycler. Unrecognised types and methods
                // are ignored, except that any other web method is reported as "Start".
                if (checkType.equals("webView"))
                {
                    if (checkMethod.equals("loadUrl") || checkMethod.equals("postUrl") || checkMethod.equals("loadData") || checkMethod.equals("loadDataWithBaseURL"))
                    {
                        mOwner.updateLoadingStatus(1, "Prepare", checkToken, uId);
                    } else
                    if (checkMethod.equals("onPageFinished") || checkMethod.equals("onProgressChanged_Finish"))
                    {
                        mOwner.updateLoadingStatus(1, "Finish", checkToken, uId);
                    } else
                    if (checkMethod.equals("onLoadResource"))
                    {
                        // Each resource load reports "Start", closes any open window with "Finish"
                        // for that window's token and uid, and then opens a new 400 ms window.
                        mOwner.updateLoadingStatus(1, "Start", checkToken, uId);
                        if (statusProvider.mDuringTimerEvent)
                        {
                            statusProvider.log((new StringBuilder("onReceive() : ACTION_APP_LOAD, mStrParam1 : ")).append(statusProvider.mStrParam1).append(", mIntParam1 : ").append(statusProvider.mIntParam1).toString());
                            statusProvider.mTimerEvent = 0;
                            statusProvider.updateLoadingStatus(1, "Finish", statusProvider.mStrParam1, statusProvider.mIntParam1);
                            statusProvider.mDuringTimerEvent = false;
                        }
                        statusProvider.mTimerEvent = 1;
                        statusProvider.mStrParam1 = checkToken;
                        statusProvider.mIntParam1 = uId;
                        statusProvider.mDuringTimerEvent = true;
                        statusProvider.mTimerHandler.postDelayed(statusProvider.mRunnable, 400L);
                    } else
                    if (checkMethod.equals("performClick"))
                    {
                        // Same as onLoadResource, except the open window is flushed before "Start"
                        // and the new window lasts 5000 ms.
                        if (statusProvider.mDuringTimerEvent)
                        {
                            statusProvider.log((new StringBuilder("onReceive() : ACTION_APP_LOAD, mStrParam1 : ")).append(statusProvider.mStrParam1).append(", mIntParam1 : ").append(statusProvider.mIntParam1).toString());
                            statusProvider.mTimerEvent = 0;
                            statusProvider.updateLoadingStatus(1, "Finish", statusProvider.mStrParam1, statusProvider.mIntParam1);
                            statusProvider.mDuringTimerEvent = false;
                        }
                        mOwner.updateLoadingStatus(1, "Start", checkToken, uId);
                        statusProvider.mTimerEvent = 1;
                        statusProvider.mStrParam1 = checkToken;
                        statusProvider.mIntParam1 = uId;
                        statusProvider.mDuringTimerEvent = true;
                        statusProvider.mTimerHandler.postDelayed(statusProvider.mRunnable, 5000L);
                    } else
                    {
                         mOwner.updateLoadingStatus(1, "Start", checkToken, uId);
                    }
                } else if (checkType.equals("listView")) {
                     if (checkMethod.equals("invokeOnItemScrollListener_Bottom")) {
                       mOwner.updateLoadingStatus(2, "Start", checkToken, uId);
                    } else if ((checkMethod.equals("invokeOnItemScrollListener_ReloadDone"))
                              || (checkMethod.equals("onWindowVisibilityChanged_ReloadDone"))) {
                      mOwner.updateLoadingStatus(2, "Finish", checkToken, uId);
                    } else if (checkMethod.equals("obtainView_Start")) {
                       mOwner.updateLoadingStatus(2, "Prepare", checkToken, uId);
                    } else if (checkMethod.equals("obtainView_Finish")) {
                       mOwner.updateLoadingStatus(2, "Inited", checkToken, uId);
                    }
                  } else if (checkType.equals("RecyclerView")) {
                     if (checkMethod.equals("bindViewHolder_Start")) {
                       mOwner.updateLoadingStatus(3, "Start", checkToken, uId);
                    } else if (checkMethod.equals("bindViewHolder_Finish")) {
                        mOwner.updateLoadingStatus(3, "Finish", checkToken, uId);
                      }
                    }
            } else
            if ("com.mediatek.sss.ACTION_APP_DOWNLOAD".equals(action))
            {
                String checkType = intent.getStringExtra("type");
                String checkMethod = intent.getStringExtra("method");
                // Parsed as int, then widened to long for the listener.
                int id = Integer.parseInt(intent.getStringExtra("ID"));
                statusProvider.log((new StringBuilder("onReceive() : ACTION_APP_DOWNLOAD, type : ")).append(checkType).append(", method : ").append(checkMethod).append(", ID : ").append(id).toString());
                if (checkType.equals("webView"))
                {
                    if (checkMethod.equals("onDownloadStart"))
                        mOwner.updateDownloadingStatus(1, "Start", id);
                } else
                if (checkType.equals("DownloadManager"))
                {
                    if (checkMethod.equals("Start"))
                        mOwner.updateDownloadingStatus(2, "Start", id);
                } else
                if (checkType.equals("DownloadInfo"))
                {
                    // Any method beginning with "Finish" counts as finished.
                    if (checkMethod.startsWith("Finish"))
                        mOwner.updateDownloadingStatus(2, "Finish", id);
                }
            } else
            if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action) || "android.intent.action.DOWNLOAD_COMPLETED".equals(action))
                mOwner.updateDownloadingStatus(2, "Finish", -1L);
        }
    }
}
