/*
 * Loads one native content ad through the Google Mobile Ads SDK and renders it into a
 * caller-supplied RelativeLayout as a video, interstitial or banner layout. initAdOptions starts
 * the load and forwards the loaded ad and later SDK events to the registered AdCallbackListener,
 * and the caller then hands that ad to showAdView. Image ads, and video ads with no video content,
 * run a one-second countdown on AdTimeHandler that decrements times until the view is removed and
 * onAdClosed fires; pauseAd and startAd stop and resume it. The fields holding the ad, its view,
 * its container, the listener and the handler are shared by the callbacks, the handler and both
 * destroy methods, so an instance tracks one ad and one view at a time.
 */
package com.sollano.uu.admob;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.sollano.uu.R;

import java.lang.ref.WeakReference;

public class AdUtils
{

    /**
     * The app id goes to MobileAds.initialize in init, and the unit id goes to the AdLoader in
     * initAdOptions.
     */
    private final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    public static final String SP_AD = "isShowAd";
    public static final String SP_AD_DURATION = "duration_ad";

    /**
     * Seconds left on the countdown. The int overload of showAdView sets it, and each handler tick
     * decrements it and shows it in tvTime.
     */
    private int times;
    /**
     * The view most recently built by showAdView. The handler looks up tvTime in it, and both
     * removal paths detach it.
     */
    private NativeContentAdView adView;
    /**
     * The ad delivered by the loader; destroy() releases it and sets it to null.
     */
    private NativeContentAd contentAd;
    /**
     * Assigned only after a view has been added to the container, so timeout removal targets the
     * layout that actually holds adView.
     */
    private RelativeLayout adRoot;
    /**
     * Read at the moment each callback fires, so nulling it in destroy(RelativeLayout) silences
     * any later events.
     */
    private AdCallbackListener listener;
    /**
     * Created lazily by the countdown paths; while it is null, pauseAd and startAd do nothing.
     */
    private AdTimeHandler adTimeHandler;


    /**
     * In showAdView, any value other than Video or Interstitial, null included, falls through to
     * the banner layout.
     */
    public enum AdType
    {
        Interstitial, Banner, Video
    }


    /**
     * Any exception from SDK initialization is printed and swallowed, so the caller gets no
     * failure signal here.
     */
    public void init(Context context)
    {
        try
        {
            MobileAds.initialize(context.getApplicationContext(), ADMOB_APP_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stores the listener and fires one asynchronous native content ad request. Results come back
     * only through the anonymous callbacks registered below.
     */
    public void initAdOptions(Context context, final AdCallbackListener listener)
    {
        try
        {
            this.listener = listener;
            NativeAdOptions.Builder builder = new NativeAdOptions.Builder();
            builder.setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT);
            VideoOptions.Builder option = new VideoOptions.Builder();
            //自定义视频播放UI
            option.setCustomControlsRequested(false);
            //视频默认不静音
            option.setStartMuted(false);
            builder.setVideoOptions(option.build());
            new AdLoader.Builder(context.getApplicationContext(), ADMOB_AD_UNIT_ID)
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener()
                    {
                        @Override
                        public void onContentAdLoaded(NativeContentAd contentAd)
                        {
                            // Kept so destroy() can release it later. The caller receives the same
                            // object and must pass it to showAdView.
                            AdUtils.this.contentAd = contentAd;
                            if (AdUtils.this.listener != null)
                            {
                                AdUtils.this.listener.onAdLoaded(contentAd);
                            }
                        }
                    })
                    .withNativeAdOptions(builder.build())
                    .withAdListener(new AdListener()
                    {
                        @Override
                        public void onAdFailedToLoad(int errorCode)
                        {
                            if (AdUtils.this.listener != null)
                            {
                                AdUtils.this.listener.onAdFailedToLoad(errorCode);
                            }
                            // After a failure, this releases any ad held from an earlier load and
                            // stops a running countdown.
                            destroy();
                        }

                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            if (AdUtils.this.listener != null)
                            {
                                AdUtils.this.listener.onAdClosed();
                            }
                            // Releases the ad and countdown but leaves adView attached; only
                            // destroy(RelativeLayout) detaches the view.
                            destroy();
                        }

                        @Override
                        public void onAdClicked()
                        {
                            super.onAdClicked();
                            if (AdUtils.this.listener != null)
                            {
                                AdUtils.this.listener.onAdClicked();
                            }
                            // Stops ticking but keeps the handler, so a later startAd resumes from
                            // the current value of times.
                            if (AdUtils.this.adTimeHandler != null)
                            {
                                AdUtils.this.adTimeHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        @Override
                        public void onAdImpression()
                        {
                            super.onAdImpression();

                        }
                    }).build()
                    .loadAd(new AdRequest.Builder().build());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Releases the ad and cancels pending ticks, nulling both fields. Views and the listener are
     * left untouched.
     */
    private void destroy()
    {
        try
        {
            if (contentAd != null)
            {
                contentAd.destroy();
                contentAd = null;
            }

            if (adTimeHandler != null)
            {
                adTimeHandler.removeCallbacksAndMessages(null);
                adTimeHandler = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * The view is removed and the container hidden only when both are non-null. The listener is
     * cleared in every case that doesn't throw.
     */
    public void destroy(RelativeLayout adRoot)
    {
        try
        {
            destroy();
            if (adRoot != null && adView != null)
            {
                adRoot.removeView(adView);
                adRoot.setVisibility(View.GONE);
                adView = null;
            }
            listener = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Drops pending ticks without changing times, so the countdown can continue from where it
     * stopped.
     */
    public void pauseAd()
    {

        if (adTimeHandler != null)
        {
            adTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Posts one tick after one second, and each tick reposts itself while times is above zero.
     * Each call starts another chain, so pair it with a preceding pauseAd.
     */
    public void startAd()
    {
        if (adTimeHandler != null)
        {
            adTimeHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    //按类型创建广告视图并添加到 adRoot 中
    public ViewGroup showAdView(RelativeLayout adRoot, final NativeContentAd contentAd, AdType adType, boolean showCancelBtn)
    {

        // If building throws, the error is printed and the method returns the adView field as it
        // stood before this call, either the previous view or null.
        try
        {
            if (adType == AdType.Video)
            {
                adView = showVideoAd(adRoot, contentAd);
            }
            else if (adType == AdType.Interstitial)
            {
                adView = showImageAd(adRoot, contentAd);
            }
            else
            {
                adView = showBannerAd(adRoot, contentAd, showCancelBtn);
            }

            if (adView != null)
            {
                // The ad view fills the whole container.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                adRoot.addView(adView, params);
                this.adRoot = adRoot;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return adView;
    }

    /**
     * Sets the countdown length first because showVideoAd reads times when seeding tvTime. The
     * cancel flag is fixed at true, which only the banner layout uses.
     */
    public void showAdView(RelativeLayout adRoot, final NativeContentAd contentAd, AdType adType, int times)
    {
        this.times = times;
        showAdView(adRoot, contentAd, adType, true);

    }

    //视频广告：有视频时播放结束后移除，否则倒计时 times 秒后自动消失
    private NativeContentAdView showVideoAd(RelativeLayout adRoot, final NativeContentAd contentAd)
    {
        // Inflated with no parent; showAdView supplies the layout params when it adds the view.
        LayoutInflater inflater = LayoutInflater.from(adRoot.getContext().getApplicationContext());
        final NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.layout_ad, null);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
        // A missing body or advertiser leaves its slot INVISIBLE, keeping its space, instead of
        // GONE.
        if (contentAd.getBody() == null)
        {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        }
        else
        {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(contentAd.getBody());
        }
        if (contentAd.getAdvertiser() == null)
        {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        }
        else
        {
            ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        adView.setNativeAd(contentAd);


        // hasVideoContent decides between following the video lifecycle and running the countdown.
        VideoController mediaController = contentAd.getVideoController();

        // Create a new VideoLifecycleCallbacks object and pass it to the
        // VideoController. The VideoController will call methods on this
        // object when events occur in the video lifecycle.
        //创建一个新的VideoLifecycleCallbacks对象，并将它传递给VideoController。当视频生命周期中发生事件时，视频控制器将调用该对象上的方法
        if (mediaController.hasVideoContent())
        {
            mediaController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks()
            {
                @Override
                public void onVideoStart()
                {
                    super.onVideoStart();
                    if (listener != null)
                    {
                        listener.onVideoStart();
                    }
                }

                @Override
                public void onVideoEnd()
                {
                    super.onVideoEnd();
                    if (listener != null)
                    {
                        listener.onVideoEnd();
                    }
                    // At the end of the video, the listener is notified, the ad is released and
                    // the view is detached from this method's adRoot. The adView field and the
                    // container's visibility are left unchanged.
                    destroy();
                    adRoot.removeView(adView);
                }
            });
        }
        else
        {
            TextView textView = (TextView) adView.findViewById(R.id.tvTime);
            // The label is seeded with times only when it is not already visible. Example: with
            // times = 5 it shows 5, then 4, 3, 2, 1, 0 at one-second ticks, and the view is
            // removed on the tick that reaches 0.
            if (textView.getVisibility() != View.VISIBLE)
            {
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(this.times));
            }

            // The handler is reused if present. Clearing its queue keeps a single tick chain
            // running, and setAdUtils renews the weak reference that AdTimeHandler.destroy clears.
            if (adTimeHandler == null)
            {
                adTimeHandler = new AdTimeHandler();
            }
            adTimeHandler.removeCallbacksAndMessages(null);
            adTimeHandler.setAdUtils(this);
            adTimeHandler.sendEmptyMessageDelayed(0, 1000);
        }
        return adView;
    }

    //插屏图片广告，倒计时 times 秒后自动消失
    private NativeContentAdView showImageAd(RelativeLayout adRoot, final NativeContentAd contentAd)
    {
        // Uses the same layout as video but binds only the media view; headline, body and
        // advertiser are not filled.
        LayoutInflater inflater = LayoutInflater.from(adRoot.getContext().getApplicationContext());
        final NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.layout_ad, null);


        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        adView.setNativeAd(contentAd);

        // The label is made visible without text, so it shows the layout's own text until the
        // first tick writes times.
        TextView textView = (TextView) adView.findViewById(R.id.tvTime);
        if (textView.getVisibility() != View.VISIBLE)
        {
            textView.setVisibility(View.VISIBLE);
        }
        if (adTimeHandler == null)
        {
            adTimeHandler = new AdTimeHandler();
        }
        adTimeHandler.removeCallbacksAndMessages(null);
        adTimeHandler.setAdUtils(this);
        adTimeHandler.sendEmptyMessageDelayed(0, 1000);


        return adView;
    }

    //横幅广告，按需显示关闭按钮，点击移除控件
    private NativeContentAdView showBannerAd(final RelativeLayout adRoot, final NativeContentAd contentAd, boolean showBtn)
    {
        LayoutInflater inflater = LayoutInflater.from(adRoot.getContext().getApplicationContext());
        // Banner uses a different layout, one that includes a logo view.
        final NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.ad_unified, null);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setLogoView(adView.findViewById(R.id.ad_app_icon));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ImageButton imageButton = (ImageButton) adView.findViewById(R.id.btn_ad_cancel);
        if (showBtn)
        {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The cancel button releases the ad and detaches the view but neither notifies
                    // the listener nor clears this instance's fields.
                    if (contentAd != null)
                    {
                        contentAd.destroy();
                    }
                    if (adRoot != null)
                    {
                        adRoot.removeView(adView);
                    }
                }
            });
        }
        else
        {
            imageButton.setVisibility(View.GONE);
        }
        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
        if (contentAd.getBody() == null)
        {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        }
        else
        {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(contentAd.getBody());
        }
        // A missing logo is set to GONE and collapses, unlike the body and advertiser, which stay
        // INVISIBLE.
        if (contentAd.getLogo() == null)
        {
            adView.getLogoView().setVisibility(View.GONE);
        }
        else
        {
            ((ImageView) adView.getLogoView()).setImageDrawable(contentAd.getLogo().getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        if (contentAd.getAdvertiser() == null)
        {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        }
        else
        {
            ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(contentAd);
        return adView;
    }

    /**
     * Static handler that holds AdUtils only weakly, with each message acting as a one-second
     * tick. Its no-arg Handler constructor binds it to the Looper of the thread that first builds
     * an image ad or a video ad without video.
     */
    private static class AdTimeHandler extends Handler
    {
        private WeakReference<AdUtils> adUtilsWeakReference;

        void setAdUtils(AdUtils adUtils)
        {
            this.adUtilsWeakReference = new WeakReference<>(adUtils);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // A tick arriving after the reference was cleared or collected is dropped, which ends
            // the countdown silently.
            if (adUtilsWeakReference == null || adUtilsWeakReference.get() == null)
            {
                return;
            }
            final AdUtils adUtils = adUtilsWeakReference.get();

            // Decrements before displaying: with times = 3, the first tick shows 2 and the third
            // tick shows 0 and ends the countdown.
            adUtils.times--;
            TextView textView = (TextView) adUtils.adView.findViewById(R.id.tvTime);
            textView.setText(String.valueOf(adUtils.times));
            if (textView != null)
            {
                textView.setText(String.valueOf(adUtils.times));
                if (adUtils.times <= 0)
                {
                    destroy(adUtils);
                }
                else
                {
                    // Reschedules itself; this self-posting is the only thing that keeps the
                    // countdown going.
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
            else
            {
                destroy(adUtils);
            }
        }

        /**
         * On timeout, releases the ad, detaches the view, notifies onAdClosed and tears down the
         * handler itself.
         */
        private void destroy(AdUtils adUtils)
        {
            if (adUtils.contentAd != null)
            {
                adUtils.contentAd.destroy();
            }
            if (adUtils.adRoot != null)
            {
                adUtils.adRoot.removeView(adUtils.adView);
            }
            if (adUtils.listener != null)
            {
                adUtils.listener.onAdClosed();
            }

            // Clearing the reference makes any tick still in flight return at the null check
            // above.
            adUtilsWeakReference.clear();
            removeCallbacksAndMessages(null);
            // Dropping AdUtils' reference forces the next countdown display to create a fresh
            // handler.
            adUtils.adTimeHandler = null;
        }
    }
}
