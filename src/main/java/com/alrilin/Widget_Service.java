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

/**
 * Feeds the collection widget's rows, one name and amount per alarm id, rendered as bitmaps.
 */
public final class Widget_Service extends RemoteViewsService {
    private RemoteViews remoteViews;
    private int widgetId;
    /**
     * Minus one means no alarm is selected, so the list starts from the first alarm.
     */
    private int selectedEventId = -1;
    private final ArrayList<IngredientItem> ingredientList = new ArrayList<>();
    private long lastRefreshTime;

    /**
     * Holds one row's two strings; both start as empty strings, never null.
     */
    public static final class IngredientItem {
        private String name = "";
        private String quantity = "";

        /**
         * Returns the same field as getName.
         */
        public final String getDisplayName() {
            return this.name;
        }

        public final String getName() {
            return this.name;
        }

        /**
         * Returns the same field as getQuantity.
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

    @SuppressLint("ResourceType")
    private final void refreshViews(Context context, Intent intent) {
        // Without extras the previous widget id and selection are kept.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Intrinsics.checkNotNull(extras);
            // Zero is used as the widget id when the extra is absent.
            this.widgetId = extras.getInt("appWidgetId", 0);
            this.selectedEventId = alrilin.settings.getSelectedEventId(this.widgetId);
        }
        // This timestamp is the start of the ten second wait below.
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
        // The previous views are emptied before being replaced by a fresh instance.
        if (this.remoteViews != null) {
            RemoteViews remoteViews = this.remoteViews;
            Intrinsics.checkNotNull(remoteViews);
            remoteViews.removeAllViews(R.layout.ingredients_adapter_layout);
        }
        this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.ingredients_adapter_layout);
        try {
            // The shared id list is rebuilt from scratch on every refresh.
            ClockWidgetProvider.helper.getStaleWidgetIds().clear();
            Iterator<alrilin.AlarmData> it = alrilin.settings.getAlarms().iterator();
            boolean matched = false;
            int count = 0;
            // Starting at the selected alarm (or the first one), collect at most 13 ids
            while (it.hasNext()) {
                alrilin.AlarmData next = it.next();
                int selected = this.selectedEventId;
                // Once the selected id is matched, every later alarm is taken too, in list order.
                if (selected < 0 || selected == next.getId()) {
                    matched = true;
                }
                if (matched) {
                    ClockWidgetProvider.helper.getStaleWidgetIds().add(Integer.valueOf(next.getId()));
                    count++;
                    // The check runs after the increment, so the thirteenth id is added and then
                    // the loop stops.
                    if (count > 12) {
                        break;
                    }
                }
            }
            // Rows are rebuilt from the shared id list, not from the loop above directly.
            this.ingredientList.clear();
            Iterator<Integer> it2 = ClockWidgetProvider.helper.getStaleWidgetIds().iterator();
            Intrinsics.checkNotNullExpressionValue(it2, "ClockWidgetProvider.m_arrIds.iterator()");
            while (it2.hasNext()) {
                Object next2 = it2.next();
                Intrinsics.checkNotNullExpressionValue(next2, "it.next()");
                int intValue = ((Number) next2).intValue();
                IngredientItem ingredientItem = new IngredientItem();
                String name = alrilin.settings.getName(intValue);
                Intrinsics.checkNotNull(name);
                ingredientItem.setName(name);
                String quantity = alrilin.settings.getValueText(intValue, ClockWidgetProvider.helper.getLayoutType());
                Intrinsics.checkNotNull(quantity);
                ingredientItem.setQuantity(quantity);
                this.ingredientList.add(ingredientItem);
            }
            int size = this.ingredientList.size();
            // With no rows nothing is rendered, but the views object still exists.
            if (size > 0) {
                int index = 0;
                while (true) {
                    int nextIndex = index + 1;
                    ClockWidgetProvider.WidgetHelper widgetHelper2 = ClockWidgetProvider.helper;
                    IngredientItem ingredientItem2 = this.ingredientList.get(index);
                    Intrinsics.checkNotNullExpressionValue(ingredientItem2, "ingredients_list[i]");
                    IngredientItem ingredientItem3 = ingredientItem2;
                    // The style holds two colors as ARGB quadruples: [4..7] and [0..3]
                    int colorHigh = Color.argb(alrilin.settings.getStyle().getColors()[4], alrilin.settings.getStyle().getColors()[5], alrilin.settings.getStyle().getColors()[6], alrilin.settings.getStyle().getColors()[7]);
                    int colorLow = Color.argb(alrilin.settings.getStyle().getColors()[0], alrilin.settings.getStyle().getColors()[1], alrilin.settings.getStyle().getColors()[2], alrilin.settings.getStyle().getColors()[3]);
                    RemoteViews remoteViews2 = this.remoteViews;
                    Intrinsics.checkNotNull(remoteViews2);
                    // Bitmap key is widgetId*100 + index*10, plus one for the name; widget 2, row
                    // 3 gives 231 here and 230 for the amount.
                    remoteViews2.setImageViewBitmap(R.id.tv_ingredient_name, widgetHelper2.renderTextBitmap(context, ingredientItem3.getName(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (this.widgetId * 100) + 1 + (index * 10), 3, 102));
                    RemoteViews remoteViews3 = this.remoteViews;
                    Intrinsics.checkNotNull(remoteViews3);
                    remoteViews3.setImageViewBitmap(R.id.tv_ingredient_quantity, widgetHelper2.renderTextBitmap(context, ingredientItem3.getAmount(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (this.widgetId * 100) + (index * 10), 0, 102));
                    Intent intent2 = new Intent();
                    intent2.putExtra("EXTRA_ID", index);
                    RemoteViews remoteViews4 = this.remoteViews;
                    Intrinsics.checkNotNull(remoteViews4);
                    // The fill-in intent carries the row position as EXTRA_ID.
                    remoteViews4.setOnClickFillInIntent(R.id.layout_listview, intent2);
                    if (nextIndex >= size) {
                        break;
                    }
                    index = nextIndex;
                }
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
     * Static bridge so the inner factory can call the private refresh.
     */
    public static final void refreshFromService(Widget_Service service, Context context, Intent intent) {
        service.refreshViews(context, intent);
    }

    /**
     * Returns the live list, not a copy; the factory reads it for count and rows.
     */
    public static final ArrayList ingredientsOf(Widget_Service service) {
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

    public final void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public final void setRemoteViews(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    /**
     * Serves rows from the outer service's list; one view type, ids equal to positions.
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
            // Each data change rebuilds the id list and rows from current settings.
            Widget_Service.refreshFromService(Widget_Service.this, this.context, this.intent);
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public int getViewTypeCount() {
            return 1;
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public long getItemId(int i) {
            return i;
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public RemoteViews getLoadingView() {
            // Null lets the host use its default loading view.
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

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public int getCount() {
            return Widget_Service.ingredientsOf(Widget_Service.this).size();
        }

        @Override // android.widget.RemoteViewsService.RemoteViewsFactory
        public RemoteViews getViewAt(int i) {
            // Resetting the time restarts the ten second wait for this row.
            Widget_Service.this.setLastRefreshTime(System.currentTimeMillis());
            // Wait up to ten seconds for a running update before taking the busy flag
            ClockWidgetProvider.WidgetHelper widgetHelper;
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
                ClockWidgetProvider.WidgetHelper widgetHelper2 = ClockWidgetProvider.helper;
                // An index past the list throws here; the catch skips rendering and the flag is
                // still released.
                Object obj = Widget_Service.ingredientsOf(Widget_Service.this).get(i);
                Intrinsics.checkNotNullExpressionValue(obj, "ingredients_list[i]");
                IngredientItem ingredientItem = (IngredientItem) obj;
                // The style holds two colors as ARGB quadruples: [4..7] and [0..3]
                int colorHigh = Color.argb(alrilin.settings.getStyle().getColors()[4], alrilin.settings.getStyle().getColors()[5], alrilin.settings.getStyle().getColors()[6], alrilin.settings.getStyle().getColors()[7]);
                int colorLow = Color.argb(alrilin.settings.getStyle().getColors()[0], alrilin.settings.getStyle().getColors()[1], alrilin.settings.getStyle().getColors()[2], alrilin.settings.getStyle().getColors()[3]);
                RemoteViews remoteViews = Widget_Service.this.getRemoteViews();
                Intrinsics.checkNotNull(remoteViews);
                // Keys use the same formula as refresh, so row i maps to the same bitmap slot in
                // both paths.
                remoteViews.setImageViewBitmap(R.id.tv_ingredient_name, widgetHelper2.renderTextBitmap(this.context, ingredientItem.getName(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (Widget_Service.this.getWidgetId() * 100) + 1 + (i * 10), 3, 102));
                RemoteViews remoteViews2 = Widget_Service.this.getRemoteViews();
                Intrinsics.checkNotNull(remoteViews2);
                remoteViews2.setImageViewBitmap(R.id.tv_ingredient_quantity, widgetHelper2.renderTextBitmap(this.context, ingredientItem.getAmount(), alrilin.settings.getStyle().getTextSize(), colorHigh, colorLow, (Widget_Service.this.getWidgetId() * 100) + (i * 10), 0, 102));
                Intent intent = new Intent();
                intent.putExtra("EXTRA_ID", i);
                RemoteViews remoteViews3 = Widget_Service.this.getRemoteViews();
                Intrinsics.checkNotNull(remoteViews3);
                remoteViews3.setOnClickFillInIntent(R.id.layout_listview, intent);
            } catch (Exception e) {
            } finally {
                if (tookFlag) {
                    ClockWidgetProvider.helper.setUpdating(false);
                }
            }
            RemoteViews remoteViews4 = Widget_Service.this.getRemoteViews();
            Intrinsics.checkNotNull(remoteViews4);
            // The views object was made for this row; it is left empty when the row failed.
            return remoteViews4;
        }
    }

    @Override // android.widget.RemoteViewsService
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNull(intent);
        // The service context is used for this first refresh, the application context for the
        // factory.
        refreshViews(this, intent);
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "this.applicationContext");
        return new IngredientsFactory(applicationContext, intent);
    }
}
