package com.ixvonex.jigsaw.permissionmanager.xc;

import android.content.Intent;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the README, left out of the plain test run:
 * mvn -B test -Dtest=LaunchExample -Dstatus=1 -Durl=https://example.org/
 * The config server stand-in answers the given status and url; the app is opened as Android's
 * launcher opens it, and where the launch gate leads is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        ConfigServer server = new ConfigServer();
        try {
            server.put("example", System.getProperty("status", "1"), System.getProperty("url", "https://example.org/"));
            Constants.URL = server.urlFor("example");

            Intent next = Launcher.openApp();
            if (WebActivity.class.getName().equals(next.getComponent().getClassName())) {
                System.out.println("LAUNCH: web page " + Launcher.loadedUrl(next));
            } else {
                System.out.println("LAUNCH: the game, " + next.getComponent().getClassName());
            }
        } finally {
            server.stop();
        }
    }
}
