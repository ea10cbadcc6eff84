/*
 * Tests UnityNativeGallery, the activity that Unity's static OpenGallery and OpenCamera calls
 * start on top of the game activity. started() builds that activity from the intent the game
 * recorded. The gallery then starts a pick or a capture for result, and the test plays back the
 * results and permission answers itself. Each outcome reaches Unity as an
 * IntentFilter.OnIntentFilter message: either the path of ReceivedImage.jpg, fitted so its longer
 * side is at most 1024, or a fixed word for a cancel or a refused permission. Reading storage uses
 * request code 1 and the camera uses code 2.
 */
package nl.calsato.imagereceiver.intentimagereceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityNativeGalleryTest {
    /**
     * Given with request code 2 as the camera route's permission answer, with one result per entry
     * in this order.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Context context = RuntimeEnvironment.getApplication();
    private Activity game;

    @Before
    public void startTheGame() {
        // Reset so the calls below start from this test's game activity, which sets itself as
        // currentActivity when created.
        UnityPlayer.currentActivity = null;
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void aPickedImageIsFittedSavedAndItsPathSentToUnity() throws Exception {
        // OpenGallery takes no activity; the gallery it starts is recorded on the game activity
        // built in startTheGame.
        UnityNativeGallery.OpenGallery();
        Activity gallery = started();
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        // The pick is expected to target the media store's external images uri.
        assertEquals(Intent.ACTION_PICK + " " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                pick.intent.getAction() + " " + pick.intent.getData());

        File picked = Images.jpeg(new File(context.getCacheDir(), "picked.jpg"), 1500, 3000);
        // The picked file exists, so its stream opens and no permission is asked.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String path = new File(context.getFilesDir(), "ReceivedImage.jpg").getAbsolutePath();
        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(" + path + ")"), UnityMessages.await(1));
        // 1500x3000 is fitted to 512x1024: the longer side becomes 1024 and the shorter one halves
        // with it.
        assertEquals("512x1024", Images.size(path));
    }

    @Test
    public void aPhotoIsFittedTurnedByItsExifSavedAndItsPathSentToUnity() throws Exception {
        // External storage is pointed at DCIM's parent, so DCIM lies inside it, where the camera
        // output uri is expected to lead.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        dcim.mkdirs();
        // A camera app with an ACTION_IMAGE_CAPTURE filter is registered so the capture intent has
        // an activity to resolve to.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);

        UnityNativeGallery.OpenCamera();
        Activity gallery = started();
        // The camera route asks for its permissions with request code 2 before any capture is
        // started.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(2, CAMERA_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent shot = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The regex drops everything after the last slash, so only the provider authority and the
        // dcim/Camera folder are checked, not the file name.
        assertEquals("content://com.ixvonex.jigsaw.calsatoProvider/dcim/Camera/", output.toString().replaceAll("[^/]*$", ""));
        // A 4000x3000 photo tagged ROTATE_90 is written through the output uri, as a camera app
        // would do.
        File photo = Images.jpeg(new File(context.getCacheDir(), "photo.jpg"), 4000, 3000);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // many camera apps return an empty result intent beside the saved photo
        shadowOf(gallery).receiveResult(shot, Activity.RESULT_OK, new Intent());

        String path = new File(context.getFilesDir(), "ReceivedImage.jpg").getAbsolutePath();
        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(" + path + ")"), UnityMessages.await(1));
        // Fitting 4000x3000 gives 1024x768, and turning it by the 90 degrees in its EXIF gives
        // 768x1024.
        assertEquals("768x1024", Images.size(path));
    }

    @Test
    public void aCancelledPickerADeniedCameraAndAnUnreadablePickTellUnity() throws Exception {
        UnityNativeGallery.OpenGallery();
        Activity gallery = started();
        // A cancelled pick with no data gives NOIMAGEPICKED.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        UnityNativeGallery.OpenCamera();
        // Refusing both camera permissions gives ERROR-CAMERANOPERMISSION.
        started().onRequestPermissionsResult(2, CAMERA_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        UnityNativeGallery.OpenGallery();
        gallery = started();
        Uri missing = Uri.fromFile(new File(context.getCacheDir(), "missing.jpg"));
        // The missing file's stream can't be opened, so the gallery asks for reading with code 1;
        // refusing that gives ERROR-NOPERMISSION.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(missing));
        assertEquals(1, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // The three messages follow the order of the three attempts, each made by its own gallery
        // activity.
        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(NOIMAGEPICKED)",
                "IntentFilter.OnIntentFilter(ERROR-CAMERANOPERMISSION)",
                "IntentFilter.OnIntentFilter(ERROR-NOPERMISSION)"), UnityMessages.await(3));
    }

    @Test
    public void aPickedImageWhoseStreamCannotBeOpenedIsReadFromItsPathWithThePermission() throws Exception {
        // Row _id 1 holds the path of a 40x20 image; the provider opens no stream, so the gallery
        // must read the file from that path.
        MediaRows.register("media", Images.jpeg(new File(context.getCacheDir(), "1.jpg"), 40, 20).getPath());

        UnityNativeGallery.OpenGallery();
        Activity gallery = started();
        // The picked uri names row 1 of the media store's images, served by the provider
        // registered above.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(1, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        String path = new File(context.getFilesDir(), "ReceivedImage.jpg").getAbsolutePath();
        assertEquals(Arrays.asList("IntentFilter.OnIntentFilter(" + path + ")"), UnityMessages.await(1));
        assertEquals("40x20", Images.size(path));
    }

    /** The activity that Unity's call started on top of the game. */
    private Activity started() {
        // Robolectric records the intent the game started but does not start it, so the test
        // builds the activity from that intent.
        return Robolectric.buildActivity(UnityNativeGallery.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }
}
