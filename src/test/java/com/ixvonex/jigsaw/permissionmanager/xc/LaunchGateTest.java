/*
 * Tests the launch gate through Launcher.openApp(), which starts the manifest's launcher activity
 * and returns the intent it hands over to. Each test starts a local ConfigServer and points
 * Constants.URL at it before opening the app. A status of 1 leads to WebActivity with the status
 * and url saved. Another status leads to the Unity game, and a failed request falls back to the
 * status and url saved earlier.
 */
package com.ixvonex.jigsaw.permissionmanager.xc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    private ConfigServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // A fresh server on a free loopback port for each test; stopServer stops it after each
        // one.
        server = new ConfigServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void status1SavesTheUrlAndOpensItsWebPage() throws Exception {
        // The url is served with tab characters, and the assertions below expect them gone from
        // both the saved and the loaded url.
        server.put("app", "1", "https://example.org/\tpuzzle\t");
        Constants.URL = server.urlFor("app");

        Intent next = Launcher.openApp();

        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", SharedPreferencesUtil.getString(context, Constants.Status, ""));
        assertEquals("https://example.org/puzzle", SharedPreferencesUtil.getString(context, Constants.Url, ""));
        assertEquals("https://example.org/puzzle", Launcher.loadedUrl(next));
    }

    @Test
    public void anotherStatusOpensTheGame() throws Exception {
        server.put("app", "0", "https://example.org/");
        Constants.URL = server.urlFor("app");

        assertEquals(UnityPlayerActivity.class.getName(), Launcher.openApp().getComponent().getClassName());
    }

    @Test
    public void aFailedRequestFallsBackToTheSavedStatus() throws Exception {
        // No answer was put for this appId, so the server replies 404; with nothing saved yet, the
        // gate opens the game.
        Constants.URL = server.urlFor("unknown");
        assertEquals(UnityPlayerActivity.class.getName(), Launcher.openApp().getComponent().getClassName());

        // Saving status 1 and a url by hand stands in for an earlier successful launch; after
        // another failed request the gate follows them.
        SharedPreferencesUtil.saveString(context, Constants.Status, "1");
        SharedPreferencesUtil.saveString(context, Constants.Url, "https://example.org/saved");
        Intent next = Launcher.openApp();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.org/saved", Launcher.loadedUrl(next));
    }
}
