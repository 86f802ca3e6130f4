/*
 * Builds and shows the app's dialogs and returns them so that callers can dismiss them later. The
 * quality picker puts a RecyclerView list into an AlertDialog. The error and warning dialogs all
 * go through showDialog and differ only in their color resource and in whether a second, negative
 * button is added.
 */
package com.sollano.uu.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sollano.uu.R;
import com.sollano.uu.adapter.QualityAdapter;
import com.sollano.uu.bean.VideoPlayBean;
import com.sollano.uu.widget.colorDialog.ColorDialog;

import java.util.ArrayList;

/**
 * The app's dialogs; each is shown as soon as it is made.
 */
public class DialogUtils {

    /**
     * The list of qualities (heights) to pick from.
     */
    public static AlertDialog showVideoQualityDialog(Activity activity, ArrayList<VideoPlayBean.VideoUrlInfo> videoUrls,
                                                     QualityAdapter.OnItemClickListener listener) {
        // The list is built in code and becomes the whole content of the dialog, and the caller's
        // listener is handed to QualityAdapter for item clicks.
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        QualityAdapter adapter = new QualityAdapter(videoUrls);
        adapter.setOnItemClickListener(listener);
        recyclerView.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(recyclerView).create();
        dialog.show();
        return dialog;
    }

    public static ColorDialog showErrorDialog(Context context, String msg, String posText, ColorDialog.OnPositiveListener positiveListener,
                                              String negText, ColorDialog.OnNegativeListener negativeListener) {
        return showDialog(context, R.color.color_type_wrong, msg, posText, positiveListener, negText, negativeListener);
    }

    public static ColorDialog showErrorDialog(Context context, String msg, String posText, ColorDialog.OnPositiveListener positiveListener) {
        // Passing null as negText makes showDialog leave out the negative button, which gives a
        // one-button dialog.
        return showDialog(context, R.color.color_type_wrong, msg, posText, positiveListener, null, null);
    }

    public static ColorDialog showWarnDialog(Context context, String msg, String posText, ColorDialog.OnPositiveListener positiveListener,
                                             String negText, ColorDialog.OnNegativeListener negativeListener) {
        return showDialog(context, R.color.color_type_warning, msg, posText, positiveListener, negText, negativeListener);
    }

    public static ColorDialog showWarnDialog(Context context, String msg, String posText, ColorDialog.OnPositiveListener positiveListener) {
        return showDialog(context, R.color.color_type_warning, msg, posText, positiveListener, null, null);
    }

    private static ColorDialog showDialog(Context context, int color, String msg, String posText, ColorDialog.OnPositiveListener positiveListener,
                                          String negText, ColorDialog.OnNegativeListener negativeListener) {
        ColorDialog dialog = new ColorDialog(context);
        dialog.showTitle(false);
        // The color argument is a resource id, which is turned here into a color value from the
        // context's resources.
        dialog.setColor(context.getResources().getColor(color));
        // Error and warning dialogs share this icon, so only the color tells them apart.
        dialog.setImageTitle(R.mipmap.icon_warning);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentText(msg);
        dialog.setPositiveListener(posText, positiveListener);
        // The negative button is added only when its text is given; a listener on its own does not
        // add it.
        if (negText != null) {
            dialog.setNegativeListener(negText, negativeListener);
        }
        // The dialog is shown before it is returned, so callers receive one that is already on
        // screen.
        dialog.show();
        return dialog;
    }
}
