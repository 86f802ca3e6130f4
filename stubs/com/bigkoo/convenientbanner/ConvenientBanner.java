/*
 * Stand-in for com.bigkoo.convenientbanner.ConvenientBanner (the banner library is not served): a
 * ViewPager of pages made by a CBViewHolderCreator, with page indicators, turning to the next page
 * every given number of milliseconds while turning, and a click callback with the page's position.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends RelativeLayout {

    public enum PageIndicatorAlign { ALIGN_PARENT_RIGHT }

    private final ViewPager viewPager;
    private final LinearLayout indicatorGroup;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable turnPage = this::turnPage;

    private CBViewHolderCreator creator;
    private List<T> data = new ArrayList<>();
    private int[] indicatorIds;
    private OnItemClickListener onItemClickListener;
    private long turningDuration = 3000;
    private boolean turning;

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorGroup = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(indicatorGroup, params);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicators();
            }
        });
    }

    public ConvenientBanner<T> setPages(CBViewHolderCreator holderCreator, List<T> datas) {
        creator = holderCreator;
        data = datas;
        viewPager.setAdapter(new Pages());
        showIndicators();
        return this;
    }

    /** Drawables for a page: not selected, selected. */
    public ConvenientBanner<T> setPageIndicator(int[] pageIndicatorIds) {
        indicatorIds = pageIndicatorIds;
        showIndicators();
        return this;
    }

    /**
     * This stub ignores the align argument and always moves the indicators to the right, since its
     * enum has only ALIGN_PARENT_RIGHT; the library's enum also offers ALIGN_PARENT_LEFT and
     * CENTER_HORIZONTAL, and its banner places the indicators as the argument asks.
     */
    public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
        LayoutParams params = (LayoutParams) indicatorGroup.getLayoutParams();
        params.removeRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_RIGHT);
        indicatorGroup.setLayoutParams(params);
        return this;
    }

    public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public boolean isTurning() {
        return turning;
    }

    /** Turns again at the last interval given. */
    public void startTurning() {
        startTurning(turningDuration);
    }

    public void startTurning(long duration) {
        stopTurning();
        turningDuration = duration;
        turning = true;
        handler.postDelayed(turnPage, duration);
    }

    public void stopTurning() {
        turning = false;
        handler.removeCallbacks(turnPage);
    }

    private void turnPage() {
        if (data.size() > 1) {
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % data.size(), true);
        }
        handler.postDelayed(turnPage, turningDuration);
    }

    private void showIndicators() {
        if (indicatorIds == null || indicatorIds.length < 2) {
            return;
        }
        while (indicatorGroup.getChildCount() > data.size()) {
            indicatorGroup.removeViewAt(indicatorGroup.getChildCount() - 1);
        }
        while (indicatorGroup.getChildCount() < data.size()) {
            indicatorGroup.addView(new ImageView(getContext()));
        }
        for (int i = 0; i < data.size(); i++) {
            int id = i == viewPager.getCurrentItem() ? indicatorIds[1] : indicatorIds[0];
            ((ImageView) indicatorGroup.getChildAt(i)).setImageResource(id);
        }
    }

    private class Pages extends PagerAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(getContext()).inflate(creator.getLayoutId(), container, false);
            Holder<T> holder = (Holder<T>) creator.createHolder(view);
            holder.initView(view);
            holder.updateUI(data.get(position));
            view.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            });
            container.addView(holder.itemView);
            return holder.itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
