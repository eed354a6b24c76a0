/*
 * Receives the result of the main font request. The typeface is stored in the settings and marked
 * loaded, the widget helper is flagged for refresh, and then widgets are updated with the context
 * given at construction. A failed request changes nothing.
 */
package com.alrilin;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

public final class TypefaceLoadCallback extends FontsContractCompat.FontRequestCallback {
    final Context context;

    TypefaceLoadCallback(Context context) {
        this.context = context;
    }

    @Override // androidx.core.provider.FontsContractCompat.FontRequestCallback
    public void onTypefaceRetrieved(Typeface typeface) {
        alrilin.settings.setTypeface(typeface);
        alrilin.setTypefaceLoaded(true);
        ClockWidgetProvider.helper.setNeedsRefresh(true);
        alrilin.settings.updateWidgets(this.context);
    }

    @Override // androidx.core.provider.FontsContractCompat.FontRequestCallback
    public void onTypefaceRequestFailed(int reason) {
    }
}
