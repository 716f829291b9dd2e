/*
 * Builds a map from installed package names to store category labels by fetching each app's public
 * store page. The constructor loosens StrictMode on its own thread and posts the scan to a Handler
 * on that thread's looper after one second. Each run checks a system property and fetches pages
 * for packages whose names contain neither com.mediatek nor com.android. It extracts the category
 * text between two fixed markers, stores it, and then reschedules itself fifteen seconds later.
 */
package com.mediatek.smartratswitch.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.Rlog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AppCategoryFetcher {

    private Context mContext;
    private final Handler mHandler;
    InformationUtil mUtil;
    PackageManager mPkgMgr;
    Map mAppCategory;

    public AppCategoryFetcher(Context context) {

        // permitAll lets the network fetches in the runnable run on this same thread, since the
        // Handler below is bound to it.
        StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder();
        builder.permitAll();
        StrictMode.setThreadPolicy(builder.build());
        // Context of the Application
        mContext = context;
        // package manager to fetch all installed apps
        mPkgMgr = mContext.getPackageManager();
        mHandler = new Handler();
        // The run is posted before mUtil and mAppCategory are assigned; it still sees them because
        // it fires a second later on this looper, after the constructor has finished.
        mHandler.postDelayed(mRunnable, 1000);
        mUtil = InformationUtil.getInstance(mContext);

        mAppCategory = new HashMap();
    }

    final Runnable mRunnable = new Runnable() {
        private boolean checkPackageNameCorrect(String str_tmp) {
            // Requires at least two dot-separated segments, each starting with a letter:
            // "com.example" passes, while "example" and "1app.x" fail, so such packages are never
            // looked up.
            Pattern pattern = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*)+([.][a-zA-Z][a-zA-Z0-9_]*)+$");
            Matcher m = pattern.matcher(str_tmp);
            return m.matches();
        }
        @Override
        public void run() {
            int uid;
            String package_name;
            int runFlag = mUtil.getSystemPropertiesInt("persist.vendor.acf.mode", -1);
            // A negative mode, including the -1 default when the property is unset or property
            // reads are gated off, ends the run without rescheduling, so scanning stops until
            // something posts the runnable again.
            if (runFlag < 0) {
                return;
            }
            String apps_category = "";
            // get list of all the apps installed

            List<ApplicationInfo> ai_all = mPkgMgr.getInstalledApplications(0);
            for (ApplicationInfo ai : ai_all) {
                uid = ai.uid;
                package_name = ai.packageName;
                boolean right = checkPackageNameCorrect(package_name);
                if (!right) {
                    log("package_name error: " + package_name);
                    continue;
                }
                String appURL = "https://play.google.com/store/apps/details?id=" + package_name;
                int occur_a = package_name.indexOf("com.mediatek");
                int occur_b = package_name.indexOf("com.android");
                // indexOf matches these names anywhere in the package name, not only as a prefix.
                if (occur_a < 0 && occur_b < 0) {

                    log("URL : " + appURL);
                    String tempResult = "";
                    try {
                        log("start get Client");
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet(appURL);
                        HttpResponse httpResponse = httpClient.execute(httpget);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        tempResult = EntityUtils.toString(httpEntity);
                    } catch (IOException e) {
                        log(e.toString());
                        // A failed fetch queues a retry and leaves the result empty, so the
                        // category parsing below is skipped for this package.
                        mHandler.postDelayed(mRunnable, 15000);
                        tempResult = "";
                    }

                    if (tempResult != "") {
                        int index_b = tempResult.indexOf("<a itemprop=\"genre\" href=\"/store/apps/category/");
                        log("result.length() = " + tempResult.length() + ", index_b = " + index_b);
                        if (index_b > 0) {
                            // 47 is the length of the genre link marker, so the substring starts
                            // at the category text; e.g. a page holding category/TOOLS"
                            // class="hrTbp R8zArc"> yields "TOOLS".
                            tempResult = tempResult.substring(index_b + 47);
                            int index_e = tempResult.indexOf("\"  class=\"hrTbp R8zArc\">");
                            log("tempResult.length() = " + tempResult.length() + ", index_e = " + index_e);
                            if (index_e > 0) {
                                apps_category = tempResult.substring(0, index_e);
                                mAppCategory.put(package_name, apps_category);
                                log("Category : " + apps_category);
                            } else {
                                log("Category : none");
                            }
                        } else {
                            log("Category : none");
                        }
                    }
                } else {
                    log("skip check mtk or aosp app");
                }
            }
            // One next run, however many failed fetches above asked for a retry.
            mHandler.removeCallbacks(mRunnable);
            // Whether or not fetches failed, the whole installed-app list is fetched again about
            // every fifteen seconds plus the time the fetches take.
            mHandler.postDelayed(mRunnable, 15000);
        }
    };


    final void log(String string) {
        Rlog.e("AppCategoryFetcher", string);
    }
}
