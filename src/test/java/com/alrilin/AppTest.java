/*
 * Robolectric tests of the launcher activity and of the static settings store it shares with the
 * widgets and services. Each test begins from Fixture.reset, a fresh store with cleared static
 * flags. Overlay permission is granted, so the activity opens no permission screen unless a test
 * revokes it. Fixture builds alarms relative to the current clock, so expected times follow the
 * real time of day. The tests cover slider persistence, typeface loading, the permission flow and
 * OnLock_Service's extras, the alarm shown per intent, trigger times, text formats, countdown
 * scheduling, and settings save and load.
 */
package com.alrilin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

/** The launcher activity and the settings store's rules. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Context context;

    @Before
    public void setUp() {
        context = Fixture.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Simulates a tap at the given fraction of the view's width, halfway down: a down event, then
     * an up 50 ms later at the same point. The slider test relies on this to move a SeekBar's
     * progress to that spot.
     */
    private static void touch(View view, float fraction) {
        float x = view.getWidth() * fraction;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void slidersStartAtTheStyleAndAUserMoveIsSavedWhenLeft() {
        // The first slider's progress is saved before launch, so the 20 read back at launch comes
        // from the store.
        alrilin.settings().setFirstSliderProgress(20);
        alrilin.settings.saveSettings(context);
        ActivityController<alrilin> first = Robolectric.buildActivity(alrilin.class).setup();
        assertEquals(20, ((SeekBar) first.get().findViewById(R.id.seekbar1)).getProgress());
        SeekBar overlay = first.get().findViewById(R.id.seekbar2);
        // The second slider was not set, so it shows its default of 50.
        assertEquals(50, overlay.getProgress());
        touch(overlay, 0.9f);
        // The store's textScale already reflects the move before the activity is left.
        int moved = alrilin.settings().textScale();
        assertTrue(moved > 150);
        // The activity is left in full here, and the second launch must show the moved value on
        // its second slider.
        first.pause().stop().destroy();

        alrilin second = Robolectric.buildActivity(alrilin.class).setup().get();
        assertEquals(moved, ((SeekBar) second.findViewById(R.id.seekbar2)).getProgress());
    }

    @Test
    public void typefacesLoadAtLaunchAndBothWidgetsRedraw() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Makes the shadow inflate a fresh view on every update, so a changed view object shows
        // that a redraw happened.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int countdown = shadowOf(manager).createWidget(AfterminWidgetProvider.class, R.layout.hellowidget_layout1);
        int list = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.clockwidget_layout);
        // These views are captured before the launch, to be compared by identity afterwards.
        View countdownView = shadowOf(manager).getViewFor(countdown);
        View listView = shadowOf(manager).getViewFor(list);

        Robolectric.buildActivity(alrilin.class).setup();

        // Launching the activity loads both typefaces into the store and sets both loaded flags,
        // which Fixture.reset cleared.
        assertNotNull(alrilin.settings.typeface);
        assertNotNull(alrilin.settings.fallbackTypeface);
        assertTrue(alrilin.typefaceLoaded && alrilin.fallbackTypefaceLoaded);
        assertNotSame(countdownView, shadowOf(manager).getViewFor(countdown));
        assertNotSame(listView, shadowOf(manager).getViewFor(list));
    }

    /** The next start of OnLock_Service, past the countdown service's starts. */
    private Intent nextLockService() {
        // Start intents queue in order; this skips starts of other services until it reaches one
        // of OnLock_Service.
        Intent service;
        do {
            service = shadowOf((Application) context).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(OnLock_Service.class.getName()));
        return service;
    }

    @Test
    public void aMissingPermissionOpensItsScreenAndTellsTheService() {
        ShadowApplication app = shadowOf((Application) context);
        // With overlay permission denied, launch opens the overlay permission screen and starts
        // OnLock_Service with bPermission true.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(alrilin.class).setup();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.getNextStartedActivity().getAction());
        assertTrue(nextLockService().getBooleanExtra("bPermission", false));

        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Overlay is now granted but usage access is refused through AppOpsManager. hasUsageAccess
        // reads that mode, and the launch opens the usage access screen with bPermission1 set for
        // the service.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(alrilin.hasUsageAccess(context));
        Robolectric.buildActivity(alrilin.class).setup();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, app.getNextStartedActivity().getAction());
        assertTrue(nextLockService().getBooleanExtra("bPermission1", false));

        // Once both are granted, the launch opens no screen and starts OnLock_Service with no
        // extras at all.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(alrilin.class).setup();
        assertNull(app.getNextStartedActivity());
        assertNull(nextLockService().getExtras());

        // Status 0 is saved so the next launch starts no OnLock_Service; earlier starts are
        // cleared so only this launch's starts are checked.
        alrilin.settings().setStatus(0);
        alrilin.settings.saveSettings(context);
        app.clearStartedServices();
        Robolectric.buildActivity(alrilin.class).setup();
        for (Intent started = app.getNextStartedService(); started != null; started = app.getNextStartedService()) {
            assertNotEquals(OnLock_Service.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void theScreenShowsTheAlarmItWasOpenedFor() throws Exception {
        // With no alarms the text is the Noalarms string, in English under Robolectric's default
        // locale.
        assertEquals("No alarms", Fixture.shownText(new Intent()));
        alrilin.AlarmData wake = Fixture.alarm(3, true, 10, "Wake up");
        alrilin.AlarmData gym = Fixture.alarm(5, true, 30, "Gym");
        // Gym is saved first; alarmIndexes[1] then names it as the alarm of status row 1.
        Fixture.save(context, gym, wake);
        alrilin.settings().alarmIndexes[1] = 5;
        alrilin.settings.saveSettings(context);

        // A plain intent shows Wake up, although Gym was saved first.
        assertEquals("Wake up\n" + alrilin.alarmTimeText(3, 0), Fixture.shownText(new Intent()));
        // From the alarm receiver, alarmindex picks the alarm by id, and the activity keeps that
        // id as the overlay's pending alarm index.
        assertEquals("Gym\n" + alrilin.alarmTimeText(5, 0), Fixture.shownText(new Intent()
                .putExtra("Uniqid", "AlarmReceiver").putExtra("alarmindex", 5)));
        assertEquals(5, OnLock_Service.OverlayController.getPendingAlarmIndex());
        // From a widget click, nStatusRow is looked up through alarmIndexes: row 1 holds 5, so Gym
        // is shown.
        assertEquals("Gym\n" + alrilin.alarmTimeText(5, 0), Fixture.shownText(new Intent()
                .putExtra("Uniqid", "ClickWidget").putExtra("nStatusRow", 1)));
        assertEquals("Wake up\n" + alrilin.alarmTimeText(3, 0), Fixture.shownText(new Intent()
                .putExtra("Uniqid", "ClickWidget").putExtra("nStatusRow", 0)));
    }

    @Test
    public void nextTriggerTimeIsTodayOrTomorrow() throws Exception {
        long now = System.currentTimeMillis();
        // Fixture rounds alarms down to the whole minute, so an alarm 10 minutes ahead fires
        // within the next 10 minutes.
        long ahead = alrilin.eventMillis(Fixture.alarm(1, true, 10, "a"));
        assertTrue(ahead > now && ahead <= now + 10 * 60000);
        // An alarm 10 minutes ago today moves to tomorrow, between 23 and 24 hours ahead.
        long passed = alrilin.eventMillis(Fixture.alarm(2, true, -10, "b"));
        assertTrue(passed > now + 23 * 3600000L && passed < now + 24 * 3600000L);
        // The current minute has already begun, so its alarm is also tomorrow, at most 24 hours
        // ahead.
        long thisMinute = alrilin.eventMillis(Fixture.alarm(3, true, 0, "c"));
        assertTrue(thisMinute > now + 23 * 3600000L && thisMinute <= now + 24 * 3600000L);
        assertEquals(0, alrilin.eventMillis(null));
    }

    @Test
    public void minusOneIsTheNextEnabledAlarm() throws Exception {
        // -1 asks for the next enabled alarm, and with no alarms there is none.
        assertNull(alrilin.alarmTitle(-1));
        Fixture.save(context, Fixture.alarm(1, false, 5, "off"), Fixture.alarm(2, true, 20, "later"),
                Fixture.alarm(3, true, 10, "Wake+up%21 soon"));
        // Id 1 at 5 minutes is disabled, so -1 picks id 3 at 10 minutes over id 2 at 20. The title
        // comes back with Fixture's one layer of URL encoding undone.
        assertEquals("Wake+up%21 soon", alrilin.alarmTitle(-1));
        // An explicit id returns its title even when that alarm is disabled.
        assertEquals("off", alrilin.alarmTitle(1));
        // Unknown id 9 gives a null title, an empty time text and a null remaining text.
        assertNull(alrilin.alarmTitle(9));
        assertEquals("", alrilin.alarmTimeText(9, 0));
        assertNull(alrilin.remainTimeText(context, 9, 0));
        // With only a disabled alarm left, -1 finds nothing.
        Fixture.save(context, Fixture.alarm(1, false, 5, "off"));
        assertNull(alrilin.alarmTitle(-1));
    }

    @Test
    public void timeTexts() {
        // Built directly, so the text is taken as already encoded: the label turns + into a space
        // and %21 into !.
        alrilin.AlarmData evening = new alrilin.AlarmData(1, 1, 19, 5, "Wake+up%21");
        Fixture.save(context, evening, new alrilin.AlarmData(2, 1, 0, 30, "x"));
        assertEquals("Wake up!", evening.label());
        // Format 0 is the 24-hour clock and 1 the 12-hour one, where hour 0 shows as 12 AM.
        assertEquals("19:05", alrilin.alarmTimeText(1, 0));
        assertEquals("7:05 PM", alrilin.alarmTimeText(1, 1));
        assertEquals("12:30 AM", alrilin.alarmTimeText(2, 1));
        // 3723000 ms is 1 h 2 min 3 s. The long form pads minutes and seconds to two digits, the
        // short form drops seconds, and a negative time clamps to zero.
        assertEquals("1:02:03", alrilin.settings.formatRemaining(context, 3723000, false));
        assertEquals("1h 02m", alrilin.settings.formatRemaining(context, 3723000, true));
        assertEquals("0:00:00", alrilin.settings.formatRemaining(context, -5000, false));
        // stringByName looks a string resource up by its name and gives an empty string for an
        // unknown name.
        assertEquals("No alarms", alrilin.stringByName(context, "Noalarms"));
        assertEquals("", alrilin.stringByName(context, "nothing"));
    }

    @Test
    public void countdownStartsAtTheNextEnabledAlarmAndEndsWhenScheduled() throws Exception {
        // Without alarms, resetEvents leaves no current event.
        alrilin.settings.resetEvents();
        assertNull(alrilin.settings.getCurrentEvent());
        Fixture.save(context, Fixture.alarm(1, false, 5, "off"), Fixture.alarm(2, true, 20, "later"),
                Fixture.alarm(3, true, 10, "soon"));
        alrilin.settings.resetEvents();
        // Id 3 is the nearest enabled alarm, and after a reset getStartTime returns the same
        // object as getCurrentEvent.
        assertEquals(3, alrilin.settings.getCurrentEvent().getId());
        assertSame(alrilin.settings.getStartTime(), alrilin.settings.getCurrentEvent());

        // Scheduling ends the countdown, so there is no current event. It also sets an
        // AlarmManager alarm at the start event's next trigger with action com.alrilin.gogogo3.
        alrilin.settings.scheduleEvent(context, 3, true);
        assertNull(alrilin.settings.getCurrentEvent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(alrilin.eventMillis(alrilin.settings.getStartTime()), alarm.getTriggerAtMs());
        assertEquals("com.alrilin.gogogo3", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void settingsRoundTripAndDefaultsFillWhatIsLacking() throws Exception {
        Fixture.save(context, Fixture.alarm(4, true, 10, "x"));
        alrilin.settings().setDialX(30);
        alrilin.settings().getColors()[5] = 7;
        alrilin.settings.resetEvents();
        alrilin.settings.setCounter(9);
        // Both saveSettings and saveState run, then each value is changed in memory so that
        // loadSettings must bring the saved ones back.
        alrilin.settings.saveSettings(context);
        alrilin.settings.saveState(context);
        alrilin.settings().setDialX(0);
        alrilin.settings.scheduleEvent(context, 4, true);
        alrilin.settings.setCounter(0);

        alrilin.loadSettings(context);
        assertEquals(30, alrilin.settings().dialX());
        assertEquals(7, alrilin.settings().colors()[5]);
        assertEquals(4, alrilin.settings.getCurrentEvent().getId());
        assertEquals(9, alrilin.settings.getCounter());

        // The store now holds only a four-entry colors list. The loaded array keeps those 4
        // entries, while dialX falls back to 100, with no event and no alarms.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear()
                .putString("colors", "1, 2, 3, 4").apply();
        alrilin.loadSettings(context);
        assertEquals(4, alrilin.settings().getColors().length);
        assertEquals(100, alrilin.settings().dialX());
        assertNull(alrilin.settings.getCurrentEvent());
        assertTrue(alrilin.alarmList().isEmpty());
        // resetSettings replaces the short list with the full 56-entry default, matching a fresh
        // StyleSettings.
        alrilin.resetSettings();
        assertEquals(56, alrilin.settings().getColors().length);
        assertEquals(3, alrilin.settings().getColors()[2]);
        assertEquals(new alrilin.StyleSettings().getColors()[52], alrilin.settings().getColors()[52]);
    }
}
