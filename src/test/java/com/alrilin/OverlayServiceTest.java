/*
 * Robolectric tests of the overlay service and its receivers: its foreground notification and the
 * rows it posts as notification -2, the draggable overlay label, the alarm and home-key intents it
 * turns into activity starts, and what the boot and screen receivers start, schedule and cancel.
 * setUp allows overlays and saves three alarms, of which tea (5) is the one the label shows. start
 * builds the service once per test and delivers each further intent to that same instance, and
 * tearDown destroys it. The overlay is read through the window manager shadow, and touches go
 * straight to the label with real sleeps between them.
 */
package com.alrilin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** OnLock_Service: its notification, the overlay, the alarm intents, and the boot and screen receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayServiceTest {
    private Context context;
    private ShadowApplication app;
    private ServiceController<OnLock_Service> service;
    /**
     * Alarm 5, the alarm the overlay label is expected to show with setUp's data.
     */
    private alrilin.AlarmData tea;

    @Before
    public void setUp() throws Exception {
        context = Fixture.reset();
        app = shadowOf((Application) context);
        // The service can add its overlay only while this is true; the isend test turns it off to
        // check the grant path.
        ShadowSettings.setCanDrawOverlays(true);
        tea = Fixture.alarm(5, true, 30, "Tea time");
        Fixture.save(context, Fixture.alarm(2, false, 10, "Off"), Fixture.alarm(8, true, 90, "Walk"), tea);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying removes the overlay, so the next test starts without it; the isend test
            // destroys the service itself and clears the field so this does not run twice.
            service.destroy();
        }
    }

    private OnLock_Service start(Intent intent) {
        if (service == null) {
            // Created only on the first call; later calls reuse the instance, so state built by
            // earlier commands carries over within a test.
            service = Robolectric.buildService(OnLock_Service.class, intent).create();
        }
        // Every call passes flags 0 and start id 1; the intent comes from withIntent.
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    private Intent serviceIntent(String action) {
        // Every command built here carries bPermission false; only the isend test sends true.
        return new Intent(context, OnLock_Service.class).setAction(action).putExtra("bPermission", false);
    }

    private static List<View> overlayViews() {
        ShadowWindowManagerImpl windows = Shadow.extract(
                ((Application) org.robolectric.RuntimeEnvironment.getApplication()).getSystemService(Context.WINDOW_SERVICE));
        // A copy, so the caller's list stays as it was if views are removed later.
        return new ArrayList<>(windows.getViews());
    }

    private static TextView label() {
        for (View view : overlayViews()) {
            if (view instanceof TextView) {
                return (TextView) view;
            }
        }
        // null once the service shows no text view, as when the overlay is switched off.
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, meta state 0; the event goes straight to the
        // view's touch dispatch, not through a window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses the label, holds it past the drag delay, moves it to (x, y) and lets go. */
    private static void drag(float x, float y) throws InterruptedException {
        View label = label();
        touch(label, MotionEvent.ACTION_DOWN, 100, 100);
        // Sleeps in real time, so a hold timed by the wall clock has passed; the event times come
        // from Robolectric's SystemClock, which this sleep does not move.
        Thread.sleep(250);
        touch(label, MotionEvent.ACTION_MOVE, x, y);
        touch(label, MotionEvent.ACTION_UP, x, y);
    }

    /** True when the laid-out label holds its whole text: no word wider than it, all lines within its height. */
    private static boolean showsWhole(TextView label) {
        // Each word is checked alone because a word wider than the label would be broken or cut.
        for (String word : label.getText().toString().split(" ")) {
            if (label.getPaint().measureText(word) > label.getWidth()) {
                return false;
            }
        }
        return label.getLayout().getHeight() <= label.getHeight();
    }

    private View notificationRows() {
        // -2 is the id the service posts its rows under; applying the content views into a
        // FrameLayout inflates them so their child views can be found.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(-2);
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    @Test
    public void startingPostsTheHourIconAndTheRowsOfAlarms() {
        Notification foreground = shadowOf(start(new Intent(context, OnLock_Service.class))).getLastForegroundNotification();
        int hour = Calendar.getInstance().get(Calendar.HOUR);
        // Calendar.HOUR runs 0 to 11, so 0 maps to h12: at 3 o'clock the icon is h3, at noon or
        // midnight h12.
        assertEquals(ClockWidgetProvider.getDrawableId(context, "h" + (hour == 0 ? 12 : hour)), foreground.getSmallIcon().getResId());
        assertEquals("Alarms in the notification", foreground.extras.getString(Notification.EXTRA_TITLE));

        // Three rows, with row 2 on alarm 8 and row 3 on 9, which is the first argument of no
        // saved alarm; both display modes must give the same rows.
        alrilin.settings().setThirdSliderProgress(3);
        alrilin.settings().alarmIndexes[1] = 8;
        alrilin.settings().alarmIndexes[2] = 9;
        for (int mode = 0; mode < 2; mode++) {
            alrilin.settings().displayMode = mode;
            OnLock_Service.OverlayController.buildWidgetUpdate(context, -2, false);
            View rows = notificationRows();
            assertNotNull(rows.findViewById(R.id.widgettextTime3));
            // A third row exists but no fourth, so the slider value of 3 sets the row count.
            assertNull(rows.findViewById(R.id.widgettextTime4));
            for (int id : new int[] {R.id.widgettextTime, R.id.widgettextName, R.id.widgettextRemainTime,
                    R.id.widgettextTime2, R.id.widgettextName2, R.id.widgettextRemainTime2, R.id.noalarm3}) {
                assertTrue(Fixture.drawn(rows.findViewById(id)));
            }
            // Rows 1 and 2 show alarms, so only row 3 shows its no-alarm text, with its time text
            // and image hidden.
            assertFalse(Fixture.drawn(rows.findViewById(R.id.noalarm)));
            assertFalse(Fixture.drawn(rows.findViewById(R.id.widgettextTime3)));
            assertEquals(View.GONE, rows.findViewById(R.id.widgetimgName3).getVisibility());
        }
    }

    @Test
    public void theOverlayShowsTheNextAlarmAndSecondsInItsLastMinute() throws Exception {
        Fixture.clearOfMinuteEdge();
        start(new Intent(context, OnLock_Service.class));
        // With tea next, the small label shows its event text.
        assertEquals(alrilin.eventText(context, tea, false), label().getText().toString());

        Fixture.save(context, Fixture.alarm(3, true, 1, "Soon"), tea);
        OnLock_Service.OverlayController.updateTimeText(context);
        // With an alarm due within the minute, the label becomes a bare seconds count, 0 to 59,
        // matched as one or two digits.
        assertTrue(label().getText().toString().matches("[1-5]?[0-9]"));

        alrilin.settings().setSecondSliderProgress(0);
        // A second slider at 0 turns the overlay off: after another start command no label
        // remains.
        start(new Intent(context, OnLock_Service.class));
        assertNull(label());
    }

    @Test
    public void aTapTogglesTheLargeLabelAndADragMovesIt() throws Exception {
        Fixture.clearOfMinuteEdge();
        start(new Intent(context, OnLock_Service.class));
        // The first tap switches to the large text, event text plus the name; the second switches
        // back to the small text.
        for (String expected : new String[] {alrilin.eventText(context, tea, true) + " Tea time", alrilin.eventText(context, tea, false)}) {
            // Real time passes before each press; the same wait comes before the drag.
            Thread.sleep(600);
            touch(label(), MotionEvent.ACTION_DOWN, 100, 100);
            touch(label(), MotionEvent.ACTION_UP, 100, 100);
            assertEquals(expected, label().getText().toString());
            // Idling lets the label measure and lay out the new text before showsWhole reads its
            // size.
            ShadowLooper.idleMainLooper();
            assertTrue(showsWhole(label()));
        }

        Thread.sleep(600);
        int width = OnLock_Service.OverlayController.getScreenWidth();
        int height = OnLock_Service.OverlayController.getScreenHeight();
        int x = ((WindowManager.LayoutParams) label().getLayoutParams()).x;
        // Dropped at a quarter of the width and height; the saved position must read 50 and 50
        // once settings are reloaded from storage.
        drag(width / 4f, height / 4f);
        alrilin.loadSettings(context);
        assertEquals(50, alrilin.settings().dialX());
        assertEquals(50, alrilin.settings().dialY());
        assertNotEquals(x, ((WindowManager.LayoutParams) label().getLayoutParams()).x);
        // A drag leaves the label small, so it does not count as a tap.
        assertEquals(alrilin.eventText(context, tea, false), label().getText().toString());
    }

    @Test
    public void droppingTheLabelOnTheToggleButtonSwitchesTheOverlayOffForGood() throws Exception {
        start(new Intent(context, OnLock_Service.class));
        int width = OnLock_Service.OverlayController.getScreenWidth();
        int height = OnLock_Service.OverlayController.getScreenHeight();
        Thread.sleep(600);
        // The drop lands at half the width near the bottom, on the toggle button. height / 12 is
        // integer division before the 1.7f: for a height of 800 that gives 66 * 1.7 = 112.2, so y
        // = 687.8.
        drag(width / 2f, height - height / 12 * 1.7f);
        alrilin.loadSettings(context);
        // status 0 is saved, the overlay views are gone, and a boot afterwards must not start the
        // overlay service.
        assertEquals(0, alrilin.settings().status);
        assertTrue(overlayViews().isEmpty());
        app.clearStartedServices();
        new DeviceBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            assertNotEquals(".OnLock_Service", intent.getComponent().getShortClassName());
        }
    }

    @Test
    public void alarmIntentsOpenTheAlarmScreenAndTheHomeKeyCodesDoTheirPart() {
        alrilin.settings.restoreAlarms(context);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The saved intent of the first scheduled alarm is what that alarm would deliver; its
        // action is com.alrilin.gogogo followed by the alarm index.
        Intent delivered = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        start(delivered);
        Intent opened = app.getNextStartedActivity();
        assertEquals("AlarmReceiver", opened.getStringExtra("Uniqid"));
        // com.alrilin.gogogo is 18 characters, so substring(18) of com.alrilin.gogogo5 is 5, the
        // index the opened screen must carry.
        assertEquals(Integer.parseInt(delivered.getAction().substring(18)), opened.getIntExtra("alarmindex", -1));

        start(serviceIntent("com.alrilin.gogogo").putExtra("requestCode", 8));
        assertEquals(8, app.getNextStartedActivity().getIntExtra("alarmindex", -1));

        OnLock_Service.OverlayController.setPendingAlarmIndex(5);
        // Request code -4 clears the pending index and opens nothing, while -3 and -2 each open a
        // screen with their own Uniqid.
        start(serviceIntent("com.alrilin.gogogohomekey").putExtra("requestCode", -4));
        assertEquals(-1, OnLock_Service.OverlayController.getPendingAlarmIndex());
        assertNull(app.getNextStartedActivity());
        start(serviceIntent("com.alrilin.gogogohomekey").putExtra("requestCode", -3));
        assertEquals("gogogohomekey1", app.getNextStartedActivity().getStringExtra("Uniqid"));
        start(serviceIntent("com.alrilin.gogogohomekey").putExtra("requestCode", -2));
        assertEquals("gogogohomekey", app.getNextStartedActivity().getStringExtra("Uniqid"));

        // The later action opens no activity.
        start(serviceIntent("com.alrilin.gogogolater"));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void anAlarmShownInItsLastMinuteIsScheduledAgainOnceItsTimePassed() {
        start(new Intent(context, OnLock_Service.class));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A last sync 51 s ago and lastSecond -1 set up an alarm shown in its last minute;
        // refreshAll must then schedule both alarms saved with true, 5 and 8, and reset the sync
        // time to 0.
        OnLock_Service.OverlayController.setLastSyncTime(System.currentTimeMillis() - 51000);
        OnLock_Service.OverlayController.setLastSecond(-1);
        OnLock_Service.OverlayController.refreshAll();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(0, OnLock_Service.OverlayController.getLastSyncTime());
    }

    @Test
    public void aNotificationRowTapOpensTheAppForThatRow() {
        // Two rows; the second row's button must give nStatusRow 1 and clear the pending index 5.
        alrilin.settings().setThirdSliderProgress(2);
        start(new Intent(context, OnLock_Service.class));
        OnLock_Service.OverlayController.setPendingAlarmIndex(5);
        notificationRows().findViewById(R.id.mybutton2).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = app.getNextStartedActivity();
        assertEquals("ClickWidget", opened.getStringExtra("Uniqid"));
        assertEquals(1, opened.getIntExtra("nStatusRow", -1));
        assertEquals(-1, OnLock_Service.OverlayController.getPendingAlarmIndex());
    }

    @Test
    public void isendStopsTheServiceAndALaterGrantBringsTheAppBackOnce() {
        // With overlays not allowed, bPermission true makes the service wait: no activity before
        // the grant, one start after it, and none in the next three seconds.
        ShadowSettings.setCanDrawOverlays(false);
        start(new Intent(context, OnLock_Service.class).putExtra("bPermission", true));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(app.getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(alrilin.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(app.getNextStartedActivity());

        // Stopped while a usage-access check is pending: neither the tick nor the label outlives the service.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Usage access is ignored, so bPermission1 leaves a check pending when isend arrives.
        start(new Intent(context, OnLock_Service.class).putExtra("bPermission1", true));
        // isend makes the service stop itself, but the label stays until the service is destroyed.
        OnLock_Service running = start(new Intent(context, OnLock_Service.class).putExtra("isend", true));
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNotNull(label());
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        assertTrue(overlayViews().isEmpty());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Duration.ZERO here means the main looper has no task left.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        OnLock_Service.OverlayController.setUsageCheckedCount(OnLock_Service.OverlayController.getUsageMissCount());
    }

    @Test
    public void bootRestoresAlarmsServicesAndWidgetsAndOtherActionsDoNothing() {
        alrilin.settings.resetEvents();
        alrilin.settings.saveState(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each update then inflates a new view, so a changed view object proves the widget was
        // updated.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int widget = shadowOf(manager).createWidget(AfterminWidgetProvider.class, R.layout.hellowidget_layout1);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            app.clearStartedServices();
            View before = shadowOf(manager).getViewFor(widget);
            new DeviceBootReceiver().onReceive(context, new Intent(action));
            List<String> scheduled = new ArrayList<>();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                scheduled.add(shadowOf(alarm.operation).getSavedIntent().getAction());
            }
            // The alarm list is not cleared between passes yet stays at two, because setting an
            // alarm again with an equal PendingIntent replaces the old one.
            assertEquals(2, scheduled.size());
            assertTrue(scheduled.containsAll(List.of("com.alrilin.gogogo5", "com.alrilin.gogogo8")));
            List<String> started = new ArrayList<>();
            for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
                started.add(intent.getComponent().getShortClassName());
            }
            assertTrue(started.containsAll(List.of(".OnLock_Service", ".OnLock_ServiceCountdown")));
            assertNotSame(before, shadowOf(manager).getViewFor(widget));
        }

        app.clearStartedServices();
        View before = shadowOf(manager).getViewFor(widget);
        // A package-replaced broadcast must start no service and leave the widget's view as it
        // was.
        new DeviceBootReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(app.getNextStartedService());
        assertSame(before, shadowOf(manager).getViewFor(widget));
    }

    @Test
    public void screenOffCancelsTheRefreshUnlessAnAlarmIsDueAndScreenOnRefreshes() throws Exception {
        start(new Intent(context, OnLock_Service.class));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Tea is still due, so screen off keeps notification -2 and the main looper's next
        // scheduled task.
        new ScreenStateReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(shadowOf(notifications).getNotification(-2));
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Now only the alarm saved with false remains: screen off removes the notification and
        // leaves no scheduled task, and screen on schedules one again.
        Fixture.save(context, Fixture.alarm(2, false, 10, "Off"));
        new ScreenStateReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(notifications).getNotification(-2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        new ScreenStateReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
