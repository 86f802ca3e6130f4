/*
 * Shows short toast messages through one shared Toast built on the application context, reusing it
 * by swapping its text.
 */
package com.sollano.uu.tools;

import android.content.Context;
import android.widget.Toast;

import com.sollano.uu.base.BaseApplication;

public class AlertUtils {


    /**
     * Created lazily on the first alert and kept for the life of the process.
     */
    private static Toast toast = null;

    public static void alert(String message) {
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT);
        }else {
            toast.setText(message);
        }
        toast.show();
    }

    public static void alert(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT);
        }else {
            toast.setText(message);
        }
        toast.show();
    }

}
