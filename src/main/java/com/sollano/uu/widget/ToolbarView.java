/*
 * Inflates a toolbar layout into itself and exposes its back button, title text and menu text. The
 * back button gets a handler only through setDisplayHomeAsUpEnabled(true), and the menu text is
 * shown by setMenuTitle and removed by hideMenuTitle.
 */
package com.sollano.uu.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollano.uu.R;

public class ToolbarView extends RelativeLayout {

    private ImageButton ibBack;
    private TextView tvTitle;
    private TextView tvMenu;

    public ToolbarView(Context context) {
        this(context, null);
    }

    public ToolbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the layout's views children of this toolbar, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true);
        ibBack = findViewById(R.id.ib_back);
        tvMenu = findViewById(R.id.tvMenu);
        tvTitle = findViewById(R.id.tv_toolbar);
    }

    /**
     * Passing false adds nothing and does not remove a handler set earlier.
     */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (enabled) {
            ibBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A themed or wrapped context is unwrapped down to its Activity.
                    Context context = getContext();
                    while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    // If no Activity is found, the click does nothing; otherwise it triggers the
                    // Activity's back handling.
                    Activity activity = context instanceof Activity ? (Activity) context : null;
                    if (activity != null) {
                        activity.onBackPressed();
                    }

                }
            });
        }
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    public void setMenuTitle(String menuTitle) {
        // Setting a menu title first shows the menu text if it was hidden.
        if (tvMenu.getVisibility()!=VISIBLE){
            tvMenu.setVisibility(VISIBLE);
        }
        tvMenu.setText(menuTitle);

    }
    public String getMenuText(){
        return tvMenu.getText().toString();
    }

    public void hideMenuTitle(){
        // GONE also frees the menu's space in the layout.
        if (tvMenu.getVisibility()!=GONE){
            tvMenu.setVisibility(GONE);
        }
    }

    public void setMenuListener(OnClickListener listener) {
        tvMenu.setOnClickListener(listener);
    }
}
