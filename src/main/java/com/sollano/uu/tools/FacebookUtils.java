/*
 * Builds share links for content and opens the Facebook share dialog for them. getShareShortUrl
 * picks a URL route from episodeNo. showFacebookDialog registers a result callback on the caller's
 * CallbackManager before showing a link share, and reports success or failure through AlertUtils
 * toasts while the activity is still alive.
 */
package com.sollano.uu.tools;

import android.app.Activity;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FacebookUtils {

    public static String getShareShortUrl(int id, int episodeNo, int position, String cateName) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://share.example/#/");
        // episodeNo picks the route. For id 5, position 2 and name "name": 0 gives
        // short?id=5&index=2&token=name, 3 gives movie?id=5 with no index, 4 gives
        // variety?id=5&index=2, and any other value gives ?id=5&index=2.
        switch (episodeNo) {
            case 0:
                sb.append("short?id=");
                sb.append(id);
                sb.append("&index=");
                sb.append(position);
                sb.append("&token=");
                sb.append(cateName);
                return sb.toString();
            case 3:
                sb.append("movie?id=");
                sb.append(id);
                return sb.toString();
            case 4:
                sb.append("variety?id=");
                sb.append(id);
                break;
            default:
                sb.append("?id=");
                sb.append(id);
                break;
        }
        sb.append("&index=");
        sb.append(position);
        return sb.toString();
    }

    public static void showFacebookDialog(final Activity activity, CallbackManager callbackManager, String shareUrl) {
        ShareDialog shareDialog = new ShareDialog(activity);
        // The callback only fires if the calling activity forwards its activity results to this
        // same CallbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Skips the toast once the activity is finishing.
                if (activity != null && !activity.isFinishing()) {
                    AlertUtils.alert(activity, "分享成功!");
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                if (activity != null && !activity.isFinishing()) {
                    AlertUtils.alert(activity, "分享失败，请重试!");
                }
            }
        });
        // Nothing is shown when the dialog cannot display link content, and in that case no
        // callback arrives.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .build();
            shareDialog.show(linkContent);
        }
    }
}
