package com.alrilin;

import android.graphics.Typeface;

import b.e.i.f_2;

/**
 * Stores the fallback typeface and marks it loaded; unlike the main callback, no widget refresh.
 */
public final class TypefaceFallbackCallback extends f_2.c_2 {
    TypefaceFallbackCallback() {
    }

    @Override // b.e.i.f_2.c_2
    public void b(Typeface typeface) {
        alrilin.settings.setFallbackTypeface(typeface);
        alrilin.setFallbackTypefaceLoaded(true);
    }

    /**
     * Failure is ignored.
     */
    @Override // b.e.i.f_2.c_2
    public void a(int i) {
    }
}
