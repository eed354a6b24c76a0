/*
 * Launches the app under Robolectric and prints its visible state rather than asserting anything.
 * It prints the launcher activity's alarm text and three sliders, the countdown widget's text and
 * the alarm-list widget's rows to standard output. Each screen or widget view goes through save,
 * which lays it out at a fixed size, draws it into a bitmap and writes a PNG under target/start/.
 * Native graphics mode makes those drawings hold real pixels.
 */
package com.alrilin;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays Android's part. It launches the launcher activity, places one of
 * each widget, prints what they show and saves their pictures under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and filled before they are read.
        alrilin activity = Robolectric.buildActivity(alrilin.class, launch).setup().get();
        // Runs work the activity posted to the main looper, so the printed texts are the ones it
        // settles on.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Activity: " + ((TextView) activity.findViewById(R.id.alarmtext)).getText());
        int[] sliders = {R.id.seekbar1, R.id.seekbar2, R.id.seekbar3};
        for (int id : sliders) {
            SeekBar slider = activity.findViewById(id);
            // The content description labels each slider in the output, followed by its progress
            // and its maximum.
            System.out.println("  slider " + slider.getContentDescription() + ": " + slider.getProgress() + " of " + slider.getMax());
        }
        save(activity.getWindow().getDecorView(), "activity");

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // createWidget makes the shadow manager place the widget and run the provider's update, so
        // the returned id's view already holds what the provider drew.
        int countdown = shadowOf(manager).createWidget(AfterminWidgetProvider.class, R.layout.hellowidget_layout1);
        // The widget shows its text as a picture, so the text is rebuilt here from the same state.
        // With no current event it is the Noalarms string. Otherwise it is the time left until
        // Updater's alarm time in the long form (3723000 ms prints as 1:02:03), then the event's
        // label.
        alrilin.AlarmData event = alrilin.appState.getCurrentEvent();
        System.out.println("Countdown widget: " + (event == null ? context.getString(R.string.Noalarms)
                : alrilin.appState.formatRemaining(context, AfterminWidgetProvider.Updater.getAlarmTime() - System.currentTimeMillis(), false) + " " + event.label()));
        save(shadowOf(manager).getViewFor(countdown), "countdown-widget");

        int list = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.clockwidget_layout);
        // The adapter intent carries the list widget's id and is given both to the service's start
        // and to onGetViewFactory.
        Intent adapter = new Intent(context, Widget_Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list);
        Widget_Service service = Robolectric.buildService(Widget_Service.class, adapter).create().get();
        // The rows are read on the next line, so the factory must load them first.
        service.onGetViewFactory(adapter).onDataSetChanged();
        // The rows come back untyped, so each one is cast to IngredientItem below.
        List<?> rows = Widget_Service.ingredientsOf(service);
        System.out.println("Alarm-list widget: " + rows.size() + " row(s)");
        for (Object row : rows) {
            Widget_Service.IngredientItem item = (Widget_Service.IngredientItem) row;
            System.out.println("  " + item.getName() + "  " + item.getQuantity());
        }
    }

    private static void save(View view, String name) throws Exception {
        // A view that reports 0 for a side gets 540 pixels for that side instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 540;
        int height = view.getHeight() > 0 ? view.getHeight() : 540;
        // Measuring with EXACTLY and then laying out places every child inside width by height
        // before draw is called.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        // Creates target/start on the first run, since FileOutputStream cannot create missing
        // directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }
}
