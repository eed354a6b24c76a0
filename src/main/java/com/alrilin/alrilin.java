package com.alrilin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.provider.FontsContractCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The launcher activity: one alarm and the style's three sliders. Its static members are the app's
 * settings store, which the widgets, the services and the receivers read.
 */
public final class alrilin extends Activity {
    private static final String PREFS = "settings";
    private static final String WIDGET_IDS_FILE = "recentWidgetIds.xml";
    private static final String ALWAYS_IDS_FILE = "alwaysRecentWidgetIds.xml";
    private static final String MAIN_FONT = "sans-serif-condensed";
    private static final String FALLBACK_FONT = "sans-serif";
    /**
     * ARGB quadruples: 0-3 widget background, 4-7 widget text, 8-11 overlay button, 40-43
     * remaining time, 44-47 time, 48-51 name, 52-55 overlay text (it tints the label's
     * background, whose text is white on the dark button colour); the rest are not read.
     */
    private static final int[] DEFAULT_COLORS = {
            160, 0, 0, 0, 255, 255, 255, 255, 255, 69, 90, 100,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 193, 7, 255, 255, 255, 255, 255, 200, 230, 255, 255, 38, 50, 56};

    public static final AlarmSettings settings = new AlarmSettings();
    /** The same store, under the name the countdown widget uses. */
    public static final AlarmSettings appState = settings;

    private static boolean settingsLoaded;
    private static boolean widgetIdsLoaded;
    private static boolean alwaysIdsLoaded;
    static boolean typefaceLoaded;
    static boolean fallbackTypefaceLoaded;
    private static int firstSliderChanges;
    private static int secondSliderChanges;
    private static int thirdSliderChanges;
    /** Widget id to the alarm id its list starts at, from the id lists in the app's files. */
    private static final Properties widgetIds = new Properties();

    /** One alarm: id 0..399, enabled flag, time of day and its URL-encoded text. */
    public static final class AlarmData {
        private final int id;
        private final int enabled;
        private final int hour;
        private final int minute;
        private final String encodedText;

        public AlarmData(int id, int enabled, int hour, int minute, String encodedText) {
            this.id = id;
            this.enabled = enabled;
            this.hour = hour;
            this.minute = minute;
            this.encodedText = encodedText;
        }

        public int getId() {
            return id;
        }

        public int index() {
            return getId();
        }

        public int getEnabled() {
            return enabled;
        }

        public int enabledState() {
            return getEnabled();
        }

        public String getEncodedText() {
            return encodedText;
        }

        public String label() {
            try {
                // Every Java platform supports UTF-8, so the catch never runs. A '+' in the text
                // decodes to a space.
                return URLDecoder.decode(encodedText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The look of the widgets, the notification rows and the overlay. */
    public static final class StyleSettings {
        /**
         * A copy, so changing one style's colours leaves the defaults alone.
         */
        int[] colors = DEFAULT_COLORS.clone();
        int fontSize = 14;
        int fontType;
        int textScale = 50;
        int dialX = 100;
        int dialY = 100;
        int status = 1;
        int layoutStyle;
        int displayMode;
        /** The alarm of each notification row; -1 is the next enabled alarm. */
        int[] alarmIndexes = {-1, -1, -1, -1, -1, -1, -1};
        String backgroundChoice = "";

        public StyleSettings() {
        }

        public int[] getColors() {
            return colors;
        }

        public int[] colors() {
            return getColors();
        }

        public float getFontSize() {
            return fontSize;
        }

        public int fontSize() {
            return fontSize;
        }

        public float getTextSize() {
            return getFontSize();
        }

        /** 0 default, 1 bold, 2 serif, 3 the font in the assets, else the user's font file. */
        public int getFontType() {
            return fontType;
        }

        /** Overlay size in percent; below 1 the overlay is off. */
        public int textScale() {
            return textScale;
        }

        public int dialX() {
            return dialX;
        }

        public int dialY() {
            return dialY;
        }

        public void setDialX(int dialX) {
            this.dialX = dialX;
        }

        public void setDialY(int dialY) {
            this.dialY = dialY;
        }

        /** 0 switches the overlay service off. */
        public void setStatus(int status) {
            this.status = status;
        }

        /** Number of notification rows, 0..7. */
        public int layoutStyle() {
            return layoutStyle;
        }

        /** Layout family of the notification rows, 0 or 1. */
        public int displayMode() {
            return displayMode;
        }

        public int alarmIndex1() {
            return alarmIndexes[0];
        }

        public int alarmIndex2() {
            return alarmIndexes[1];
        }

        public int alarmIndex3() {
            return alarmIndexes[2];
        }

        public int alarmIndex4() {
            return alarmIndexes[3];
        }

        public int alarmIndex5() {
            return alarmIndexes[4];
        }

        public int alarmIndex6() {
            return alarmIndexes[5];
        }

        public int alarmIndex7() {
            return alarmIndexes[6];
        }

        /** "" no background, "1" the border, anything else the user's picture. */
        public String backgroundChoice() {
            return backgroundChoice;
        }

        /** The first slider is the text size. */
        public void setFirstSliderProgress(int progress) {
            fontSize = progress;
        }

        /** The second slider is the overlay size. */
        public void setSecondSliderProgress(int progress) {
            textScale = progress;
        }

        /** The third slider is the number of notification rows. */
        public void setThirdSliderProgress(int progress) {
            layoutStyle = progress;
        }
    }

    /** The alarms, the style and the countdown state, kept in the app's SharedPreferences. */
    public static final class AlarmSettings {
        private final ArrayList<AlarmData> alarms = new ArrayList<>();
        private final StyleSettings style = new StyleSettings();
        /** The alarm the countdown runs to; -1 while no countdown runs. */
        private int currentEventId = -1;
        private int counter;
        Typeface typeface;
        Typeface fallbackTypeface;

        public StyleSettings getStyle() {
            return style;
        }

        public List<AlarmData> getAlarms() {
            return alarms;
        }

        public String getName(int id) {
            return alarmTitle(id);
        }

        public String getValueText(int id, int type) {
            return alarmTimeText(id, type);
        }

        public long getNextTriggerTime(AlarmData alarm) {
            return eventMillis(alarm);
        }

        public long getEventMillis(AlarmData alarm) {
            return eventMillis(alarm);
        }

        public String getStringByName(Context context, String name) {
            return stringByName(context, name);
        }

        public void refreshAlarms(Context context) {
            alrilin.refreshAlarms(context);
        }

        public void loadSettings(Context context) {
            alrilin.loadSettings(context);
        }

        public void saveSettings(Context context) {
            // Each alarm is saved as "id,enabled,hour,minute,text;". The text must therefore hold
            // no ',' or ';', or refreshAlarms drops the alarm.
            StringBuilder saved = new StringBuilder();
            for (AlarmData alarm : alarms) {
                saved.append(alarm.id).append(',').append(alarm.enabled).append(',').append(alarm.hour)
                        .append(',').append(alarm.minute).append(',').append(alarm.encodedText).append(';');
            }
            // Arrays.toString gives "[1, 2]". The brackets are cut off here, and parseInts splits
            // on ", ". An empty array saves as "".
            String colors = Arrays.toString(style.colors);
            String indexes = Arrays.toString(style.alarmIndexes);
            // apply writes in the background. The countdown state is saved by saveState, not here.
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("alarms", saved.toString())
                    .putString("colors", colors.substring(1, colors.length() - 1))
                    .putInt("fontSize", style.fontSize)
                    .putInt("fontType", style.fontType)
                    .putInt("textScale", style.textScale)
                    .putInt("dialX", style.dialX)
                    .putInt("dialY", style.dialY)
                    .putInt("status", style.status)
                    .putInt("layoutStyle", style.layoutStyle)
                    .putInt("displayMode", style.displayMode)
                    .putString("alarmIndexes", indexes.substring(1, indexes.length() - 1))
                    .putString("backgroundChoice", style.backgroundChoice)
                    .apply();
        }

        /** Keeps the countdown state: its alarm and the tap counter. */
        public void saveState(Context context) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putInt("currentEvent", currentEventId)
                    .putInt("counter", counter)
                    .apply();
        }

        public int getCounter() {
            return counter;
        }

        public void setCounter(int counter) {
            this.counter = counter;
        }

        /** The alarm the widget's list starts at; -1 when none was chosen. */
        public int getSelectedEventId(int widgetId) {
            // Throws NumberFormatException when a stored value is not a whole number.
            return Integer.parseInt(widgetIds.getProperty(String.valueOf(widgetId), "-1"));
        }

        /** The alarm the countdown runs to, or null while none runs. */
        public AlarmData getCurrentEvent() {
            return currentEventId < 0 ? null : findAlarm(currentEventId);
        }

        /** The countdown starts again, from the first enabled alarm. */
        public void resetEvents() {
            AlarmData start = getStartTime();
            currentEventId = start == null ? -1 : start.id;
        }

        /** The next enabled alarm, where the countdown starts; null without one. */
        public AlarmData getStartTime() {
            return findAlarm(-1);
        }

        /** Cancels the alarms' scheduled deliveries while the countdown runs. */
        public void clearEvents(Context context) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (AlarmData alarm : alarms) {
                manager.cancel(alarmIntent(context, alarm.id));
            }
        }

        /** Schedules the alarm's next time; with endCountdown the next tap starts the countdown again. */
        public void scheduleEvent(Context context, int id, boolean endCountdown) {
            // A negative id schedules nothing, but endCountdown still ends the countdown.
            AlarmData alarm = id < 0 ? null : findAlarm(id);
            if (alarm != null) {
                AfterminWidgetProvider.Updater.scheduleAlarm(context, alarmIntent(context, id),
                        new Intent(context, alrilin.class), eventMillis(alarm));
            }
            if (endCountdown) {
                currentEventId = -1;
            }
        }

        /** Remaining time as h:mm:ss, or hours and minutes when brief; a passed time counts as zero. */
        public String formatRemaining(Context context, long millis, boolean brief) {
            // For example, 3,725,000 ms is 3725 s: 1 h 2 min 5 s in full, 1 h 2 min when brief.
            long seconds = Math.max(0, millis) / 1000;
            if (brief) {
                return context.getString(R.string.remain_brief, seconds / 3600, seconds / 60 % 60);
            }
            return context.getString(R.string.remain_full, seconds / 3600, seconds / 60 % 60, seconds % 60);
        }

        /** Each enabled alarm delivers com.alrilin.gogogo followed by its id to OnLock_Service. */
        public void restoreAlarms(Context context) {
            ensureSettings(context);
            for (AlarmData alarm : alarms) {
                if (alarm.enabled != 0) {
                    scheduleEvent(context, alarm.id, false);
                }
            }
        }

        public void restoreLockService(Context context) {
            ensureSettings(context);
            // Status 0 means the overlay is off, so the service is not started.
            if (style.status != 0) {
                ContextCompat.startForegroundService(context, new Intent(context, OnLock_Service.class));
            }
        }

        public void restoreCountdownService(Context context) {
            ensureSettings(context);
            if (getCurrentEvent() != null) {
                AfterminWidgetProvider.Updater.startCountdownService(context);
            }
        }

        /** Redraws both widget kinds. */
        public void restoreWidgets(Context context) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            AfterminWidgetProvider.Updater.setRedraw(true);
            new AfterminWidgetProvider().onUpdate(context, manager,
                    manager.getAppWidgetIds(new ComponentName(context, AfterminWidgetProvider.class)));
            new ClockWidgetProvider().onUpdate(context, manager,
                    manager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class)));
        }

        public void updateWidgets(Context context) {
            restoreWidgets(context);
        }

        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
        }

        public void setFallbackTypeface(Typeface typeface) {
            this.fallbackTypeface = typeface;
        }

        private PendingIntent alarmIntent(Context context, int id) {
            Intent intent = new Intent(context, OnLock_Service.class);
            // Both the action and the request code carry the id, so each alarm has its own
            // PendingIntent. clearEvents builds the same one to cancel it.
            intent.setAction("com.alrilin.gogogo" + id);
            // The service reads an alarm's action only from an intent with extras.
            intent.putExtra("requestCode", id);
            // A foreground-service PendingIntent: the started service must call startForeground
            // soon after it starts.
            return PendingIntent.getForegroundService(context, id, intent, ClockWidgetProvider.getPendingIntentFlags());
        }
    }

    public static StyleSettings settings() {
        return settings.getStyle();
    }

    public static List<AlarmData> alarmList() {
        return settings.getAlarms();
    }

    /** The alarm with this id; -1 is the next enabled alarm. */
    private static AlarmData findAlarm(int id) {
        // Among alarms with the same next time, the earlier one in the list is kept.
        AlarmData found = null;
        for (AlarmData alarm : settings.alarms) {
            // Any other id returns the first alarm with that id. An id no alarm has, such as -2,
            // gives null.
            if (id != -1 && alarm.id == id) {
                return alarm;
            }
            if (id == -1 && alarm.enabled != 0 && (found == null || eventMillis(alarm) < eventMillis(found))) {
                found = alarm;
            }
        }
        return found;
    }

    /** The alarm's text, or null when there is no such alarm. */
    public static String alarmTitle(int id) {
        AlarmData alarm = findAlarm(id);
        return alarm == null ? null : alarm.label();
    }

    /** The alarm's time of day: 24-hour in mode 0, 12-hour otherwise. */
    public static String alarmTimeText(int id, int mode) {
        AlarmData alarm = findAlarm(id);
        if (alarm == null) {
            return "";
        }
        if (mode == 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale.
            return String.format(Locale.US, "%02d:%02d", alarm.hour, alarm.minute);
        }
        // Hour 0 shows as 12 AM, 12 as 12 PM, 13 as 1 PM.
        int hour = alarm.hour % 12 == 0 ? 12 : alarm.hour % 12;
        return String.format(Locale.US, "%d:%02d %s", hour, alarm.minute, alarm.hour < 12 ? "AM" : "PM");
    }

    /** Time left until the alarm, brief in mode 1; null when there is no such alarm. */
    public static String remainTimeText(Context context, int id, int mode) {
        AlarmData alarm = findAlarm(id);
        if (alarm == null) {
            return null;
        }
        return settings.formatRemaining(context, eventMillis(alarm) - System.currentTimeMillis(), mode == 1);
    }

    /** The alarm's next time: today, or tomorrow once today's has come; 0 without an alarm. */
    public static long eventMillis(AlarmData alarm) {
        if (alarm == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(now);
        time.set(Calendar.HOUR_OF_DAY, alarm.hour);
        time.set(Calendar.MINUTE, alarm.minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // An alarm due at the very millisecond of now counts as tomorrow's. At 08:00:00.000, an
        // 08:00 alarm gives the next day.
        if (time.getTimeInMillis() <= now) {
            // add rolls over into the next month and year.
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time.getTimeInMillis();
    }

    /** The overlay's text: the time left, and in the large label the alarm's time before it. */
    public static String eventText(Context context, AlarmData alarm, boolean large) {
        String remaining = settings.formatRemaining(context, eventMillis(alarm) - System.currentTimeMillis(), true);
        return large ? alarmTimeText(alarm.id, 0) + " " + remaining : remaining;
    }

    /** The string resource of that name, "" when there is none. */
    public static String stringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    /** Reloads the alarms from the saved settings, the next to go off first. */
    public static void refreshAlarms(Context context) {
        String saved = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("alarms", "");
        ArrayList<AlarmData> loaded = new ArrayList<>();
        // An empty save splits into one empty entry, which has one field and is skipped.
        for (String entry : saved.split(";")) {
            String[] fields = entry.split(",");
            // An entry with the wrong field count is skipped. A field that isn't a number throws.
            if (fields.length == 5) {
                loaded.add(new AlarmData(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4]));
            }
        }
        // The order follows the current time, so it changes as alarms pass.
        loaded.sort(Comparator.comparingLong(alrilin::eventMillis));
        // The list is cleared and refilled in place, so holders of getAlarms() keep a live list.
        settings.alarms.clear();
        settings.alarms.addAll(loaded);
    }

    /** No alarm is pending any more. */
    public static void resetAlarmIndex(Context context) {
        OnLock_Service.OverlayController.setPendingAlarmIndex(-1);
    }

    /** The notification rows drop the alarm view. */
    public static void clearAlarm(Context context) {
        OnLock_Service.OverlayController.buildWidgetUpdate(context, -2, false);
    }

    /** After a shown alarm's time passed: reload, schedule every enabled alarm's next time, rebuild the notification. */
    public static void updateAlarm(Context context, int alarmIndex, boolean alarmView) {
        refreshAlarms(context);
        settings.restoreAlarms(context);
        OnLock_Service.OverlayController.buildWidgetUpdate(context, -2, alarmView);
    }

    public static boolean settingsLoaded() {
        return settingsLoaded;
    }

    public static void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        StyleSettings style = settings.style;
        StyleSettings defaults = new StyleSettings();
        refreshAlarms(context);
        // Colours saved by an older version may be fewer than 56; resetSettings fills the rest.
        String colors = prefs.getString("colors", null);
        style.colors = colors == null ? defaults.colors : parseInts(colors);
        style.fontSize = prefs.getInt("fontSize", defaults.fontSize);
        style.fontType = prefs.getInt("fontType", defaults.fontType);
        style.textScale = prefs.getInt("textScale", defaults.textScale);
        style.dialX = prefs.getInt("dialX", defaults.dialX);
        style.dialY = prefs.getInt("dialY", defaults.dialY);
        style.status = prefs.getInt("status", defaults.status);
        style.layoutStyle = prefs.getInt("layoutStyle", defaults.layoutStyle);
        style.displayMode = prefs.getInt("displayMode", defaults.displayMode);
        String indexes = prefs.getString("alarmIndexes", null);
        style.alarmIndexes = indexes == null ? defaults.alarmIndexes : parseInts(indexes);
        style.backgroundChoice = prefs.getString("backgroundChoice", defaults.backgroundChoice);
        // The countdown state is read here, although saveSettings does not write it.
        settings.currentEventId = prefs.getInt("currentEvent", -1);
        settings.counter = prefs.getInt("counter", 0);
        // resetSettings is still to run. ensureSettings and onCreate call it next.
        settingsLoaded = true;
    }

    private static int[] parseInts(String saved) {
        // An empty string gives an empty array, because "".split would yield one empty field that
        // doesn't parse.
        return saved.isEmpty() ? new int[0] : Arrays.stream(saved.split(", ")).mapToInt(Integer::parseInt).toArray();
    }

    /** Fills what the loaded settings lack with the defaults. */
    public static void resetSettings() {
        StyleSettings style = settings.style;
        StyleSettings defaults = new StyleSettings();
        // For example, 40 saved colours keep their values in 0-39 and take the defaults in 40-55.
        // A longer array stays as it is.
        if (style.colors.length < defaults.colors.length) {
            System.arraycopy(style.colors, 0, defaults.colors, 0, style.colors.length);
            style.colors = defaults.colors;
        }
        if (style.alarmIndexes.length < defaults.alarmIndexes.length) {
            System.arraycopy(style.alarmIndexes, 0, defaults.alarmIndexes, 0, style.alarmIndexes.length);
            style.alarmIndexes = defaults.alarmIndexes;
        }
    }

    /** Loads the settings once, for callers that can start in a fresh process. */
    static void ensureSettings(Context context) {
        // The flag lives only as long as the process, so a new process loads again.
        if (!settingsLoaded) {
            loadSettings(context);
            resetSettings();
        }
    }

    public static boolean widgetIdsLoaded() {
        return widgetIdsLoaded;
    }

    public static void loadWidgetIds(Context context) {
        // The always list loads last, so its value wins for a widget id found in both files.
        widgetIds.clear();
        loadWidgetIdsFrom(context, WIDGET_IDS_FILE);
        loadWidgetIdsFrom(context, ALWAYS_IDS_FILE);
        widgetIdsLoaded = true;
    }

    public static boolean alwaysIdsLoaded() {
        return alwaysIdsLoaded;
    }

    /** Adds the id list kept in that file of the app's files, when there is one. */
    public static void loadWidgetIdsFrom(Context context, String file) {
        // A missing file throws FileNotFoundException, which is an IOException.
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), file))) {
            widgetIds.loadFromXML(in);
        } catch (IOException e) {
            // No list was kept in that file.
        }
        if (ALWAYS_IDS_FILE.equals(file)) {
            alwaysIdsLoaded = true;
        }
    }

    public static int getFirstSliderChanges() {
        return firstSliderChanges;
    }

    public static void setFirstSliderChanges(int changes) {
        firstSliderChanges = changes;
    }

    public static int getSecondSliderChanges() {
        return secondSliderChanges;
    }

    public static void setSecondSliderChanges(int changes) {
        secondSliderChanges = changes;
    }

    public static int getThirdSliderChanges() {
        return thirdSliderChanges;
    }

    public static void setThirdSliderChanges(int changes) {
        thirdSliderChanges = changes;
    }

    public static void setTypefaceLoaded(boolean loaded) {
        typefaceLoaded = loaded;
    }

    public static void setFallbackTypefaceLoaded(boolean loaded) {
        fallbackTypefaceLoaded = loaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are read fresh on each create. onPause has already saved what was changed
        // before.
        loadSettings(this);
        resetSettings();
        setContentView(R.layout.activity_main);
        StyleSettings style = settings.getStyle();
        SeekBar first = findViewById(R.id.seekbar1);
        // Progress is set before the listeners are attached, so loading doesn't count as a slider
        // change.
        first.setProgress(style.fontSize);
        first.setOnSeekBarChangeListener(new FirstSeekBarListener());
        SeekBar second = findViewById(R.id.seekbar2);
        second.setProgress(style.textScale);
        second.setOnSeekBarChangeListener(new SecondSeekBarListener());
        SeekBar third = findViewById(R.id.seekbar3);
        third.setProgress(style.layoutStyle);
        third.setOnSeekBarChangeListener(new ThirdSeekBarListener());
        Handler handler = new Handler(getMainLooper());
        // Both fonts arrive later, on the main thread through this handler.
        FontsContractCompat.requestFont(MAIN_FONT, new TypefaceLoadCallback(this), handler);
        FontsContractCompat.requestFont(FALLBACK_FONT, new TypefaceFallbackCallback(), handler);
        startLockService();
        showAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From now on getIntent returns this intent.
        setIntent(intent);
        startLockService();
        showAlarm(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Alarms and style are saved each time the screen leaves. The countdown state is not.
        settings.saveSettings(this);
    }

    /**
     * Starts the overlay service; a missing permission is asked for first, one at a time, and the
     * service is told so that it brings the app back once it is granted.
     */
    private void startLockService() {
        Intent service = new Intent(this, OnLock_Service.class);
        // Only one permission screen opens per call. The next start asks for the next permission.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            service.putExtra("bPermission", true);
        } else if (!hasUsageAccess(this)) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            service.putExtra("bPermission1", true);
        } else {
            settings.restoreLockService(this);
            return;
        }
        ContextCompat.startForegroundService(this, service);
    }

    /** The alarm screen shows that alarm, a notification or list row its alarm, anything else the next one. */
    private void showAlarm(Intent intent) {
        String uniqid = intent.getStringExtra("Uniqid");
        int id = -1;
        if ("AlarmReceiver".equals(uniqid)) {
            id = intent.getIntExtra("alarmindex", -1);
            OnLock_Service.OverlayController.setPendingAlarmIndex(id);
        } else if ("ClickWidget".equals(uniqid)) {
            int row = intent.getIntExtra("nStatusRow", 0);
            int[] rows = settings.getStyle().alarmIndexes;
            // A row out of range, or a row set to -1, shows the next enabled alarm.
            id = row >= 0 && row < rows.length ? rows[row] : -1;
        } else if (intent.hasExtra("EXTRA_ID")) {
            // A list widget's row: its position among the alarm ids that Widget_Service listed.
            int row = intent.getIntExtra("EXTRA_ID", -1);
            ArrayList<Integer> rows = ClockWidgetProvider.helper.getRowAlarmIds();
            id = row >= 0 && row < rows.size() ? rows.get(row) : -1;
        }
        String title = alarmTitle(id);
        TextView text = findViewById(R.id.alarmtext);
        // When no alarm has the id, the Noalarms text is shown.
        text.setText(title == null ? getString(R.string.Noalarms) : title + "\n" + alarmTimeText(id, 0));
    }
}
