package nl.calsato.imagereceiver.intentimagereceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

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

@RunWith(RobolectricTestRunner.class)
public class UnityImageIntentReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startTheGame() {
        UnityPlayer.currentActivity = null;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void aSharedImageIsFittedSavedAndItsPathSentToUnity() throws Exception {
        Uri stream = Uri.fromFile(Images.jpeg(new File(context.getCacheDir(), "shared.jpg"), 3000, 1500));

        Activity receiver = share(stream);

        String path = new File(context.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        assertEquals("IntentFilter.OnIntentFilter(" + path + ")", UnityMessages.awaitOne());
        assertEquals("1024x512", Images.size(path));
        assertEquals(MakeRichActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStreamThatCannotBeOpenedIsReadFromItsPathOnlyWithThePermission() throws Exception {
        Activity receiver = share(Uri.fromFile(new File(context.getCacheDir(), "missing.jpg")));
        ShadowActivity.PermissionsRequest request = shadowOf(receiver).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE + " 1", request.requestedPermissions[0] + " " + request.requestCode);
        receiver.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("IntentFilter.OnIntentFilter(ERROR-NOPERMISSION)", UnityMessages.awaitOne());
    }

    @Test
    public void aSharedMediaDocumentIsReadFromThePathOfTheRowItNames() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = "media;com.android.providers.media.documents";
        Robolectric.buildContentProvider(MediaRows.class).create(media).get().paths = new String[]{
                Images.jpeg(new File(context.getCacheDir(), "1.jpg"), 10, 10).getPath(),
                Images.jpeg(new File(context.getCacheDir(), "2.jpg"), 40, 20).getPath()};

        Activity receiver = share(Uri.parse("content://com.android.providers.media.documents/document/image%3A2"));
        receiver.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        String path = new File(context.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        assertEquals("IntentFilter.OnIntentFilter(" + path + ")", UnityMessages.awaitOne());
        assertEquals("40x20", Images.size(path));
    }

    /** The media store's image rows by _id, with their paths; like a document's provider, it opens no stream. */
    public static class MediaRows extends ContentProvider {
        private String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (int id = 1; id <= paths.length; id++) {
                if (selection == null || ("_id=?".equals(selection) && selectionArgs[0].equals(String.valueOf(id)))) {
                    rows.addRow(new Object[]{paths[id - 1]});
                }
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Sends the image as another app does; the manifest's filter must lead it to the receiver. */
    private Activity share(Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
        assertEquals(UnityImageIntentReceiver.class.getName(),
                context.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        return Robolectric.buildActivity(UnityImageIntentReceiver.class, send).create().get();
    }
}
