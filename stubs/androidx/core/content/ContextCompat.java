package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Stand-in for the AndroidX helper of the same name, which no registry here serves: only the two
 * members the app calls, handed on to the platform.
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static Drawable getDrawable(Context context, int id) {
        // Needs API 21, unlike AndroidX's own fallback.
        return context.getDrawable(id);
    }
}
