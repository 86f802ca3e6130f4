/*
 * Looks up the device's public IP on a background thread, then on the main thread saves it to
 * shared preferences and reports it to the server with device details. doInBackground fetches a
 * lookup page and pulls the first dotted IPv4 address out of it. onPostExecute stores that string
 * under the preference IP key and calls doHttpAction, which builds the request map and sends it
 * through ActionApi. The outcome of that request is only logged.
 */
package com.sollano.uu.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sollano.basetools.NetworkUtil;
import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.CallBackListener;
import com.sollano.retrofitutils.api.ActionApi;
import com.sollano.retrofitutils.response.AddHistoryResponse;
import com.sollano.uu.db.UserDBManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * ip地址工具类，获取ip地址、保存ip地址以及网络请求保存ip信息
 */
public class IpUtils extends AsyncTask<Void, Void, String> {

    private SPHelper spHelper;
    private String version;
    private String channel;

    /**
     * Reads the app version and channel sent with every report and opens the preference store. A
     * NameNotFoundException is printed and not rethrown.
     */
    public IpUtils(Context context) {
        try {
            version = ToolUtils.INSTANCE.getAppVersionName(context);
            channel = ToolUtils.INSTANCE.getAppChannel(context);
            spHelper = new SPHelper(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs off the main thread because getNetIp blocks on network I/O. The result is an empty
        // string, never null, when the lookup fails.
        return getNetIp();
    }

    @Override
    protected void onPostExecute(String ip) {
        super.onPostExecute(ip);
        // When the lookup found nothing, an empty string is both stored and reported.
        spHelper.setString(Constants.INSTANCE.getSHARE_KEY_PREFERENCE_IP(), ip);
        doHttpAction(ip);
    }


    public void doHttpAction(String ip) {
        Map<String, String> params = new HashMap<>();
        params.put("ip", ip);
        params.put("deviceId", Build.ID);
        // The token is put in only when a cached user exists; otherwise the key is absent from the
        // map.
        UserInfoResponse userInfoResponse = UserDBManager.query();
        if (userInfoResponse != null) {
            params.put("token", userInfoResponse.token);
        }
        String wifiMacAddress = NetworkUtil.getWifiMacAddress();
        params.put("macAddress", wifiMacAddress);
        params.put("version", version);
        params.put("platform", "mobile-android");
        params.put("channel", channel);
        // Formats in the device's default time zone as 24-hour local time in year-month-day order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        params.put("visitingTime", sdf.format(new Date()));
        ActionApi.INSTANCE.doHttpAction(params, new CallBackListener<AddHistoryResponse>() {
            @Override
            public void onSuccess(AddHistoryResponse bean) {
                LogCat.INSTANCE.e("激活成功....");
            }

            @Override
            public void onFailed(@Nullable Throwable errorMessage) {
                LogCat.INSTANCE.e("激活失败....");
            }
        });
    }


    /**
     * 获取公网IP
     */
    public String getNetIp() {
        // Stays empty unless a 200 response contains a matching address, so every failure path
        // returns this empty string.
        String ip = "";
        String ipLookupUrl = "http://pv.sohu.com/cityjson?ie=utf-8";

        StringBuilder inputLine = new StringBuilder();
        String read;
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedReader in = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader;
        try {
            url = new URL(ipLookupUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (urlConnection.getResponseCode() == 200) {
                inputStream = urlConnection.getInputStream();
                inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                in = new BufferedReader(inputStreamReader);
                // Reads the whole body line by line, keeping the line breaks, before matching.
                while ((read = in.readLine()) != null) {
                    inputLine.append(read + "\n");
                }
                // Each of the four octets is limited to 0–255: 25[0-5] covers 250–255, 2[0-4]\d
                // covers 200–249, and 1\d{2} or [1-9]?\d cover 0–199. find() takes the first such
                // address anywhere in the body.
                Pattern p = Pattern.compile(
                        "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))");
                Matcher m = p.matcher(inputLine.toString());

                if (m.find()) {
                    ip = m.group();
                }

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Only the raw stream is closed, because the readers wrapped around it hold no
                // separate resource. disconnect runs even when no stream was opened.
                if (inputStream != null)
                    inputStream.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log.e("getNetIp", ip);
        return ip;
    }

}
