/*
 * Acts as a launch screen that fetches a JSON config on a background thread and then, after a
 * two-second delay, opens either WebActivity or the Unity player. The worker thread stores status
 * and url in fields and in SharedPreferences, then posts what 0 on success or -1 on any failure to
 * mHandler. The handler uses the fresh status, or the last saved one after a failure, and picks
 * WebActivity only when that status equals "1". The JPush SDK is initialised before the fetch
 * starts.
 */
package com.ixvonex.jigsaw.permissionmanager.xc;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeRichActivity extends Activity {

    /**
     * Written by the worker thread and read by the handler and timer tasks; empty until the fetch
     * or the stored value fills them.
     */
    String status = "";
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JPushInterface.init(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fetch runs asynchronously, so onCreate returns at once and the next screen is chosen
        // later in mHandler.
        getWebUrl();
    }

    private void getWebUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL mURL = new URL(Constants.URL);
                    conn = (HttpURLConnection) mURL.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and read each give up after ten seconds, which bounds how long the
                    // screen waits before falling back to the saved status.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);

                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        InputStream in = conn.getInputStream();
                        String result = getStringFromInputStream(in);
                        // An empty 200 body is treated like a failure and falls back to the saved
                        // status.
                        if (result.length() == 0) {
                            Message msg = new Message();
                            msg.what = -1;
                            mHandler.sendMessage(msg);
                        } else {
                            try {
                                JSONObject json = new JSONObject(result);
                                // getString throws JSONException when either key is missing, which
                                // leads to the -1 path before anything is saved.
                                status = json.getString("status");
                                url = json.getString("url");
                                // Tab characters are stripped from the url before it is stored.
                                url = url.replace("\t", "");
                                SharedPreferencesUtil.saveString(getApplicationContext(), Constants.Status, status);
                                SharedPreferencesUtil.saveString(getApplicationContext(), Constants.Url, url);
                                Message msg = new Message();
                                msg.what = 0;
                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                Message msg = new Message();
                                msg.what = -1;
                                mHandler.sendMessage(msg);
                            }
                        }
                    } else {
                        // Non-200 responses are thrown so the catch below sends the same -1
                        // message as other failures.
                        throw new NetworkErrorException("response status is " + responseCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, closes it, and decodes the bytes
     * with the platform default charset.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        //把读取的内容存在缓存区
        byte[] buff = new byte[1024];
        int len = 0;
        while ((len = is.read(buff)) != -1) {
            os.write(buff, 0, len);
        }
        is.close();
        String s = os.toString();
        os.close();
        return s;
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there even
     * though messages come from the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // Only the exact string "1" selects the web screen; anything else, including
                    // empty, opens the game.
                    if (status.equals("1")) {
                        gotoTrue();
                    } else {
                        gotoMain();
                    }
                    break;
                case -1:
                    // On failure the last stored status decides, so a device that once received
                    // "1" still opens the web screen offline. With nothing stored, the status
                    // defaults to empty and the game opens.
                    status = SharedPreferencesUtil.getString(MakeRichActivity.this, Constants.Status, "");
                    if (status.equals("1")) {
                        gotoTrue();
                    } else {
                        gotoMain();
                    }
                    break;
            }
        }
    };

    /**
     * Waits two seconds on a timer thread, reloads status and url from preferences, then starts
     * WebActivity and closes this screen; the intent carries no extras.
     */
    private void gotoTrue() {

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // The current field values serve as defaults, so after a failed fetch the saved
                // url is loaded here too.
                status = SharedPreferencesUtil.getString(getApplicationContext(), Constants.Status, status);
                url = SharedPreferencesUtil.getString(getApplicationContext(), Constants.Url, url);

                Intent intent = new Intent(MakeRichActivity.this, WebActivity.class);
                // NEW_TASK accompanies a start made from the timer thread; cancelling afterwards
                // lets that thread end.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                timer.cancel();
            }
        };
        timer.schedule(task, 2000);
    }

    /**
     * Same two-second delay as gotoTrue, but opens the Unity player activity instead.
     */
    private void gotoMain() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(MakeRichActivity.this, UnityPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                timer.cancel();
            }
        };
        timer.schedule(task, 2000);
    }
}
