package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages that reached Unity, read from the UnityPlayer stand-in's log. */
public final class UnityMessages {

    public static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until that many messages reached Unity, as the plug-ins send them from an AsyncTask. */
    public static List<String> await(int count) throws InterruptedException {
        for (int waited = 0; sent().size() < count && waited < 10000; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return sent();
    }
}
