package com.fenveren.permissionmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String GRANTED = "PermissionManager.PermissionRequestCallbackInternal(PERMISSION_GRANTED)";
    private static final String DENIED = "PermissionManager.PermissionRequestCallbackInternal(PERMISSION_DENIED)";

    /**
     * Built anew for each test, because JUnit creates a new instance of this class for every test
     * method.
     */
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @Test
    public void theSystemsAnswerToTheStorageRequestReachesUnity() {
        PermissionManager.grantPermission(game, 0);
        // Runs what grantPermission left on the main looper, so the request's activity has been
        // started before answer() takes its intent.
        shadowOf(Looper.getMainLooper()).idle();
        answer(PackageManager.PERMISSION_GRANTED);
        // The same enum 0 is asked again. The first answer came only as a result intent, so the
        // test expects a second request to answer.
        PermissionManager.grantPermission(game, 0);
        shadowOf(Looper.getMainLooper()).idle();
        answer(PackageManager.PERMISSION_DENIED);

        // Messages are expected in the order the answers were given: granted first, then denied.
        assertEquals(Arrays.asList(GRANTED, DENIED), UnityMessages.sent());
    }

    @Test
    public void anAlreadyGrantedPermissionOrAnUnknownEnumIsAnsweredAtOnce() {
        // Enum 1 is answered DENIED at once; the test's name calls it an unknown enum.
        PermissionManager.grantPermission(game, 1);
        // Once the application holds WRITE_EXTERNAL_STORAGE, enum 0 is answered GRANTED without
        // asking.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionManager.grantPermission(game, 0);

        assertEquals(Arrays.asList(DENIED, GRANTED), UnityMessages.sent());
        // Neither call started a permission activity.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    /** Gives the system dialog's answer to the permission request that the game's activity made. */
    private void answer(int result) {
        // receiveResult on the started request is how Robolectric delivers the dialog's answer
        // back to the activity.
        Intent request = shadowOf(game).getNextStartedActivity();
        // The answer carries one storage permission and its result in the extras the platform's
        // permission activity uses.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, answer);
        // Runs what the result left queued, so its message is logged before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
