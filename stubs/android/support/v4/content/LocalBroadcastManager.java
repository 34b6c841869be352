// Small working replacement for the Android support library class of this name (not served by any registry):
// only the members the app calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** In-process broadcasts, delivered on the main thread to the receivers whose IntentFilter matches. */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object[]> receivers = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One per process: a new application context (a new process) gets a new manager. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(new Object[] { receiver, filter });
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.removeIf(entry -> entry[0] == receiver);
        }
    }

    /** Posts delivery to the main thread; true when some receiver matches now. */
    public boolean sendBroadcast(final Intent intent) {
        boolean matched = !matching(intent).isEmpty();
        handler.post(() -> {
            // Matches again at delivery, so a receiver registered after the send still gets it,
            // unlike the support library, which delivers only to those matched when sent.
            for (Object[] entry : matching(intent)) {
                boolean registered;
                synchronized (receivers) {
                    registered = receivers.contains(entry);
                }
                if (registered) {
                    ((BroadcastReceiver) entry[0]).onReceive(appContext, intent);
                }
            }
        });
        return matched;
    }

    private List<Object[]> matching(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<Object[]> found = new ArrayList<>();
        synchronized (receivers) {
            for (Object[] entry : receivers) {
                if (((IntentFilter) entry[1]).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    found.add(entry);
                }
            }
        }
        return found;
    }
}
