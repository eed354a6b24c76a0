package com.alrilin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the tests: a fresh store and alarms relative to the current time. */
final class Fixture {
    private Fixture() {
    }

    /** Empties the store and the flags that the app keeps in static members between tests. */
    static Context reset() {
        Context context = RuntimeEnvironment.getApplication();
        alrilin.loadSettings(context);
        alrilin.resetSettings();
        alrilin.loadWidgetIds(context);
        alrilin.setTypefaceLoaded(false);
        alrilin.setFallbackTypefaceLoaded(false);
        ClockWidgetProvider.helper.setUpdating(false);
        // -1 means no alarm is pending. A launch from AlarmReceiver sets it.
        OnLock_Service.OverlayController.setPendingAlarmIndex(-1);
        return context;
    }

    /** An alarm at the time of day that is minutes from now, with its text URL-encoded. */
    static alrilin.AlarmData alarm(int id, boolean enabled, int minutes, String text) throws Exception {
        Calendar time = Calendar.getInstance();
        // The product is taken as a long, and negative minutes give a time in the past.
        time.setTimeInMillis(System.currentTimeMillis() + minutes * 60000L);
        // Only hour and minute are kept, so the alarm falls up to 59 s before now plus minutes.
        // For example, at 10:15:40 with minutes 10 it falls at 10:25. URLEncoder turns spaces into
        // "+".
        return new alrilin.AlarmData(id, enabled ? 1 : 0, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                URLEncoder.encode(text, "UTF-8"));
    }

    /** Waits out a minute's last ten seconds, so that texts of whole minutes hold for a few seconds. */
    static void clearOfMinuteEdge() throws InterruptedException {
        long intoMinute = System.currentTimeMillis() % 60000;
        // For example, 55000 ms into a minute sleeps 6000 ms, which ends 1 s into the next minute.
        if (intoMinute >= 50000) {
            Thread.sleep(61000 - intoMinute);
        }
    }

    /** Saves the alarms as the app's settings and loads them back. */
    static void save(Context context, alrilin.AlarmData... alarms) {
        alrilin.settings.getAlarms().clear();
        for (alrilin.AlarmData alarm : alarms) {
            alrilin.settings.getAlarms().add(alarm);
        }
        alrilin.settings.saveSettings(context);
        // Loading back makes the alarms come from the store, the way the app reads them.
        alrilin.loadSettings(context);
    }

    /** The alarm text that the launcher activity shows when opened with this intent. */
    static String shownText(Intent intent) {
        alrilin activity = Robolectric.buildActivity(alrilin.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.alarmtext)).getText().toString();
    }

    /** True when the image view shows a bitmap with at least one drawn pixel. */
    static boolean drawn(View view) {
        ImageView image = (ImageView) view;
        // A missing drawable, or one that isn't a bitmap, counts as not drawn.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
