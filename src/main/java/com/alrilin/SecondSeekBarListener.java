/*
 * Handles the second style slider. A change made by the user is written to the style's second
 * slider progress, and every progress change, including ones set from code, raises the shared
 * second-slider change counter by one. Touch start and stop only reject a null bar.
 */
package com.alrilin;

import android.widget.SeekBar;

import kotlin.jvm.internal.Intrinsics;

public final class SecondSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    SecondSeekBarListener() {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "arg0");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "arg0");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
        Intrinsics.checkNotNullParameter(seekBar, "arg0");
        if (fromUser) {
            alrilin.settings.getStyle().setSecondSliderProgress(val);
        }
        alrilin.setSecondSliderChanges(alrilin.getSecondSliderChanges() + 1);
    }
}
