package com.alrilin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

/**
 * Receives screen on and off broadcasts and updates the lock screen services.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Adjusts lock-screen helper work when the display turns on or off.
     *
     * @param context Receiver context.
     * @param intent Broadcast intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNull(intent);
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
            // Each service is touched only while it reports running.
            if (OnLock_ServiceCountdown.helper.isRunning()) {
                OnLock_ServiceCountdown.helper.runTick();
            }
            if (OnLock_Service.OverlayController.getRunning()) {
                OnLock_Service.OverlayController.refreshAll();
            }
            return;
        }
        // Only screen on and screen off are handled; any other action does nothing.
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
            return;
        }
        if (OnLock_ServiceCountdown.helper.isRunning()) {
            OnLock_ServiceCountdown.helper.stopTicking();
        }
        if (!OnLock_Service.OverlayController.getRunning()) {
            return;
        }
        // Look for an enabled alarm that goes off within the next 24 hours
        Iterator<alrilin.AlarmData> it = alrilin.settings.getAlarms().iterator();
        boolean found = false;
        while (it.hasNext()) {
            alrilin.AlarmData next = it.next();
            // A disabled alarm, with zero in its enabled field, is skipped.
            if (next.getEnabled() != 0) {
                alrilin.AlarmSettings alarmSettings = alrilin.settings;
                Intrinsics.checkNotNullExpressionValue(next, "i");
                long triggerTime = alarmSettings.getNextTriggerTime(next);
                long currentTimeMillis = System.currentTimeMillis();
                // Both bounds are strict: an alarm exactly now or exactly 24 hours
                // ahead does not count.
                if (triggerTime > currentTimeMillis && triggerTime < currentTimeMillis + DateUtils.DAY_IN_MILLIS) {
                    found = true;
                    break;
                }
            }
        }
        // The overlay refresh keeps running while an enabled alarm is due within a day; otherwise
        // it is cancelled.
        if (found) {
            return;
        }
        OnLock_Service.OverlayController.cancelOverlayRefresh();
    }
}
