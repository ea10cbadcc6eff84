/*
 * Asks Android for one runtime permission on behalf of Unity and reports the outcome as a string
 * message to a Unity object's callback method. grantPermission maps the request code to a
 * permission through getPermissionStringFromEnumInt. It replies at once when the OS predates
 * runtime permissions or the permission is already held. Otherwise it adds a headless fragment:
 * the fragment's onStart issues the request, and its result callback sends the answer and then
 * removes the fragment.
 */
package com.fenveren.permissionmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    /**
     * Every result goes through UnitySendMessage to this game object and method, carrying one of
     * the two payload strings below, so these names must match the object and method in the Unity
     * scene.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionManager";
    private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";


    /**
     * The int serves both as the permission selector and as the request code, so the fragment's
     * callback can match its own result. Any value other than 0 makes the lookup throw and ends in
     * PERMISSION_DENIED.
     */
    public static void grantPermission(final Activity activity, final int PERMISSIONS_REQUEST_CODE) {
        // Below API 23 permissions are granted at install time, so success is reported without
        // asking.
        if (Build.VERSION.SDK_INT < 23) {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }

        try {
            // Extract the correct permission to grant.
            String extractedPermissionToGrant = getPermissionStringFromEnumInt(PERMISSIONS_REQUEST_CODE);

            // Check if the permission has already been granted.
            if (activity.checkCallingOrSelfPermission(extractedPermissionToGrant) == PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                return;
            }

            // A platform fragment gives a place to receive onRequestPermissionsResult without
            // changing the host activity.
            final FragmentManager fragmentManager = activity.getFragmentManager();
            final Fragment fragment = new Fragment() {
                @Override
                public void onStart() {
                    super.onStart();
                    // Requesting in onStart waits until the fragment is attached, which
                    // requestPermissions needs.
                    requestPermissions(
                            new String[]{extractedPermissionToGrant},
                            PERMISSIONS_REQUEST_CODE);
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Results for other codes are ignored, and the fragment then stays attached.
                    if (requestCode != PERMISSIONS_REQUEST_CODE) {
                        return;
                    }
                    // An empty result array, as when the request is interrupted, counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                    } else {
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
                    }

                    // The fragment removes itself once it has answered, so each completed request
                    // adds one fragment and then drops it.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(this);
                    fragmentTransaction.commit();
                }
            };

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view, as a headless fragment.
            fragmentTransaction.add(0, fragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }

    /**
     * Only 0 is mapped, to external storage write; any other value throws with the number in the
     * message.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception {
        switch (permissionEnum) {
            case 0:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
        }
    }
}
