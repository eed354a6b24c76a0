/*
 * Callback interface that receives a Toast object through onToast.
 */
package com.alrilin;

import android.widget.Toast;

public interface ToastListener {
    void onToast(Toast toast);
}
