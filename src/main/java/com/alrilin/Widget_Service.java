/*
 * Supplies the rows of a home-screen collection widget, each row showing an alarm's name and its
 * value text drawn as bitmaps. refreshViews rebuilds the shared state: it reads the widget id from
 * the intent, picks the alarm ids to show into ClockWidgetProvider.helper.getRowAlarmIds(), and
 * fills ingredientList from them. The factory then answers getCount and getViewAt from that list.
 * onGetViewFactory runs one refresh before handing out the factory, and each onDataSetChanged runs
 * another. Both refreshViews and getViewAt take the helper's updating flag before drawing and give
 * it back in a finally block, so their drawing normally waits for other holders of that flag.
 */
package com.alrilin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class Widget_Service extends RemoteViewsService {
    /**
     * Replaced on every refresh and on every getViewAt call; getViewAt returns the object it has
     * just built.
     */
    private RemoteViews remoteViews;
    /**
     * Read from the appWidgetId extra when the intent has extras; otherwise it keeps its last
     * value, which starts at 0.
     */
    private int widgetId;
    /**
     * A value of -1 means no alarm is selected, so rows start at the first alarm; it is reloaded
     * from the settings only when the intent has extras.
     */
    private int selectedEventId = -1;
    /**
     * Cleared and refilled in place, never replaced, so the factory's getCount and getViewAt
     * always read this same list.
     */
    private final ArrayList<IngredientItem> ingredientList = new ArrayList<>();
    /**
     * Start of the current ten-second wait for the updating flag; refreshViews and getViewAt each
     * set it to the current time before waiting.
     */
    private long lastRefreshTime;

    /**
     * One widget row: an alarm name and its value text, both starting as empty strings and never
     * null, because the setters reject null.
     */
    public static final class IngredientItem {
        private String name = "";
        private String quantity = "";

        /**
         * Returns the same string as getName.
         */
        public final String getDisplayName() {
            return this.name;
        }

        public final String getName() {
            return this.name;
        }

        /**
         * Returns the same string as getQuantity; the row drawing code reads this one.
         */
        public final String getAmount() {
            return this.quantity;
        }

        public final String getQuantity() {
            return this.quantity;
        }

        public final void setName(String name) {
            Intrinsics.checkNotNullParameter(name, "<set-?>");
            this.name = name;
        }

        public final void setQuantity(String quantity) {
            Intrinsics.checkNotNullParameter(quantity, "<set-?>");
            this.quantity = quantity;
        }
    }

    /**
     * Rebuilds the row data and must run before the factory is asked for counts or rows. Any
     * exception from the settings or drawing calls is dropped, which leaves whatever rows were
     * added before it.
     */
    @SuppressLint("ResourceType")
    private final void refreshViews(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Intrinsics.checkNotNull(extras);
            // A missing appWidgetId extra gives 0.
            this.widgetId = extras.getInt("appWidgetId", 0);
            this.selectedEventId = alrilin.settings.getSelectedEventId(this.widgetId);
        }
        this.lastRefreshTime = System.currentTimeMillis();
        // Wait up to ten seconds for a running update before taking the busy flag
        ClockWidgetProvider.WidgetHelper widgetHelper;
        // If the flag is still held after ten seconds the loop exits without taking it and
        // continues anyway; the loop spins without sleeping. Test and set are one step.
        boolean tookFlag = false;
        do {
            widgetHelper = ClockWidgetProvider.helper;
            synchronized (widgetHelper) {
                if (!widgetHelper.isUpdating()) {
                    widgetHelper.setUpdating(true);
                    tookFlag = true;
                    break;
                }
            }
        } while (System.currentTimeMillis() - this.lastRefreshTime <= 10000L);
        // Queues removal of all children of the layout on the old views object before it is
        // replaced.
        if (this.remoteViews != null) {
            this.remoteViews.removeAllViews(R.layout.ingredients_adapter_layout);
        }
        this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.ingredients_adapter_layout);
        try {
            // The row id list lives on the shared helper, so this discards the rows chosen by any
            // earlier refresh.
            ClockWidgetProvider.helper.getRowAlarmIds().clear();
            Iterator<alrilin.AlarmData> it = alrilin.settings.getAlarms().iterator();
            boolean matched = false;
            int count = 0;
            // Starting at the selected alarm (or the first one), collect at most 13 ids
            while (it.hasNext()) {
                alrilin.AlarmData next = it.next();
                int selected = this.selectedEventId;
                // Once the selected id is seen, matched stays true, so every later alarm is also
                // taken. With selected id 7 and alarm ids 3, 7 and 9, the rows are 7 and 9; if no
                // alarm has the selected id, no rows are collected.
                if (selected < 0 || selected == next.getId()) {
                    matched = true;
                }
                if (matched) {
                    ClockWidgetProvider.helper.getRowAlarmIds().add(next.getId());
                    count++;
                    if (count > 12) {
                        break;
                    }
                }
            }
            // Items are rebuilt only from the id list just collected, in the same order.
            this.ingredientList.clear();
            Iterator<Integer> idIterator = ClockWidgetProvider.helper.getRowAlarmIds().iterator();
            while (idIterator.hasNext()) {
                int alarmId = idIterator.next();
                IngredientItem ingredientItem = new IngredientItem();
                String name = alrilin.settings.getName(alarmId);
                // A null name or value text throws here, ending the refresh inside the try with
                // only the earlier items in the list.
                Intrinsics.checkNotNull(name);
                ingredientItem.setName(name);
                // The value text depends on the helper's current layout type.
                String quantity = alrilin.settings.getValueText(alarmId, ClockWidgetProvider.helper.getLayoutType());
                Intrinsics.checkNotNull(quantity);
                ingredientItem.setQuantity(quantity);
                this.ingredientList.add(ingredientItem);
            }
            int size = this.ingredientList.size();
            for (int index = 0; index < size; index++) {
                IngredientItem ingredientItem = this.ingredientList.get(index);
                // The style holds two colors as ARGB quadruples: [4..7] and [0..3]
                int colorHigh = Color.argb(alrilin.settings.getStyle().getColors()[4], alrilin.settings.getStyle().getColors()[5], alrilin.settings.getStyle().getColors()[6], alrilin.settings.getStyle().getColors()[7]);
                int colorLow = Color.argb(alrilin.settings.getStyle().getColors()[0], alrilin.settings.getStyle().getColors()[1], alrilin.settings.getStyle().getColors()[2], alrilin.settings.getStyle().getColors()[3]);
                // The seventh argument is widgetId * 100 + index * 10, plus 1 for the name bitmap
                // only; with widget id 5 and index 2 that gives 521 here and 520 for the quantity.
                this.remoteViews.setImageViewBitmap(R.id.tv_ingredient_name, ClockWidgetProvider.helper.renderTextBitmap(context, ingredientItem.getName(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (this.widgetId * 100) + 1 + (index * 10), 3, 102));
                this.remoteViews.setImageViewBitmap(R.id.tv_ingredient_quantity, ClockWidgetProvider.helper.renderTextBitmap(context, ingredientItem.getAmount(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (this.widgetId * 100) + (index * 10), 0, 102));
                Intent fillInIntent = new Intent();
                // The fill-in intent tags this row's click with its list index as EXTRA_ID.
                fillInIntent.putExtra("EXTRA_ID", index);
                this.remoteViews.setOnClickFillInIntent(R.id.layout_listview, fillInIntent);
            }
        } catch (Exception e) {
        } finally {
            // The busy flag is released whatever happened above, but only when this call took it.
            if (tookFlag) {
                ClockWidgetProvider.helper.setUpdating(false);
            }
        }
    }

    /**
     * Static route from the inner factory to the private refresh.
     */
    public static final void refreshFromService(Widget_Service service, Context context, Intent intent) {
        service.refreshViews(context, intent);
    }

    /**
     * Returns the live list, not a copy, so callers see later refreshes.
     */
    public static final ArrayList<IngredientItem> ingredientsOf(Widget_Service service) {
        return service.ingredientList;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    public final long getLastRefreshTime() {
        return this.lastRefreshTime;
    }

    public final RemoteViews getRemoteViews() {
        return this.remoteViews;
    }

    /**
     * getViewAt sets this to start its own ten-second wait.
     */
    public final void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public final void setRemoteViews(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    /**
     * Serves the rows the platform asks for. It keeps the context and intent it was created with
     * and reuses them on every data-set change.
     */
    public final class IngredientsFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Context context;
        private final Intent intent;

        public IngredientsFactory(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(Widget_Service.this, "this$0");
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            this.context = context;
            this.intent = intent;
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public void onDataSetChanged() {
            // Each change reruns the full refresh with the creation intent, so the widget id and
            // selected alarm are read again from the same extras.
            Widget_Service.refreshFromService(Widget_Service.this, this.context, this.intent);
        }

        /**
         * Every row uses the same layout, so one view type is enough.
         */
        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Row ids are the list positions, which hasStableIds reports as stable.
         */
        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returning null lets the platform show its default loading view.
         */
        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public boolean hasStableIds() {
            return true;
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public void onCreate() {
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public void onDestroy() {
        }

        /**
         * Returns zero when the refresh collected no rows or failed before adding any.
         */
        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public int getCount() {
            return Widget_Service.ingredientsOf(Widget_Service.this).size();
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public RemoteViews getViewAt(int i) {
            Widget_Service.this.setLastRefreshTime(System.currentTimeMillis());
            // Wait up to ten seconds for a running update before taking the busy flag
            ClockWidgetProvider.WidgetHelper widgetHelper;
            // Set only when this call takes the updating flag, so the finally block never releases
            // a flag held by someone else.
            boolean tookFlag = false;
            do {
                widgetHelper = ClockWidgetProvider.helper;
                synchronized (widgetHelper) {
                    if (!widgetHelper.isUpdating()) {
                        widgetHelper.setUpdating(true);
                        tookFlag = true;
                        break;
                    }
                }
            } while (System.currentTimeMillis() - Widget_Service.this.getLastRefreshTime() <= 10000L);
            // Each row gets a fresh views object, so no row carries another row's actions or content.
            Widget_Service.this.setRemoteViews(new RemoteViews(this.context.getPackageName(), R.layout.ingredients_adapter_layout));
            try {
                // An index past the end of the list throws IndexOutOfBoundsException, which the
                // catch below drops.
                IngredientItem ingredientItem = Widget_Service.ingredientsOf(Widget_Service.this).get(i);
                // The style holds two colors as ARGB quadruples: [4..7] and [0..3]
                int colorHigh = Color.argb(alrilin.settings.getStyle().getColors()[4], alrilin.settings.getStyle().getColors()[5], alrilin.settings.getStyle().getColors()[6], alrilin.settings.getStyle().getColors()[7]);
                int colorLow = Color.argb(alrilin.settings.getStyle().getColors()[0], alrilin.settings.getStyle().getColors()[1], alrilin.settings.getStyle().getColors()[2], alrilin.settings.getStyle().getColors()[3]);
                RemoteViews remoteViews = Widget_Service.this.getRemoteViews();
                // Uses the same number formula as refreshViews with position i: with widget id 2
                // and i equal to 0, the name gets 201 and the quantity gets 200.
                remoteViews.setImageViewBitmap(R.id.tv_ingredient_name, ClockWidgetProvider.helper.renderTextBitmap(this.context, ingredientItem.getName(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (Widget_Service.this.getWidgetId() * 100) + 1 + (i * 10), 3, 102));
                remoteViews.setImageViewBitmap(R.id.tv_ingredient_quantity, ClockWidgetProvider.helper.renderTextBitmap(this.context, ingredientItem.getAmount(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (Widget_Service.this.getWidgetId() * 100) + (i * 10), 0, 102));
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("EXTRA_ID", i);
                // A tap on this row carries its position i as EXTRA_ID.
                remoteViews.setOnClickFillInIntent(R.id.layout_listview, fillInIntent);
            } catch (Exception e) {
            } finally {
                if (tookFlag) {
                    ClockWidgetProvider.helper.setUpdating(false);
                }
            }
            // The views object was made for this row; it is left empty when the row failed.
            return Widget_Service.this.getRemoteViews();
        }
    }

    /**
     * Runs one refresh synchronously, using the service itself as context, so the first getCount
     * already sees the rows. The factory is then given the application context for later refreshes
     * and drawing.
     */
    @Override // android.widget.RemoteViewsService
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNull(intent);
        refreshViews(this, intent);
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "this.applicationContext");
        return new IngredientsFactory(applicationContext, intent);
    }
}
