package com.alrilin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that redraws the countdown widget once a second; started with isend true it
 * draws the widget once more, so it shows that the countdown ended, and stops.
 */
public final class OnLock_ServiceCountdown extends Service {
    public static final Helper helper = new Helper();
    private static final String CHANNEL_ID = "countdown";
    private static final int NOTIFICATION_ID = 1;

    /** The tick of the running service. */
    public static final class Helper implements Runnable {
        /**
         * Null while no service instance is alive. onCreate sets it and onDestroy clears it.
         */
        private OnLock_ServiceCountdown service;
        private Handler handler;

        public boolean isRunning() {
            return service != null;
        }

        /** Ticks now and keeps ticking. */
        public void runTick() {
            // A queued tick is dropped first, so the handler only ever holds one.
            stopTicking();
            run();
        }

        public void stopTicking() {
            if (handler != null) {
                handler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            AfterminWidgetProvider.Updater.refreshWidgets(service, AppWidgetManager.getInstance(service));
            // The next tick comes 1 s after this one ends, so the ticks drift by the time each
            // redraw takes.
            handler.postDelayed(this, 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ticks run on the main thread, the same one onDestroy runs on, so no tick runs once
        // service is null.
        helper.handler = new Handler(Looper.getMainLooper());
        helper.service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started in the foreground must post its notification, even when told to stop.
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes only its name, so this is done on every
        // start.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.countdown_widget),
                NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.noti).setContentTitle(getString(R.string.countdown_widget)).build());
        // A restart after the process died comes with a null intent, and then the service keeps
        // ticking.
        if (intent != null && intent.getBooleanExtra("isend", false)) {
            AfterminWidgetProvider.Updater.refreshWidgets(this, AppWidgetManager.getInstance(this));
            helper.stopTicking();
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY: the system restarts the service after killing it, and the countdown ticks
        // again.
        helper.runTick();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs before service is cleared, so no queued tick runs with a null service.
        helper.stopTicking();
        helper.service = null;
    }
}
