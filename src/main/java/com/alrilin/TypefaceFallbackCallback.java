/*
 * Receives the result of an asynchronous font request. A retrieved typeface becomes the settings'
 * fallback typeface and the fallback-loaded flag is set; a failed request changes nothing, so that
 * flag keeps its previous value.
 */
package com.alrilin;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

public final class TypefaceFallbackCallback extends FontsContractCompat.FontRequestCallback {
    TypefaceFallbackCallback() {
    }

    @Override // androidx.core.provider.FontsContractCompat.FontRequestCallback
    public void onTypefaceRetrieved(Typeface typeface) {
        alrilin.settings.setFallbackTypeface(typeface);
        alrilin.setFallbackTypefaceLoaded(true);
    }

    @Override // androidx.core.provider.FontsContractCompat.FontRequestCallback
    public void onTypefaceRequestFailed(int reason) {
    }
}
