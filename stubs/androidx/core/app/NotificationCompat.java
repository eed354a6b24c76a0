package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Stand-in for the AndroidX notification builder, which no registry here serves. The builder keeps
 * the short member names the app calls and builds a real Notification with Notification.Builder.
 */
public final class NotificationCompat {
    private NotificationCompat() {
    }

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Content intent. */
        public Builder h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Small icon. */
        public Builder r(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content title. */
        public Builder i(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content view, before Android 12. */
        public Builder g(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        /** Custom content view. */
        public Builder k(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        /** Custom big content view. */
        public Builder l(RemoteViews views) {
            builder.setCustomBigContentView(views);
            return this;
        }

        /** Auto-cancel. */
        public Builder e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Ongoing. */
        public Builder p(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Priority. */
        public Builder q(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
