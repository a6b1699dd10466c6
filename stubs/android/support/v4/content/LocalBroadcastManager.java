// Stand-in for the support library's LocalBroadcastManager: broadcasts within the app's process,
// delivered on the main thread to each receiver whose IntentFilter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // When the application context differs from the cached one, this replaces the instance and
        // drops all its registrations; the support library's LocalBroadcastManager keeps its first
        // instance for the whole process.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        List<IntentFilter> filters = receivers.get(receiver);
        if (filters == null) {
            filters = new ArrayList<>();
            receivers.put(receiver, filters);
        }
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Queues the intent for each matching receiver; true when one matched. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
            for (IntentFilter filter : entry.getValue()) {
                if (filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    final BroadcastReceiver receiver = entry.getKey();
                    matched = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean registered;
                            synchronized (LocalBroadcastManager.this) {
                                registered = receivers.containsKey(receiver);
                            }
                            if (registered) {
                                receiver.onReceive(context, intent);
                            }
                        }
                    });
                    // A receiver gets one delivery per broadcast even when several of its filters
                    // match; the support library delivers once for each matching registration.
                    break;
                }
            }
        }
        return matched;
    }
}
