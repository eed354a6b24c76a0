package com.alrilin;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        alrilin a = Robolectric.buildActivity(alrilin.class).setup().get();
        TextView t = a.findViewById(R.id.alarmtext);
        System.out.println("TEXT " + t.getText());
    }
}
