package com.alrilin;

import android.content.Context;
import android.graphics.Typeface;

import b.e.i.f_2;

/**
 * Runs when the main typeface finishes loading.
 */
public final class TypefaceLoadCallback extends f_2.c_2 {
    final Context context;

    TypefaceLoadCallback(Context context) {
        this.context = context;
    }

    @Override // b.e.i.f_2.c_2
    public void b(Typeface typeface) {
        // The typeface and loaded flag are set before widgets are asked to redraw, so the redraw
        // uses it.
        alrilin.settings.setTypeface(typeface);
        alrilin.setTypefaceLoaded(true);
        ClockWidgetProvider.helper.setNeedsRefresh(true);
        alrilin.settings.updateWidgets(this.context);
    }

    /**
     * Failure is ignored; the loaded flag stays as it was.
     */
    @Override // b.e.i.f_2.c_2
    public void a(int i) {
    }
}
