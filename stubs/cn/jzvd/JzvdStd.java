/*
 * Stand-in for cn.jzvd.JzvdStd, the standard view of the app's customised video player (no served
 * version has its listeners). A frame holding the thumbnail, shown unless a video plays; the
 * app's listeners hear completion, errors and load info (what 1 / extra 2 when loading starts,
 * what 0 / extra 3 when it is ready).
 */
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JzvdStd extends Jzvd {

    public final ImageView thumbImageView;

    private OnCompleteListener onCompleteListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    public JzvdStd(Context context) {
        this(context, null);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    void onStateChanged() {
        boolean showing = currentState == STATE_PLAYING || currentState == STATE_PAUSE;
        thumbImageView.setVisibility(showing ? INVISIBLE : VISIBLE);
    }

    @Override
    void onInfo(int what, int extra) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(what, extra);
        }
    }

    @Override
    void onError() {
        if (onErrorListener != null) {
            onErrorListener.onError();
        }
    }

    @Override
    void onComplete() {
        if (onCompleteListener != null) {
            onCompleteListener.onComplete();
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnErrorListener {
        void onError();
    }

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }
}
