package b.e.i;

import android.graphics.Typeface;
import android.os.Handler;

/**
 * Stand-in for the font-provider contract. The font provider service is a host that can't be had
 * here, so a request resolves the family on this device with Typeface.create and answers through
 * the callback on the given handler.
 */
public final class f_2 {
    /** Failure reason when the request names no family. */
    private static final int FAIL_REASON_MALFORMED_QUERY = 3;

    private f_2() {
    }

    /** Callback of a typeface request. */
    public abstract static class c_2 {
        /** The typeface was retrieved. */
        public abstract void b(Typeface typeface);

        /** The request failed with the given reason. */
        public abstract void a(int reason);
    }

    /** Requests the typeface of the family; an empty family fails. */
    public static void a(String family, c_2 callback, Handler handler) {
        if (family == null || family.isEmpty()) {
            handler.post(() -> callback.a(FAIL_REASON_MALFORMED_QUERY));
            return;
        }
        Typeface typeface = Typeface.create(family, Typeface.NORMAL);
        handler.post(() -> callback.b(typeface));
    }
}
