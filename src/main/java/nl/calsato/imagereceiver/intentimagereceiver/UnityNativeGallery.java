/*
 * Lets the Unity side pick an image from the gallery or take one with the camera, and then sends
 * the result back to a Unity game object. The static OpenGallery and OpenCamera start this
 * activity with an ACTION extra, and onCreate launches the matching picker or camera, asking for
 * runtime permissions first where needed. onActivityResult decodes the returned image into the
 * shared bitmap field, shrinks its largest side to a screen-based limit, rotates it upright and
 * saves it as a private JPEG. StartUnityWithMessage then brings the app's launch activity forward,
 * waits for UnityPlayer.currentActivity and sends the saved path or an error string. cameraUri and
 * cameraFileAbsolutePath are kept in the saved instance state so a capture can still be found if
 * the activity is recreated while the camera is open.
 */
package nl.calsato.imagereceiver.intentimagereceiver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A short-lived activity that sits between the Unity player and the system picker or camera; every
 * path that ends in StartUnityWithMessage also finishes it.
 */
public class UnityNativeGallery extends Activity {

    private static final String LOG_TAG = "NATIVEGALLERY";
    /**
     * Static flag read by Logger, so it switches logging on or off for all instances at once.
     */
    private static boolean logEnabled = true;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture; the
     * permission request codes 1 and 2 are separate literals handled in
     * onRequestPermissionsResult.
     */
    private static final int GALLERY_REQUEST = 1;
    private static final int CAMERA_REQUEST = 2;
    /**
     * Working image: the decode step sets it, and ResizeToFitSquareTexture and RotateBitmap
     * replace it in place, so they must only run after a successful decode.
     */
    private Bitmap bitmap;
    /**
     * Holds the picked Uri across the storage-permission dialog so that onRequestPermissionsResult
     * case 1 can process it later.
     */
    private Uri imageUri;
    /**
     * Content Uri of the file the camera writes to (API 23+ only); it stays null on older devices,
     * which sends their captures down the intent-data branch.
     */
    private Uri cameraUri;
    /**
     * Filesystem path of the same capture file, used to read EXIF data by path on API 23.
     */
    private String cameraFileAbsolutePath;
    /**
     * GetOptimalTextureSize returns maxSize when either screen side is larger than minDeviceSize,
     * otherwise minSize; for example, a 1080x1920 screen gives 2048 and a 720x1000 screen gives
     * 1024.
     */
    private int maxSize = 2048;
    private int minSize = 1024;
    private int minDeviceSize = 1023;
    /**
     * A fixed name, so each save overwrites the image from the previous call.
     */
    private String filename = "ReceivedImage.jpg";
    /**
     * Target object and method for UnitySendMessage; messageFailed is sent on cancel or when no
     * image could be read.
     */
    private final String gameObjectName = "IntentFilter";
    private final String methodName = "OnIntentFilter";
    private final String messageFailed = "NOIMAGEPICKED";

    /**
     * Static entry point that uses UnityPlayer.currentActivity as the launch context, so that
     * activity must exist; onCreate reads the ACTION extra.
     */
    public static void OpenGallery(){
        Logger("Starting Intent to open the gallery");
        Intent intentNative = new Intent(UnityPlayer.currentActivity, UnityNativeGallery.class);
        intentNative.putExtra("ACTION","GALLERY");
        UnityPlayer.currentActivity.startActivity(intentNative);
    }

    /**
     * Same as OpenGallery, but the CAMERA action also triggers a permission request on API 23+
     * before capturing.
     */
    public static void OpenCamera(){
        Logger("Starting Intent to open the camera");
        Intent intentNative = new Intent(UnityPlayer.currentActivity, UnityNativeGallery.class);
        intentNative.putExtra("ACTION","CAMERA");
        UnityPlayer.currentActivity.startActivity(intentNative);
    }

    public void GetImageFromGallery() {

        Logger("Trying to get an image Gallery...");

        // ACTION_PICK on the external images collection; the chosen item's Uri comes back in
        // onActivityResult under GALLERY_REQUEST.
        Uri intentData = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent i = new Intent(Intent.ACTION_PICK, intentData);
        this.startActivityForResult(i, GALLERY_REQUEST);

    }

    public void GetImageFromCamera() {

        Logger("Trying to get an image from Camera...");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On API 23+ the photo is written to a file exposed through FileProvider; on older
        // versions no EXTRA_OUTPUT is set, so the result is read from the returned intent's data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // If file creation fails, StartUnityWithMessage reports the error and
                    // finishes; photoFile stays null, so no camera is launched.
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    StartUnityWithMessage("ERROR-CREATINGFILE");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // getUriForFile needs a FileProvider registered under this authority whose
                    // paths cover the chosen DCIM directory, otherwise it throws.
                    Uri photoURI = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                            getApplicationContext().getPackageName() + ".calsatoProvider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // These grants let the camera app write to and read from the content Uri,
                    // which it has no access to on its own.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The result comes later on the main thread, so cameraUri is set before
                    // onActivityResult reads it even though it is assigned after the launch.
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST);

                    //reference to open the file again
                    cameraUri = photoURI;

                    Logger("PhotoPath: "+photoURI.getPath());
                }
            } else {
                // No activity can handle ACTION_IMAGE_CAPTURE, so the flow ends with the failure
                // message.
                StartUnityWithMessage(messageFailed);
            }
        } else {
            // Without EXTRA_OUTPUT, the camera returns its result in the intent, which is handled
            // by the data branch of onActivityResult.
            startActivityForResult(takePictureIntent, CAMERA_REQUEST);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts a unique number between this prefix and the ".jpg" suffix, so two
        // captures in the same second still get different files.
        String imageFileName = "IXVONEX_" + timeStamp + "_";

        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");

        //try to create the Camera dir inside DCIM
        try {
            // A failed mkdir is ignored; the directory check below falls back to DCIM itself.
            if (!cameraDir.exists()) {
                cameraDir.mkdir();
            }
        } catch (Exception e) {
        }

        // Uses DCIM/Camera when it exists, otherwise the DCIM root; the file is created empty, and
        // the camera app fills it.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                !cameraDir.exists() ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"") : cameraDir      /* directory */
        );

        Logger("File created: "+image.getAbsolutePath());

        // Keep the file path to read the exif orientation later
        cameraFileAbsolutePath = image.getAbsolutePath();
        return image;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = null;

        Logger("Activity UnityNativeGallery created");

        // On first creation the action comes from the launch extras; on recreation it comes from
        // the saved bundle under the same key, and if it is absent, action is null and nothing is
        // relaunched while a pending result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                action = null;
            } else {
                action = extras.getString("ACTION");
            }
        } else {
            action = (String) savedInstanceState.getSerializable("ACTION");
        }

        Logger("Intent stared with ACTION: "+action);

        // A null or unknown action launches nothing.
        if(action != null){
            switch (action){
                case "GALLERY":
                    GetImageFromGallery();
                    break;
                case "CAMERA":
                    Logger("Start from gallery after starting the activity");
                    // API 23+ needs runtime grants; request code 2 leads to
                    // onRequestPermissionsResult, which calls GetImageFromCamera only if the first
                    // permission, CAMERA, was granted.
                    if (Build.VERSION.SDK_INT > 22) {
                        // ask permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
                    } else {
                        GetImageFromCamera();
                    }
                    break;
                default:
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save camera URI
        outState.putParcelable("cameraUri",cameraUri);
        // Both camera values are needed after recreation: the Uri to reopen the capture, and the
        // path to read its EXIF data on API 23.
        outState.putString("cameraFileAbsolutePath",cameraFileAbsolutePath);
        Logger("Saving Activity state of UnityNativeGallery");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // retrieve camera URI
        cameraUri = savedInstanceState.getParcelable("cameraUri");
        // Runs after onCreate on recreation, so the values are in place before onActivityResult is
        // delivered.
        cameraFileAbsolutePath = savedInstanceState.getString("cameraFileAbsolutePath");

        Logger("Loading Activity state of UnityNativeGallery");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger("Start resuming NATIVE GALLERY PLUGIN..");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger("onActivitResult UnityNativeGallery");
        Logger("resultCode: "+resultCode);
        Logger("requestCode: "+requestCode);

        if (data == null) {
            Logger("Receiving Intent data is NULL");
        }

        // Any result other than RESULT_OK, such as the user backing out, sends messageFailed.
        if (resultCode == RESULT_OK) {
            Logger("RESULTCODE IS OK");
            switch (requestCode) {
                case GALLERY_REQUEST:

                    // Main decode path; if it returns null, the path-based fallback may ask for
                    // storage permission and report to Unity later from
                    // onRequestPermissionsResult.
                    bitmap = ReceiveIntentViaContentResolver(data);
                    if (bitmap == null) {
                        //if for some reason the one above failed it might work with this solution
                        ReceiveIntentForPreSDK19(data);
                    } else {
                        StartUnityWithMessage(saveToInternalStorage(bitmap));
                    }

                    break;
                case CAMERA_REQUEST:

                    Logger("onActivityCamera");

                    // With EXTRA_OUTPUT set (API 23+), the camera writes to cameraUri and returns
                    // no intent or one without data. cameraUri survives recreation through
                    // onSaveInstanceState.
                    if((data == null || data.getData() == null) && cameraUri != null){
                        // Cleared so that a failed decode sends messageFailed instead of an
                        // earlier image.
                        bitmap = null;

                        //reopen image file based on Uri
                        try {
                            // The FileProvider Uri is read through the content resolver;
                            // decodeStream returns null if the camera left the file empty.
                            InputStream cameraStream = getContentResolver().openInputStream(cameraUri);
                            bitmap = BitmapFactory.decodeStream(cameraStream);
                            cameraStream.close();

                            //get the width and height of bitmap
                            if (bitmap != null) {
                                Logger("HEIGHT: " + bitmap.getHeight());
                                Logger("WIDTH: " + bitmap.getWidth());

                                //insert image to gallery if file can be generated
                                Logger("Saving bitmap to gallery");
                                try {
                                    // Also copies the photo into the MediaStore; a failure here is
                                    // only logged and does not stop delivery to Unity.
                                    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap ,"IxvoNex","YourOwnPuzzle");
                                }catch(Exception e){
                                    Logger("Problem inserting image in Gallery");
                                }

                                //make sure texture of image is optmal for Ixvonex and rotate in right orientation
                                ResizeToFitSquareTexture(GetOptimalTextureSize());
                                // The resize runs before the rotation; a 90 or 270 degree turn
                                // only swaps width and height, so both still stay within the
                                // limit.
                                int rotateDegrees = 0;
                                // API 24+ reads EXIF from the content stream; on API 23 it reads
                                // from the saved file path; this branch only runs when cameraUri
                                // is set, which happens only on API 23+.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    rotateDegrees = getRotationFromInputStream(cameraUri);
                                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    rotateDegrees = getRotationFromInputStreamAndroidM(cameraUri);
                                }
                                Logger("Image orientation degrees: "+rotateDegrees);
                                if (rotateDegrees > 0) {
                                    RotateBitmap(rotateDegrees);
                                }


                            }

                        } catch (Exception e) {
                            // bitmap keeps whatever value it had when the exception was thrown, so
                            // an image that decoded before a later step failed is still saved
                            // below.
                            e.printStackTrace();
                            Logger("IT WENT WRONG USING SHARECOMPAT: FILE NOT FOUND: " + e.getMessage());
                        }

                        if (bitmap != null) {
                            StartUnityWithMessage(saveToInternalStorage(bitmap));
                        } else {
                            StartUnityWithMessage(messageFailed);
                        }
                    }else if(data != null && data.getData() != null) {
                        //Receiving via Intent

                        bitmap = ReceiveIntentViaContentResolver(data);
                        // Same decode and fallback as the gallery case, for captures returned in
                        // the intent data.
                        if (bitmap == null) {
                            //if for some reason the one above failed it might work with this solution
                            ReceiveIntentForPreSDK19(data);
                        } else {
                            StartUnityWithMessage(saveToInternalStorage(bitmap));
                        }
                    }else{
                        // No data and no capture file, so nothing can be read.
                        StartUnityWithMessage(messageFailed);
                    }
                    break;
            }
        } else {
            StartUnityWithMessage(messageFailed);
        }

    }

    /**
     * Start Unity activity with message
     */
    private void StartUnityWithMessage(final String messageToSend) {

        Logger("Start UNITY.....");
        Logger("Message to send....." + messageToSend);

        // The launch intent of this same package; REORDER_TO_FRONT brings an existing instance of
        // that activity forward instead of stacking a new one.
        String appName = getApplicationContext().getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appName);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(launchIntent);

        // Waits off the main thread, polling once per second until UnityPlayer.currentActivity is
        // non-null; onPostExecute then sends the message on the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                Log.d(LOG_TAG, "Will now wait until unity player is ready..");

                while (UnityPlayer.currentActivity == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {

                Log.d(LOG_TAG, "Unity is ready, sending event: " + gameObjectName + "." + methodName + "(" + messageToSend + ")");

                // messageToSend is either a saved file path, one of the ERROR- strings, or
                // messageFailed.
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, messageToSend);

            }

        }.execute();

        // Finishes right away; the AsyncTask keeps running and delivers the message after this
        // activity has gone.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger("onRequestPermissionsResult");
        // Case 1 comes from ReceiveIntentForPreSDK19 (storage read) and case 2 from onCreate's
        // camera request; in both, only the first grant result is checked, and an empty array
        // (cancelled dialog) counts as denied.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the imageUri field set before the dialog was shown.
                    ProcessBitmapPRESDK19(imageUri);
                } else {
                    StartUnityWithMessage("ERROR-NOPERMISSION");
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GetImageFromCamera();
                } else {
                    StartUnityWithMessage("ERROR-CAMERANOPERMISSION");
                }
                return;
            }
        }
    }

    /**
     * Helper method to decode the received image via the content resolver,
     * resized and rotated; returns null on failure
     */
    private Bitmap ReceiveIntentViaContentResolver(Intent data) {
        Logger("ReceiveIntentViaContentResolver");
        // Reset so that any failure below returns null instead of an earlier image.
        bitmap = null;

        try {
            Uri imageUri = data.getData();
            InputStream imageStream = getContentResolver().openInputStream(imageUri);
            // decodeStream returns null for data it cannot decode; the getHeight call then throws,
            // the catch below handles it, and the method returns null.
            bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();

            //get the width and height of bitmap
            Logger("HEIGHT: " + bitmap.getHeight());
            Logger("WIDTH: " + bitmap.getWidth());

            ResizeToFitSquareTexture(GetOptimalTextureSize());
            // getRotationFromGallery returns the MediaStore orientation in degrees, or -1 when
            // there is no row; the > 0 check skips both -1 and 0.
            int rotateDegrees = getRotationFromGallery(imageUri);
            Logger("Image orientation contentresolver: "+rotateDegrees);
            if (rotateDegrees > 0) {
                RotateBitmap(rotateDegrees);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger("IT WENT WRONG USING SHARECOMPAT: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * This method is responsible for solving the rotation issue if
     * returned an image from camera (Android 7+).
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private int getRotationFromInputStream(Uri selectedImage) {
        int orientation;
        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(selectedImage);
            ExifInterface exif = new ExifInterface(imageStream);
            Logger("exif TAG orientation: " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            // A missing tag becomes 0, which GetRotationInDegrees maps to 0; for example, a tag
            // value of "6" is ORIENTATION_ROTATE_90 and gives 90; a non-numeric value throws
            // NumberFormatException, which is not an IOException and goes up to the caller's
            // catch.
            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null ? Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) : 0;

            return GetRotationInDegrees(orientation);
        } catch (IOException ignored) {

        } finally {
            // The stream is closed on every path, including the early return from the try block.
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private int getRotationFromInputStreamAndroidM(Uri selectedImage) {
        try {
            int orientation;
            // Opens EXIF data by path, so this needs createImageFile to have run or the path to
            // have been restored from the saved state.
            ExifInterface exif = new ExifInterface(cameraFileAbsolutePath);
            Logger("exif TAG orientation: " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null ? Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) : 0;

            return GetRotationInDegrees(orientation);
        } catch (IOException ignored) {

        }
        return 0;
    }

    /**
     * Method that returns the rotation based on the data received
     */
    private int getRotationFromGallery(Uri uri) {
        // -1 marks "no orientation row" so callers can tell it from a real 0.
        int result = -1;

        Cursor cursor = null;
        try {
            String[] selectedCols = {MediaStore.Images.ImageColumns.ORIENTATION};
            cursor = getContentResolver().query(uri, selectedCols, null, null, null);
            // Only the first row is read; a null cursor or an empty result leaves -1.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(selectedCols[0]);
                result = cursor.getInt(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger("Error getRotationFromGallery: " + e.getMessage());
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Helper method for pre SDKv19
     */
    private void ProcessBitmapPRESDK19(final Uri imageUri) {
        Logger("ProcessBitmapPRESDK19");

        try {
            // Decodes by filesystem path from the MediaStore DATA column, which on API 23+ needs
            // the READ_EXTERNAL_STORAGE grant requested in ReceiveIntentForPreSDK19.
            bitmap = BitmapFactory.decodeFile(getRealPathFromURI(this, imageUri));
            Logger("HEIGHT: " + bitmap.getHeight());
            Logger("WIDTH: " + bitmap.getWidth());

            ResizeToFitSquareTexture(GetOptimalTextureSize());
            ExifInterface ei = new ExifInterface(getRealPathFromURI(this, imageUri));
            // ORIENTATION_NORMAL is the default when the tag is missing, which skips rotation.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotateDegrees = 0;
            // Values above NORMAL include flip and transpose codes, which leave rotateDegrees at
            // 0, so RotateBitmap(0) just makes an unrotated copy.
            if (orientation > ExifInterface.ORIENTATION_NORMAL) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateDegrees = 270;
                        break;
                }
                RotateBitmap(rotateDegrees);
            }
            Logger("Image orientation preSDK19 solution: "+rotateDegrees);

            // Reports to Unity itself, because it may run from the permission callback after
            // onActivityResult has already returned.
            StartUnityWithMessage(saveToInternalStorage(bitmap));


        } catch (Exception E) {
            E.getStackTrace();
            StartUnityWithMessage("ERROR-RECEIVINGVIAPRESDK19");
        }
    }

    /**
     * Helper method to receive the file path for SDK < 19
     */
    private void ReceiveIntentForPreSDK19(Intent data) {
        Logger("ReceiveIntentForPreSDK19");

        // Stored in a field because the permission result arrives in a separate callback.
        imageUri = data.getData();
        Logger("Uri path: " + getRealPathFromURI(this, imageUri));

        // API 23+ must ask for storage access first; processing then continues in
        // onRequestPermissionsResult case 1.
        if (Build.VERSION.SDK_INT > 22) {
            // ask permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {
            ProcessBitmapPRESDK19(imageUri);
        }

    }

    /**
     * Method to get the complete path from OS.
     * This is needed because external filepaths can be used to support Unity3d
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        // loadInBackground runs the query directly on the calling thread, here the main thread,
        // and returns the cursor.
        CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
        cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            // Throws if the provider has no DATA column; ProcessBitmapPRESDK19 catches this and
            // reports an error.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } else
            return null;
    }

    /**
     * Saves the bitmap as JPEG in the app's internal storage and returns its path
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        Logger("saving.... file...." + getFilesDir().getAbsolutePath());

        Logger("HEIGHT: " + bitmapImage.getHeight());
        Logger("WIDTH: " + bitmapImage.getWidth());

        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of the same name in the app's files
            // directory.
            fos = openFileOutput(filename, Context.MODE_PRIVATE);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();

            // Returns the absolute path, for example the files directory followed by
            // "/ReceivedImage.jpg", which is sent to Unity as the message.
            return getFilesDir().getAbsolutePath() + "/" + filename;
        } catch (Exception e) {
            e.printStackTrace();
            Logger("Saving " + filename + " file failed...");
            // This string goes to Unity in place of a path.
            return "ERROR-SAVING";
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Picks the texture size based on the screen resolution
     */
    public int GetOptimalTextureSize() {

        // Get the screen resolution
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics gives the current display size in pixels for the current orientation.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Logger("Display width: " + displayMetrics.widthPixels);
        Logger("Display height: " + displayMetrics.heightPixels);

        // Either side above 1023 is enough: 800x1280 gives 2048, and 600x1024 also gives 2048
        // because 1024 > 1023.
        if (displayMetrics.heightPixels > minDeviceSize || displayMetrics.widthPixels > minDeviceSize) {
            return maxSize;
        } else {
            return minSize;
        }

    }

    /**
     * Scales the bitmap down so its largest side fits the given texture size
     */
    public void ResizeToFitSquareTexture(int maxTextureSize) {

        Logger("Start resizing");

        // A zero or negative limit leaves the bitmap as it is.
        if (maxTextureSize > 0) {

            Logger("Get image data");
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > 0 && height > 0) {
                Logger("Minimum widht/height are ok");
                // Only shrinks; an image that already fits on both sides is never scaled up.
                if (width > maxTextureSize || height > maxTextureSize) {

                    // resize
                    Logger("Too large, let's resize it...");
                    // Divides by the larger side, so that side becomes exactly the limit; for
                    // example, 4000x3000 with 2048 gives 1.953125, and the result is 2048x1536.
                    float resizeFactor = width > height ? (float) width / maxTextureSize : (float) height / maxTextureSize;
                    Logger("Resizefactor: " + resizeFactor);

                    // true enables filtering for smoother downscaling; floor keeps both sides at
                    // or below the limit.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(width / resizeFactor), (int) Math.floor(height / resizeFactor), true);

                }

            }

        } else {
            Logger("Nothing to do... no resizing..");
        }

    }

    /**
     * Replaces bitmap with a rotated copy; for example, 90 degrees turns 2048x1536 into 1536x2048.
     */
    public void RotateBitmap(float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    }

    /**
     * Writes at warning level under LOG_TAG only while logEnabled is set.
     */
    private static void Logger(String messageToLog) {
        if (logEnabled) {
            Log.w(LOG_TAG, messageToLog);
        }
    }

    /**
     * Method to get rotation in Degree
     */
    private int GetRotationInDegrees(int exifRotation) {

        // Values at or below ORIENTATION_NORMAL, including 0 from a missing tag, give 0, as do
        // flip and transpose codes that the switch does not list.
        if (exifRotation > ExifInterface.ORIENTATION_NORMAL) {
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // Rotate 90 degrees CW
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    // Rotate 180 degrees
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Rotate 270 degrees CW
                    return 270;
            }
        }

        return 0;
    }


}
