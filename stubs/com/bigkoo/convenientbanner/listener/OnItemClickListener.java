/*
 * Stand-in for com.bigkoo.convenientbanner.listener.OnItemClickListener (the banner library is not
 * served): hears a click on a banner page.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {

    void onItemClick(int position);
}
