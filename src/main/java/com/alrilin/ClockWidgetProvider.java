package com.alrilin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * The alarm-list widget: its list is fed by Widget_Service. The static members draw the text
 * bitmaps that the list rows and the notification rows show.
 */
public final class ClockWidgetProvider extends AppWidgetProvider {
    public static final WidgetHelper helper = new WidgetHelper();
    /**
     * Shared by every caller of renderTextBitmap. It holds one bitmap per key, and that bitmap is
     * reused across calls.
     */
    private static ArrayList<AfterminWidgetProvider.ClockCanvas> canvasCache;
    private static boolean needsRefresh;
    /**
     * Volatile, so a change is seen by every thread without a lock.
     */
    private static volatile boolean updating;
    /**
     * getRowAlarmIds hands out this same list object, so its readers see Widget_Service's fills in
     * place.
     */
    private static final ArrayList<Integer> rowAlarmIds = new ArrayList<>();

    /** The members the list's service and the other widget reach through ClockWidgetProvider.helper. */
    public static final class WidgetHelper {
        /**
         * Both flags are immutable, so the holder of the PendingIntent can't add extras to it.
         */
        public int broadcastFlag() {
            return getPendingIntentFlags();
        }

        public int activityFlag() {
            return getPendingIntentFlags();
        }

        /** True while a row update holds the list. */
        public boolean isUpdating() {
            return updating;
        }

        public void setUpdating(boolean busy) {
            updating = busy;
        }

        /** The alarm ids of the list's rows, filled by Widget_Service. */
        public ArrayList<Integer> getRowAlarmIds() {
            return rowAlarmIds;
        }

        public int getLayoutType() {
            return alrilin.settings().displayMode();
        }

        public Bitmap renderTextBitmap(Context context, String text, float size, int colorHigh, int colorLow,
                                       int key, int kind, int mode) {
            return ClockWidgetProvider.renderTextBitmap(context, text, size, colorHigh, colorLow, key, kind, mode);
        }

        public void setNeedsRefresh(boolean refresh) {
            needsRefresh = refresh;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        alrilin.ensureSettings(context);
        if (!alrilin.widgetIdsLoaded()) {
            alrilin.loadWidgetIds(context);
        }
        for (int appWidgetId : appWidgetIds) {
            Intent adapter = new Intent(context, Widget_Service.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data tells the widgets' adapter intents apart.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clockwidget_layout);
            views.setRemoteAdapter(R.id.alarmlist, adapter);
            // Each row fills in its position (EXTRA_ID), so the template must stay mutable.
            views.setPendingIntentTemplate(R.id.alarmlist, PendingIntent.getActivity(context, 0,
                    new Intent(context, alrilin.class), getPendingIntentMutableFlags()));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // This runs after the views are set, so each list asks Widget_Service for its rows again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.alarmlist);
    }

    public static int getPendingIntentFlags() {
        // From Android 12 on, every PendingIntent must be marked mutable or immutable.
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per match and replaces its extras.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static int getPendingIntentMutableFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
    }

    public static int getDrawableId(Context context, String name) {
        // The result is 0 when the package has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getBorderDrawableId(Context context) {
        return getDrawableId(context, "border");
    }

    public static ArrayList<AfterminWidgetProvider.ClockCanvas> getCanvasCache() {
        return canvasCache;
    }

    /** A new cache holds no stale bitmap, so no refresh is pending any more. */
    public static void setCanvasCache(ArrayList<AfterminWidgetProvider.ClockCanvas> cache) {
        canvasCache = cache;
        needsRefresh = false;
    }

    public static boolean getNeedsRefresh() {
        return needsRefresh;
    }

    /**
     * Draws the text in colorHigh with a colorLow shadow into the bitmap cached for the key, and
     * returns that bitmap. Size is in dp, and 0 hides the text. Names (kind 3) wrap at half the
     * screen width, other texts stay on one line; every layout family (mode) draws alike.
     */
    public static synchronized Bitmap renderTextBitmap(Context context, String text, float size, int colorHigh,
                                                       int colorLow, int key, int kind, int mode) {
        // A pending refresh drops every cached bitmap, so all keys are drawn fresh.
        if (canvasCache == null || needsRefresh) {
            setCanvasCache(new ArrayList<>());
        }
        // Size 0 draws nothing but still returns a bitmap. 1 dp of empty text gives a width of 4
        // px.
        if (size == 0f) {
            size = 1f;
            text = "";
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(alrilin.typefaceLoaded ? alrilin.settings.typeface
                : alrilin.fallbackTypefaceLoaded ? alrilin.settings.fallbackTypeface : Typeface.DEFAULT);
        paint.setColor(colorHigh);
        paint.setShadowLayer(2f, 1f, 1f, colorLow);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics()));
        // The +4 leaves a 2 px margin on each side for the translate below, and keeps the width
        // above 0 for empty text. For example, text 100.3 px wide gives 101 + 4 = 105.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + 4;
        if (kind == 3) {
            // On a 1080 px wide screen a name is at most 540 px wide. Longer names wrap, and the
            // height grows with the lines.
            width = Math.min(width, context.getResources().getDisplayMetrics().widthPixels / 2);
        }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
        int height = layout.getHeight() + 4;
        AfterminWidgetProvider.ClockCanvas cached = null;
        // When more than one entry has the key, the last one is used.
        for (AfterminWidgetProvider.ClockCanvas canvas : canvasCache) {
            if (canvas.getKey() == key) {
                cached = canvas;
            }
        }
        // A size change replaces the bitmap and the old entry leaves the cache. remove(null)
        // changes nothing when there was no entry.
        if (cached == null || cached.getWidth() != width || cached.getHeight() != height) {
            canvasCache.remove(cached);
            cached = new AfterminWidgetProvider.ClockCanvas();
            cached.setKey(key);
            cached.setWidth(width);
            cached.setHeight(height);
            cached.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            cached.setCanvas(new Canvas(cached.getBitmap()));
            canvasCache.add(cached);
        }
        Canvas canvas = cached.getCanvas();
        // The reused bitmap is cleared first, otherwise the old text would show through the new.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        canvas.translate(2f, 2f);
        layout.draw(canvas);
        canvas.restore();
        // The same bitmap comes back for this key on the next call and is drawn over, so a caller
        // must use the picture before then.
        return cached.getBitmap();
    }

    /** Closes the notification shade; Android 12 and later refuse it. */
    public static void sendCloseSystemDialogs(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
