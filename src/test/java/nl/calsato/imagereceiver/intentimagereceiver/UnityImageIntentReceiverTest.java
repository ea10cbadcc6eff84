/*
 * Tests UnityImageIntentReceiver, the activity that receives images shared with ACTION_SEND.
 * share() checks that the manifest routes such an intent to it, then creates it. The receiver
 * either reads the stream, or asks for READ_EXTERNAL_STORAGE with request code 1 and reads from a
 * path once answered. Its outcome reaches Unity as an IntentFilter.OnIntentFilter message: either
 * the path of SharedImage.jpg in the files directory or an error word. UnityMessages.await
 * collects these messages while running the main looper.
 */
package nl.calsato.imagereceiver.intentimagereceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixvonex.jigsaw.permissionmanager.xc.MakeRichActivity;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityImageIntentReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startTheGame() {
        // Cleared first so this test's game activity becomes currentActivity, rather than one left
        // by an earlier test.
        UnityPlayer.currentActivity = null;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void aSharedImageIsFittedSavedAndItsPathSentToUnity() throws Exception {
        // The saved copy is expected at 1024x512: the longer side, 3000, is fitted to 1024 and the
        // ratio kept, so 1500 becomes 512.
        Uri stream = Uri.fromFile(Images.jpeg(new File(context.getCacheDir(), "shared.jpg"), 3000, 1500));

        Activity receiver = share(stream);

        String path = new File(context.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        // await is needed because the message is sent from background work after create() returns.
        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(" + path + ")"), UnityMessages.await(1));
        assertEquals("1024x512", Images.size(path));
        // Once the image is saved, the receiver goes on to MakeRichActivity.
        assertEquals(MakeRichActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStreamThatCannotBeOpenedIsReadFromItsPathOnlyWithThePermission() throws Exception {
        // The file does not exist, so opening the stream fails and the receiver asks for the read
        // permission instead of reporting at once.
        Activity receiver = share(Uri.fromFile(new File(context.getCacheDir(), "missing.jpg")));
        ShadowActivity.PermissionsRequest request = shadowOf(receiver).getLastRequestedPermission();
        // Permission and request code are compared as one string, so a failure shows both.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE + " 1", request.requestedPermissions[0] + " " + request.requestCode);
        // Robolectric shows no dialog, so the test delivers the answer itself.
        receiver.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(ERROR-NOPERMISSION)"), UnityMessages.await(1));
    }

    @Test
    public void aShareWithoutAStreamFallsBackToThePathAndTellsUnity() throws Exception {
        // There is no EXTRA_STREAM; even with the permission granted, the path route ends in
        // ERROR-RECEIVINGVIAPRESDK19.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        // Built directly rather than through share(), because share() always puts a stream in.
        Activity receiver = Robolectric.buildActivity(UnityImageIntentReceiver.class, send).create().get();
        receiver.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(ERROR-RECEIVINGVIAPRESDK19)"), UnityMessages.await(1));
    }

    @Test
    public void aSharedMediaDocumentIsReadFromThePathOfTheRowItNames() throws Exception {
        // One provider serves both authorities; rows 1 and 2 are 10x10 and 40x20, so the saved
        // size shows which row was read.
        MediaRows.register("media;com.android.providers.media.documents",
                Images.jpeg(new File(context.getCacheDir(), "1.jpg"), 10, 10).getPath(),
                Images.jpeg(new File(context.getCacheDir(), "2.jpg"), 40, 20).getPath());

        // The document id image%3A2 decodes to image:2, and a 40x20 result shows the receiver read
        // the row with _id 2.
        Activity receiver = share(Uri.parse("content://com.android.providers.media.documents/document/image%3A2"));
        receiver.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        String path = new File(context.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(" + path + ")"), UnityMessages.await(1));
        // Both sides of 40x20 are under 1024, so the image is saved at its own size, not enlarged.
        assertEquals("40x20", Images.size(path));
    }

    /** Sends the image as another app does; the manifest's filter must lead it to the receiver. */
    private Activity share(Uri stream) {
        // resolveActivity goes through the manifest's intent filter, so a filter that stops
        // matching image/jpeg shares fails here.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
        assertEquals(UnityImageIntentReceiver.class.getName(),
                context.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        return Robolectric.buildActivity(UnityImageIntentReceiver.class, send).create().get();
    }
}
