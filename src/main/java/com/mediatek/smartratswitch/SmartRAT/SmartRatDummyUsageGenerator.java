/*
 * Produces synthetic per-UID traffic counts from a process-wide singleton. getCurrentStatus picks
 * a scripted status by mapping a step counter onto a mode-selected sequence of states and spans.
 * getUidRxBytes advances that counter and scales a throughput value from InformationUtil by the
 * time elapsed since construction. getUidTxBytes returns 0.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.content.Context;
import android.telephony.Rlog;

import com.mediatek.smartratswitch.common.InformationUtil;

import java.util.Date;

public class SmartRatDummyUsageGenerator {
    /**
     * Shared instance, created lazily under the class lock in getInstance.
     */
    private static SmartRatDummyUsageGenerator sInstance = null;
    private Context mContext;
    private InformationUtil mUtil;
    /**
     * Reference point for stayTime, set in the constructor.
     */
    private Date mLastQueryTime;

    /**
     * Paired arrays: mModuleSeqN[i] is the status reported while the step counter lies within the
     * i-th span of mModuleTimeN[i] steps.
     */
    private int[] mModuleSeq1 = { 0, 1, 0 };
    private int[] mModuleTime1 = { 50, 50, 50 };
    private int[] mModuleSeq2 = { 0, 1, 0 };
    private int[] mModuleTime2 = { 50, 50, 50 };
    private int[] mModuleSeq3 = { 0, 1, 0 };
    private int[] mModuleTime3 = { 50, 50, 50 };
    /**
     * Step counter, advanced by each getUidRxBytes call that gets a non-negative status.
     */
    private int mRunPtr;
    /**
     * Values 1 to 3 select a pair of arrays; any other value makes getCurrentStatus return -1.
     */
    private int mMode;

    private SmartRatDummyUsageGenerator(Context ctx) {
        mContext = ctx;
        log("SmartRatDummyUsageGenerator()");
        mUtil = InformationUtil.getInstance(mContext);
        mLastQueryTime = new Date(System.currentTimeMillis());
        mRunPtr = 0;
        mMode = 0;

    }

    public static SmartRatDummyUsageGenerator getInstance(Context ctx) {
        // The lock stops concurrent callers from creating two instances; later calls ignore ctx
        // and return the first instance.
        synchronized (SmartRatDummyUsageGenerator.class) {
            if (sInstance == null) {
                sInstance = new SmartRatDummyUsageGenerator(ctx);
                Rlog.e("SmartRatDummyUsageGenerator", "getInstance(context) new sInstance = " + sInstance);
            } else {
                Rlog.e("SmartRatDummyUsageGenerator", "getInstance(context) called multiple times sInstance = " + sInstance);
            }
            return sInstance;
        }

    }

    private int getCurrentStatus() {
        int ret = -1;
        int[] seq;
        int[] time;

        if (mMode == 1) {
            seq = mModuleSeq1;
            time = mModuleTime1;
        } else if (mMode == 2) {
            seq = mModuleSeq2;
            time = mModuleTime2;
        } else if (mMode == 3) {
            seq = mModuleSeq3;
            time = mModuleTime3;
        } else {
            return ret;
        }

        log("getCurrentStatus() mRunPtr : " + mRunPtr +
                ", seq : " + seq +
                ", time : " + time);
        // Subtract each span from a copy of the counter until it falls inside one; e.g. for
        // mRunPtr 75, 75 is not below 50, leaving 25 at index 1, which is below 50, so seq[1] = 1
        // is returned.
        int currPtr = mRunPtr;
        int index = 0;
        for (int t : time) {
            if (currPtr < t) {
                log("getCurrentStatus() ret : " + seq[index]);
                return seq[index];
            }
            currPtr -= t;
            index ++;
        }

        // Once the counter passes the sum of all spans (150 here), status 0 is reported.
        return 0;
    }

    public long getUidTxBytes(String iface, int uid) {
        return 0;
    }

    public long getUidRxBytes(String iface, int uid) {
        int idleTP = mUtil.getIdlethroughput();
        int LTETP = mUtil.getLTEthroughput(0);
        long now = System.currentTimeMillis();

        // Milliseconds elapsed since mLastQueryTime, narrowed to int.
        int stayTime = (int)(new Date(now).getTime() - mLastQueryTime.getTime());

        int status = getCurrentStatus();
        double ret;
        log("getUidRxBytes() status : " + status +
            ", stayTime : " + stayTime);
        // No active mode: report zero and leave the counter unmoved.
        if (status < 0) {
            log("getUidRxBytes() return 0");
            return 0;
        }
        mRunPtr ++;
        if (status == 1) {
            LTETP += 100;
            // Throughput times seconds; e.g. LTE throughput 900 and stayTime 2500 ms give 1000 ×
            // 2.5 = 2500.
            ret = ((double)(LTETP)) * ((double)(stayTime)/1000);
            log("getUidRxBytes() return : " + ret);
            return (long)ret;
        } else if (status == 0) {
            // Status 0, like any status other than 1, uses the idle throughput less 100.
            idleTP -= 100;
            ret = ((double)(idleTP)) * ((double)(stayTime)/1000);
            log("getUidRxBytes() return : " + ret);
            return (long)ret;
        } else {
            idleTP -= 100;
            ret = ((double)(idleTP)) * ((double)(stayTime)/1000);
            log("getUidRxBytes() return : " + ret);
            return (long)ret;
        }
    }

    /**
     * Log function for debugging.
     * @param strLog the String be logged
     */
    private void log(String strLog) {
        Rlog.e("SmartRatDummyUsageGenerator", strLog);
    }
}
