/*
 * Stand-in for GcmListenerService of play-services-gcm, which is not served here. There is no
 * push server: a message reaches the service only as a start Intent (startService) whose extras
 * are the message data.
 *
 * Each start Intent is handed, one after another on a worker thread, to
 * onMessageReceived(from, data): from is the extra "from" and data the other extras. After each
 * message the service calls stopSelf(startId), so it stops once the last start has been handled.
 * A RuntimeException thrown by onMessageReceived is logged and the next message goes on.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    private ExecutorService executor;
    private Handler mainHandler;

    /** Called on a worker thread for each message. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        final String from = data.getString("from");
        data.remove("from");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } catch (RuntimeException e) {
                    Log.e(TAG, "onMessageReceived failed", e);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
