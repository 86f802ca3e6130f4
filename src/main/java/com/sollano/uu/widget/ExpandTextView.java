/*
 * Shows a block of text cut to a set number of lines, with a clickable bar under it that animates
 * the text open to its full height and back. setText pins the text's height to maxLine line
 * heights and registers a pre-draw listener. On a later frame that listener reads the real line
 * count into contentLine, then either hides the bar for short text or caps the lines with an
 * ellipsis. Each click on the bar or the view flips isExpand and animates the height and the bar's
 * rotation together from contentLine, so expanding is meaningful only after setText and a laid-out
 * frame.
 */
package com.sollano.uu.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollano.uu.R;

/**
 * 自定义控件：一个带展开功能的控件
 *
 */
public class ExpandTextView extends LinearLayout implements View.OnClickListener {

    public static final String TAG = ExpandTextView.class.getSimpleName();
    public static final int DEFAULT_TEXT_SIZE = 12;
    public static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    public static final int DEFAULT_LINE_NUM = 3;
    public static final int DEFAULT_MARGIN_TOP = 30;
    private Drawable mIcon;
    private TextView mTextView;

    private String text;
    private int textColor;
    private float textSize;
    private int maxLine;
    /**
     * Stays 0 until the pre-draw listener sees a laid-out TextView; destroy sets it back to 0.
     */
    private int contentLine = 0; // 描述了内容的总行数
    /**
     * Observer captured at the last setText; only its liveness is checked, and the listener is
     * removed through the TextView's current observer.
     */
    private ViewTreeObserver viewTreeObserver;
    private RelativeLayout relativeLayout;
    private boolean isExpand = false;
    private OnPreDrawListener listener;

    public ExpandTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    /**
     * defStyle is passed as the default style attribute with no default style resource, so the
     * four-argument constructor's style resource is not used.
     */
    private void init(AttributeSet attrs, int defStyle) {
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandTextView, defStyle, 0);
        textColor = a.getColor(R.styleable.ExpandTextView_etv_textColor, DEFAULT_TEXT_COLOR);
        textSize = a.getDimensionPixelOffset(R.styleable.ExpandTextView_etv_textSize, DEFAULT_TEXT_SIZE);
        maxLine = a.getInt(R.styleable.ExpandTextView_etv_maxLine, DEFAULT_LINE_NUM);
        mIcon = a.getDrawable(R.styleable.ExpandTextView_etv_icon);
        text = a.getString(R.styleable.ExpandTextView_etv_text);
        if (mIcon == null) {
            mIcon = getContext().getResources().getDrawable(R.drawable.ic_text_expand);
        }
        a.recycle();
        initViewAttribute();
    }

    private void initViewAttribute() {
        mTextView = new TextView(getContext());
        mTextView.setText(text);
        mTextView.setTextColor(textColor);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The 1.2 multiplier is part of getLineHeight, so every height later computed from a line
        // count includes it.
        mTextView.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams layoutParams = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(mTextView, layoutParams);
        //init button
        relativeLayout = new RelativeLayout(this.getContext());
        // Bar height and icon size are raw pixels, not density-scaled.
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, 60);
        addView(relativeLayout, barParams);
        relativeLayout.setClickable(true);
        ImageView iv = new ImageView(getContext());
        iv.setBackgroundDrawable(mIcon);
        RelativeLayout.LayoutParams iconParams =
                new RelativeLayout.LayoutParams(30, 20);
        iconParams.topMargin = DEFAULT_MARGIN_TOP;
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(iv, iconParams);
        // Both the bar and the whole view send clicks to onClick, which toggles only for these two
        // sources.
        relativeLayout.setOnClickListener(this);
        this.setOnClickListener(this);
    }

    // 对外设置文本内容
    public void setText(String text) {
        mTextView.setText(text);
        initTextView();
    }

    // 对外设置文本内容
    public void setText(SpannableString text) {
        mTextView.setText(text);
        initTextView();
    }

    /**
     * Example: maxLine 3 and a 20 px line height give a fixed 60 px height, so the text is clipped
     * to three lines until the listener runs. Each call creates and adds a new listener.
     */
    private void initTextView() {
        int min = maxLine * mTextView.getLineHeight();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, min);
        mTextView.setLayoutParams(layoutParams); // 重要
        viewTreeObserver = mTextView.getViewTreeObserver();
        listener = new OnPreDrawListener();
        viewTreeObserver.addOnPreDrawListener(listener);
    }


    @Override
    public void onClick(View v) {
        if (v == relativeLayout || v == this) {
            flexibleHeight();
        }
    }

    /**
     * Resets the TextView to unlimited lines and no text, unhooks the pending listener and forgets
     * the line count; any exception is printed rather than thrown.
     */
    public void destroy() {
        try {
            mTextView.setMaxLines(Integer.MAX_VALUE);
            mTextView.setText(null);
            if (viewTreeObserver != null) {
                mTextView.getViewTreeObserver().removeOnPreDrawListener(listener);
                viewTreeObserver = null;
            }
            this.text = null;
            this.contentLine = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class OnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            // Once a count is known and the stored observer is dead, the frame is let through
            // without touching the layout.
            if (viewTreeObserver != null && !viewTreeObserver.isAlive() && contentLine != 0) {
                return true; // ViewTreeObserver 已失效
            }
            contentLine = mTextView.getLineCount();
            // A line count of 0 means the text is not laid out yet. The listener stays registered
            // and tries again on the next frame. Each listener removes itself, from the observer the
            // view holds now (the one kept at setText dies once a detached view is attached).
            if (contentLine != 0 && viewTreeObserver != null) {
                mTextView.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            // A count of 0 also takes this branch, so before layout the text gets wrap content and
            // the bar is hidden; since the listener stays registered, a later frame with the real
            // count can still switch to the long branch.
            if (contentLine <= maxLine) {
                relativeLayout.setVisibility(View.INVISIBLE);
                LayoutParams layoutParams = (LayoutParams) mTextView.getLayoutParams();
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                mTextView.setLayoutParams(layoutParams);
                // Removes the whole view's click toggle; short text has nothing to expand.
                setOnClickListener(null);
            } else {
                relativeLayout.setVisibility(View.VISIBLE);
                // Long text: lines capped at maxLine with an ellipsis at the end.
                mTextView.setMaxLines(maxLine);
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                relativeLayout.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    private void flexibleHeight() {
        float from = 0f, to = 180f;
        isExpand = !isExpand; // 调转
        int targetHeight;
        if (isExpand) {
            // Example: 8 lines of 20 px give a 160 px target; the line cap is lifted first so the
            // extra lines can show while the height grows.
            targetHeight = contentLine * mTextView.getLineHeight();
            mTextView.setMaxLines(contentLine);
        } else {
            // Collapsing keeps the lines uncapped until the animation ends, so text is not cut
            // before the height has shrunk.
            targetHeight = maxLine * mTextView.getLineHeight();
            from = 180f;
            to = 0f;
        }
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mTextView.getHeight(), targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                params.height = value;
                mTextView.setLayoutParams(params);
            }
        });
        ObjectAnimator animator = ObjectAnimator.ofFloat(relativeLayout, "rotation", from, to);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.play(animator).with(valueAnimator);
        animatorSet.start();

        // Added after start, which still works because the 300 ms animation ends on a later frame.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // isExpand is read at the end, so if another click flipped it meanwhile the cap is
                // not reapplied.
                if (!isExpand) {
                    mTextView.setMaxLines(maxLine);
                }
            }
        });
    }
}
