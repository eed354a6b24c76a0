package androidx.core.provider;

import android.graphics.Typeface;
import android.os.Handler;

/**
 * Stand-in for the AndroidX font-provider contract, which no registry here serves. The font provider
 * service is a host that can't be had here, so a request resolves the family on this device with
 * Typeface.create and answers through the callback on the given handler.
 */
public final class FontsContractCompat {
    /** Failure reason when the request names no family. */
    private static final int FAIL_REASON_MALFORMED_QUERY = 3;

    private FontsContractCompat() {
    }

    /** Callback of a typeface request. */
    public abstract static class FontRequestCallback {
        public abstract void onTypefaceRetrieved(Typeface typeface);

        public abstract void onTypefaceRequestFailed(int reason);
    }

    /** Requests the typeface of the family; an empty family fails. */
    public static void requestFont(String family, FontRequestCallback callback, Handler handler) {
        if (family == null || family.isEmpty()) {
            handler.post(() -> callback.onTypefaceRequestFailed(FAIL_REASON_MALFORMED_QUERY));
            return;
        }
        // Unknown families get a fallback typeface here instead of failing.
        Typeface typeface = Typeface.create(family, Typeface.NORMAL);
        handler.post(() -> callback.onTypefaceRetrieved(typeface));
    }
}
