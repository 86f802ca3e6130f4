/*
 * Abstract callback for one native content ad's loading, click, video and close events; click and
 * video start default to no-ops.
 */
package com.sollano.uu.admob;

import com.google.android.gms.ads.formats.NativeContentAd;

public abstract class AdCallbackListener
{


    public abstract void onAdLoaded(NativeContentAd contentAd);

    public abstract void onAdFailedToLoad(int errorCode);

    public void onAdClicked()
    {

    }

    public void onVideoStart()
    {
    }

    public abstract void onVideoEnd();

    public abstract void onAdClosed();
}
