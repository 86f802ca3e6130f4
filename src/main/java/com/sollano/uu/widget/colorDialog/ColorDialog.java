/*
 * Builds a title-less dialog in code: a white root with a padded header (hidden image above a
 * white title), a centred grey content text, and a row holding a negative and a positive button.
 * The header starts grey, and the image and both buttons start hidden; setImageTitle and the two
 * listener setters reveal their views. Each button hands this dialog to its listener and does not
 * dismiss it, so listeners close it themselves. The listener setters return the dialog for
 * chaining.
 */
package com.sollano.uu.widget.colorDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message dialog: an optional image and title in a coloured header, the text, and up to two
 * buttons whose listeners get the dialog.
 */
public class ColorDialog extends Dialog {

    public interface OnPositiveListener {
        void onClick(ColorDialog dialog);
    }

    public interface OnNegativeListener {
        void onClick(ColorDialog dialog);
    }

    private final LinearLayout header;
    private final ImageView imageTitle;
    private final TextView title;
    private final TextView content;
    private final Button positive;
    private final Button negative;

    public ColorDialog(Context context) {
        super(context);
        // Must precede setContentView, since Dialog rejects window feature requests after content
        // is added.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, the padding for header and content.
        int pad = DisplayUtil.dp2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        header.setPadding(pad, pad, pad, pad);
        imageTitle = new ImageView(context);
        imageTitle.setVisibility(View.GONE);
        header.addView(imageTitle);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        header.addView(title);
        root.addView(header);
        content = new TextView(context);
        content.setTextColor(Color.DKGRAY);
        content.setTextSize(15);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        root.addView(content);
        LinearLayout buttons = new LinearLayout(context);
        negative = new Button(context);
        negative.setVisibility(View.GONE);
        positive = new Button(context);
        positive.setVisibility(View.GONE);
        // Width 0 with weight 1 gives visible buttons equal shares; a GONE button takes none, so a
        // lone button fills the row.
        buttons.addView(negative, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(positive, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        // Replaces the window's default background so only the root's white is drawn.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Header colour until setColor is called.
        setColor(Color.GRAY);
    }

    public void showTitle(boolean show) {
        title.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the text to the header's TextView, as the window's own title is switched off.
     */
    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /** Colour of the header. */
    public void setColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setImageTitle(int resId) {
        imageTitle.setImageResource(resId);
        imageTitle.setVisibility(View.VISIBLE);
    }

    public void setContentText(CharSequence text) {
        content.setText(text);
    }

    public void setContentGravity(int gravity) {
        content.setGravity(gravity);
    }

    public ColorDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        positive.setText(text);
        positive.setVisibility(View.VISIBLE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button shows but does nothing when tapped.
                if (listener != null) listener.onClick(ColorDialog.this);
            }
        });
        return this;
    }

    public ColorDialog setNegativeListener(CharSequence text, final OnNegativeListener listener) {
        negative.setText(text);
        negative.setVisibility(View.VISIBLE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(ColorDialog.this);
            }
        });
        return this;
    }
}
