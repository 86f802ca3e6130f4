/*
 * Stand-in for com.bigkoo.convenientbanner.holder.CBViewHolderCreator (the banner library is not
 * served): names a banner page's layout and makes the holder for each inflated page.
 */
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {

    Holder<?> createHolder(View itemView);

    int getLayoutId();
}
