/*
 * Robolectric tests of the countdown widget and of the foreground service that redraws it each
 * second. The widget draws its text into a bitmap, so native graphics is on. The tests compare
 * bitmap snapshots copied before an action with what the widget shows after it. Every test starts
 * from a fresh store of three alarms, where id 3, Tea time at 30 minutes, is the nearest enabled
 * one. Each start of OnLock_ServiceCountdown carries an isend flag: false starts or continues the
 * ticking, true ends it.
 */
package com.alrilin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The countdown widget (AfterminWidgetProvider) and OnLock_ServiceCountdown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountdownTest {
    private Context context;
    private AppWidgetManager manager;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        context = Fixture.reset();
        manager = AppWidgetManager.getInstance(context);
        app = shadowOf((Application) context);
        // Id 1 is disabled and id 2 is later, so id 3 is the event that a reset or a tap picks.
        Fixture.save(context, Fixture.alarm(1, false, 5, "Off"), Fixture.alarm(2, true, 90, "Later"),
                Fixture.alarm(3, true, 30, "Tea+time"));
    }

    private View placeWidget() {
        // createWidget runs the provider's update at once, so the returned view already holds its
        // drawing.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(AfterminWidgetProvider.class, R.layout.hellowidget_layout1));
    }

    private static Bitmap text(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgettextName)).getDrawable()).getBitmap();
    }

    /** The colour of the widget's background picture: green with an event, red without. */
    private static int background(View widget) {
        // Pixel (1,1) is sampled as the colour of the whole background picture.
        return ((BitmapDrawable) widget.findViewById(R.id.widgetlayoutbg).getBackground()).getBitmap().getPixel(1, 1);
    }

    /**
     * Skips starts of other services queued before the countdown service's start.
     */
    private Intent nextCountdownStart() {
        Intent service;
        do {
            service = app.getNextStartedService();
        } while (!service.getComponent().getClassName().equals(OnLock_ServiceCountdown.class.getName()));
        return service;
    }

    /** The widget draws the wall clock's time, so a second passes for real before the ticks run. */
    private static void secondPasses() throws InterruptedException {
        // Real time must pass for the remaining seconds to change; idling the main looper for one
        // second then runs the tick posted for it.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(View widget, int id) {
        // performClick sends the widget's pending intent, and idling delivers it before the test
        // reads any state.
        widget.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void placingTheWidgetDrawsTheCountdownOrNoAlarmsAndSetsBothClickTargets() {
        View idle = placeWidget();
        assertTrue(Fixture.drawn(idle.findViewById(R.id.widgettextName)));
        // Copied so that later redraws cannot change the snapshot.
        Bitmap noAlarms = text(idle).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(Color.rgb(120, 28, 28), background(idle));
        // With no current event, placing the widget tells the service to end.
        assertTrue(nextCountdownStart().getBooleanExtra("isend", false));

        // resetEvents selects id 3, so a newly placed widget shows a countdown on green and starts
        // the service with isend false.
        alrilin.settings.resetEvents();
        app.clearStartedServices();
        View counting = placeWidget();
        assertTrue(Fixture.drawn(counting.findViewById(R.id.widgettextName)));
        assertFalse(text(counting).sameAs(noAlarms));
        assertEquals(Color.rgb(27, 94, 32), background(counting));
        assertFalse(nextCountdownStart().getBooleanExtra("isend", true));
        assertTrue(counting.findViewById(R.id.widgetlayout).hasOnClickListeners());
        assertTrue(counting.findViewById(R.id.mybutton).hasOnClickListeners());
    }

    @Test
    public void tappingTheBodyStartsTheCountdownThenSchedulesItsAlarm() {
        View widget = placeWidget();
        Bitmap noAlarms = text(widget).copy(Bitmap.Config.ARGB_8888, false);
        app.clearStartedServices();

        click(widget, R.id.widgetlayout);
        // The first tap starts the countdown: id 3 becomes current, Updater's alarm time is its
        // next trigger, and the stored counter goes to 1.
        assertEquals(3, alrilin.settings.getCurrentEvent().getId());
        assertEquals(alrilin.eventMillis(alrilin.settings.getCurrentEvent()), AfterminWidgetProvider.Updater.getAlarmTime());
        Intent start = nextCountdownStart();
        assertFalse(start.getBooleanExtra("isend", true));
        assertEquals(1, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("counter", 0));
        // The service is built from the start intent the tap produced, and its first command draws
        // the countdown.
        ServiceController<OnLock_ServiceCountdown> service = Robolectric.buildService(OnLock_ServiceCountdown.class, start)
                .create().startCommand(0, 1);
        assertFalse(text(widget).sameAs(noAlarms));
        app.clearStartedServices();

        // The second tap ends the countdown. The alarm is scheduled at Updater's time, the service
        // is told to end, the counter reaches 2 and -1 is saved as the current event.
        click(widget, R.id.widgetlayout);
        assertNull(alrilin.settings.getCurrentEvent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AfterminWidgetProvider.Updater.getAlarmTime(), alarm.getTriggerAtMs());
        assertEquals("com.alrilin.gogogo3", shadowOf(alarm.operation).getSavedIntent().getAction());
        Intent stop = nextCountdownStart();
        assertTrue(stop.getBooleanExtra("isend", false));
        assertEquals(2, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("counter", 0));
        assertEquals(-1, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("currentEvent", 0));
        // The service draws the ended countdown once more before it stops.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(text(widget).sameAs(noAlarms));
        assertEquals(Color.rgb(120, 28, 28), background(widget));
        service.destroy();
    }

    @Test
    public void theButtonOpensTheApp() {
        // The button opens the launcher activity and leaves the countdown unstarted.
        click(placeWidget(), R.id.mybutton);
        Intent opened = app.getNextStartedActivity();
        assertEquals(alrilin.class.getName(), opened.getComponent().getClassName());
        assertNull(alrilin.settings.getCurrentEvent());
    }

    @Test
    public void eachTickRedrawsTheCountdownAndTheScreenPausesTheTicking() throws Exception {
        alrilin.settings.resetEvents();
        View widget = placeWidget();
        ServiceController<OnLock_ServiceCountdown> service = Robolectric.buildService(OnLock_ServiceCountdown.class,
                new Intent(context, OnLock_ServiceCountdown.class).putExtra("isend", false)).create().startCommand(0, 1);
        assertTrue(OnLock_ServiceCountdown.helper.isRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        Bitmap before = text(widget).copy(Bitmap.Config.ARGB_8888, false);
        // After a second, the tick has redrawn the text.
        secondPasses();
        assertFalse(text(widget).sameAs(before));

        // Screen off pauses the ticks, so a second later the picture is unchanged.
        new ScreenStateReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF));
        before = text(widget).copy(Bitmap.Config.ARGB_8888, false);
        secondPasses();
        assertTrue(text(widget).sameAs(before));

        // Screen on redraws at once, without waiting for a tick.
        new ScreenStateReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(text(widget).sameAs(before));

        // isend true makes the service stop itself. No tick redraws afterwards, and destroy clears
        // the running flag.
        service.withIntent(new Intent(context, OnLock_ServiceCountdown.class).putExtra("isend", true)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        before = text(widget).copy(Bitmap.Config.ARGB_8888, false);
        secondPasses();
        assertTrue(text(widget).sameAs(before));
        service.destroy();
        assertFalse(OnLock_ServiceCountdown.helper.isRunning());
    }
}
