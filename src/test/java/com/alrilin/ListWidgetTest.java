/*
 * Robolectric tests for the alarm-list widget and the service that fills its rows. placeWidget
 * lays out a new widget as a host would, boundIntent reads the service intent its list is bound
 * to, and factory starts Widget_Service with an intent and loads the rows. rowNames reads the rows
 * of whichever service factory made last, so it must follow a factory call. Alarms are saved
 * through Fixture before any widget or factory is made.
 */
package com.alrilin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The alarm-list widget: ClockWidgetProvider binds the list, Widget_Service feeds its rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListWidgetTest {
    private Context context;
    /**
     * Set by each factory call and read by rowNames; each later factory call replaces it.
     */
    private Widget_Service service;

    @Before
    public void setUp() {
        context = Fixture.reset();
    }

    /** The placed widget's list, applied in a widget host as a launcher does. */
    private ListView placeWidget() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.clockwidget_layout);
        // The shadow keeps each widget's last views in a private map, so reflection reads the
        // RemoteViews the provider pushed for this id; applying them inflates the ListView.
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        Object info = ((Map<?, ?>) infos.get(shadowOf(manager))).get(id);
        Field last = info.getClass().getDeclaredField("lastRemoteViews");
        last.setAccessible(true);
        return (ListView) ((RemoteViews) last.get(info)).apply(context, new AppWidgetHostView(context));
    }

    private void keep(Properties ids, String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), file))) {
            // Written in the XML properties format, which loadWidgetIds and the overlay service's
            // reload read back.
            ids.storeToXML(out, null);
        }
    }

    private static Intent boundIntent(ListView list) {
        return ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
    }

    private RemoteViewsService.RemoteViewsFactory factory(Intent intent) {
        service = Robolectric.buildService(Widget_Service.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // A host calls onCreate and then onDataSetChanged before asking for rows; both run here so
        // getCount and getViewAt see the saved alarms.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (Object row : Widget_Service.ingredientsOf(service)) {
            names.add(((Widget_Service.IngredientItem) row).getName());
        }
        return names;
    }

    @Test
    public void placingTheWidgetBindsItsListAndTheRowsHoldDrawnText() throws Exception {
        // The third arguments 30, 10, 20 are out of order and alarm 3 is saved with false; the
        // rows must come out ordered by that argument (10, 20, 30) with that alarm still listed.
        Fixture.save(context, Fixture.alarm(1, true, 30, "Third"), Fixture.alarm(2, true, 10, "First"),
                Fixture.alarm(3, false, 20, "Second"));
        ListView list = placeWidget();
        Intent bound = boundIntent(list);
        assertEquals(Widget_Service.class.getName(), bound.getComponent().getClassName());

        RemoteViewsService.RemoteViewsFactory factory = factory(bound);
        assertEquals(3, factory.getCount());
        assertEquals(List.of("First", "Second", "Third"), rowNames());
        for (int i = 0; i < 3; i++) {
            // Applied with the list as parent, as the host inflates it, so drawn checks the text
            // each row really shows.
            View row = factory.getViewAt(i).apply(context, list);
            assertTrue(Fixture.drawn(row.findViewById(R.id.tv_ingredient_name)));
            assertTrue(Fixture.drawn(row.findViewById(R.id.tv_ingredient_quantity)));
        }
        // Each row is a views object of its own; a row past the list shows no other row's text.
        assertNotSame(factory.getViewAt(0), factory.getViewAt(1));
        // Position 3 is one past the three rows.
        assertFalse(Fixture.drawn(factory.getViewAt(3).apply(context, list).findViewById(R.id.tv_ingredient_name)));
    }

    @Test
    public void aRowClickCarriesItsPositionThroughTheTemplate() throws Exception {
        Fixture.save(context, Fixture.alarm(1, true, 10, "a"), Fixture.alarm(2, true, 20, "b"));
        ListView list = placeWidget();
        RemoteViews rowViews = factory(boundIntent(list)).getViewAt(1);
        // The host's adapter marks each row as a collection item before applying it.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(context, list);
        // The host lays the row out inside the list.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return row; }
        });
        // An exact 500 by 500 measure and layout give the row its place in the list before the
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        // Position 1 and id 1 match the row built for index 1, "b".
        list.performItemClick(row, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(alrilin.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("EXTRA_ID", -1));
        assertEquals("b\n" + alrilin.alarmTimeText(2, 0), Fixture.shownText(opened));
        // The same intent with EXTRA_ID rewritten to 2 shows row a's text, so the text shown
        // follows EXTRA_ID.
        assertEquals("a\n" + alrilin.alarmTimeText(1, 0), Fixture.shownText(opened.putExtra("EXTRA_ID", 2)));
    }

    @Test
    public void rowsStartAtTheWidgetsSelectedAlarmAndStopAtThirteen() throws Exception {
        alrilin.AlarmData[] alarms = new alrilin.AlarmData[20];
        for (int i = 0; i < 20; i++) {
            // Third argument i + 1 keeps the rows in index order, so row n is "alarm n".
            alarms[i] = Fixture.alarm(i, true, i + 1, "alarm " + i);
        }
        Fixture.save(context, alarms);
        Intent intent = new Intent(context, Widget_Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // With no start alarm kept for widget 7, the list starts at the first alarm and stops at
        // 13 of the 20.
        assertEquals(13, factory(intent).getCount());
        assertEquals("alarm 12", rowNames().get(12));

        Properties selected = new Properties();
        selected.setProperty("7", "15");
        // Widget 7 now starts at alarm 15, leaving alarms 15 to 19: five rows, under the cap.
        keep(selected, "recentWidgetIds.xml");
        alrilin.loadWidgetIds(context);
        factory(intent);
        assertEquals(List.of("alarm 15", "alarm 16", "alarm 17", "alarm 18", "alarm 19"), rowNames());

        // A start alarm kept only in the other file survives the overlay service's reload.
        Properties always = new Properties();
        always.setProperty("8", "17");
        keep(always, "alwaysRecentWidgetIds.xml");
        // Creating and destroying the overlay service runs its reload of the widget ids, which
        // widget 8's start alarm 17 must survive.
        Robolectric.buildService(OnLock_Service.class).create().destroy();
        // putExtra changes the same intent object, so widget id 8 replaces 7 in it.
        factory(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertEquals(List.of("alarm 17", "alarm 18", "alarm 19"), rowNames());
    }

    @Test
    public void noAlarmsGiveNoRowsAndTheBusyFlagIsAlwaysReleased() {
        Intent intent = new Intent(context, Widget_Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
        RemoteViewsService.RemoteViewsFactory factory = factory(intent);
        // With no alarms saved, the busy flag must be released both after loading an empty list
        // and after asking for a row that does not exist.
        assertFalse(ClockWidgetProvider.helper.isUpdating());
        assertEquals(0, factory.getCount());
        // Even at count 0, asking for row 0 returns views rather than null.
        assertNotNull(factory.getViewAt(0));
        assertFalse(ClockWidgetProvider.helper.isUpdating());
    }
}
