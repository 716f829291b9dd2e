package com.mediatek.smartratswitch.host;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system's "netstats" service: per-uid mobile receive and transmit byte counters
 * that a run feeds, served through NetworkStatsManager.queryDetailsForUid as one bucket a uid.
 */
public class NetworkStatsStandIn extends INetworkStatsService.Default {
    private final Map<Integer, long[]> mCounters = new ConcurrentHashMap<>();

    /** The uid's counters grow by the given bytes, as while it downloads and uploads. */
    public void add(int uid, long rxBytes, long txBytes) {
        mCounters.merge(uid, new long[] {rxBytes, txBytes},
                (old, more) -> new long[] {old[0] + more[0], old[1] + more[1]});
    }

    /** The uid's counters read 0 again, as after its statistics were removed. */
    public void clear(int uid) {
        mCounters.remove(uid);
    }

    @Override
    public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
        return new INetworkStatsSession.Default() {
            @Override
            public NetworkStatsHistory getHistoryIntervalForUid(NetworkTemplate template, int uid,
                    int set, int tag, int fields, long start, long end) {
                long[] bytes = mCounters.getOrDefault(uid, new long[2]);
                return new NetworkStatsHistory.Builder(end - start, 1)
                        .addEntry(new NetworkStatsHistory.Entry(start, 0, bytes[0], 0, bytes[1], 0, 0))
                        .build();
            }
        };
    }
}
