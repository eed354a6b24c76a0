/*
 * After a boot-completed or quick power-on broadcast, asks the shared alarm settings to restore
 * alarms, then the lock service, then the countdown service, then widgets, each with the receiving
 * context. Every other action is ignored, and a null intent fails the not-null check before the
 * action is read.
 */
package com.alrilin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceBootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNull(intent);
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")) {
            alrilin.AlarmSettings alarmSettings = alrilin.settings;
            alarmSettings.restoreAlarms(context);
            alarmSettings.restoreLockService(context);
            alarmSettings.restoreCountdownService(context);
            alarmSettings.restoreWidgets(context);
        }
    }
}
