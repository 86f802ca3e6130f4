/*
 * Stand-in for com.bigkoo.convenientbanner.holder.Holder (the banner library is not served): one
 * banner page. The banner calls initView once with the page's view, then updateUI with its item.
 */
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public abstract class Holder<T> {

    public final View itemView;

    public Holder(View itemView) {
        this.itemView = itemView;
    }

    public abstract void initView(View itemView);

    public abstract void updateUI(T data);
}
