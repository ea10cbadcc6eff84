/*
 * Receives an image shared through an ACTION_SEND intent and hands it to Unity. onCreate first
 * decodes the shared stream through the content resolver, shrinks it to a screen-dependent limit
 * and rotates it by the gallery orientation. If that yields nothing, it resolves a file path
 * instead: on API 23 and above it asks for storage read permission first, then decodes the file
 * and rotates it by its EXIF tag. Both paths save a JPEG to internal storage and pass the path, or
 * an ERROR- string, to StartUnityWithMessage. That method relaunches the app and sends the string
 * once the Unity player exists.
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
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;

public class UnityImageIntentReceiver extends Activity {
	
    /**
     * The Unity game object and method that receive the saved path or error string.
     */
    final String gameObjectName = "IntentFilter"; 
	final String methodName = "OnIntentFilter";
	
	private static final String LOG_TAG = "INTENT-SEND";
	/**
	 * Gates every Logger call; direct Log calls elsewhere are not affected.
	 */
	private static boolean logEnabled = true;
	
	/**
	 * Limits chosen by GetMaxSize: 1024 for screens at most 1023 pixels on both sides, 2048
	 * otherwise.
	 */
	private int maxSize = 2048;
	private int minSize = 1024;
	private Bitmap bitmap;
	/**
	 * Kept in a field so the permission callback can process the same uri that
	 * ReceiveIntentForPreSDK19 read from the intent.
	 */
	private Uri imageUri;
	/**
	 * Each received image overwrites this one file in the app's private files directory.
	 */
	private String filename = "SharedImage.jpg";

	/**
	 * Builds a new bitmap through a rotation matrix with filtering; its size follows the rotated
	 * bounds, so 90 degrees swaps width and height.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Scales so the longer side equals max and keeps the aspect ratio. For example, 4000x3000 with
	 * max 2048 gives a factor of 1.953125 and a result of 2048x1536. Bitmaps already within max,
	 * and any max of zero or less, come back unchanged.
	 */
	public static Bitmap ResizeToFitSquareTexture(Bitmap source, int max) {
		Logger("Start resizing");

		if (max > 0) {

			Logger("Get image data");
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();

			if (sourceWidth > 0 && sourceHeight > 0) {
				Logger("Minimum widht/height are ok");
				if (sourceWidth > max || sourceHeight > max) {
					Logger("Too large, let's resize it...");
					float resizeFactor = 1;
					// Equal sides take the height branch, which gives the same factor.
					if (sourceWidth > sourceHeight) {
						resizeFactor = (float) sourceWidth / (float) max;
					} else {
						resizeFactor = (float) sourceHeight / (float) max;
					}

					Logger("Resizefactor: " + resizeFactor);

					return  Bitmap.createScaledBitmap(source, (int) Math.floor(sourceWidth / resizeFactor), (int) Math.floor(sourceHeight / resizeFactor), true);
				}
			}
		}

		Logger("Nothing to do... no resizing..");
		return source;
	}

	
	private static void Logger(String logMessage){
		if (logEnabled) {
			Log.v(LOG_TAG, logMessage);	
		}
	}
	
	   @Override
	    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        
	        Logger("onRequestPermissionsResult");
	        
	        switch (requestCode) {
	            // Code 1 is the READ_EXTERNAL_STORAGE request made in ReceiveIntentForPreSDK19;
	            // other codes are ignored.
	            case 1: {
	                // If request is cancelled, the result arrays are empty.
	                if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    ProcessBitmapPRESDK19(imageUri);
	                } else {
	                	StartUnityWithMessage("ERROR-NOPERMISSION");
	                }
	            }
	        }
	    }
	
	/**
	 * Takes the stream uri via ShareCompat, decodes it, resizes it, then rotates it. Any
	 * exception, such as a null uri or a failed decode reaching getHeight, is logged, and the
	 * method returns whatever bitmap had been assigned by then, which is null when decoding
	 * failed.
	 */
	private Bitmap ReceiveIntentViaContentResolver(Intent intent){

		Logger("ReceiveIntentViaContentResolver");
	    Bitmap receivedBitmap = null;
	    
		try {
		    ShareCompat.IntentReader intentReader = ShareCompat.IntentReader.from(this);
		    Uri sharedFileUri = intentReader.getStream();
		    InputStream imageStream = getContentResolver().openInputStream(sharedFileUri);
		    receivedBitmap = BitmapFactory.decodeStream(imageStream);
		    imageStream.close();
		    Logger("HEIGHT: " + receivedBitmap.getHeight());
		    Logger("WIDTH: " + receivedBitmap.getWidth());
		    receivedBitmap = ResizeToFitSquareTexture(receivedBitmap, GetMaxSize());
		    
		    // The orientation is in degrees; the -1 from a failed lookup and a value of 0 both
		    // leave the image unturned.
		    int orientation = getRotationFromGallery(sharedFileUri);
			Logger("Image orientation contentresolver: " + orientation);
			
			//if we have orientation, set it
			if (orientation > 0) {
				receivedBitmap = RotateBitmap(receivedBitmap, orientation);
			}			

		} catch (Exception e) {
			e.printStackTrace();
			Logger("IT WENT WRONG USING SHARECOMPAT: " + e.getMessage());
		}
			
	    return receivedBitmap;
	}
	
	  /**
	   * Queries the MediaStore orientation column for the uri and returns the first row's value,
	   * or -1 when the query throws or returns no row.
	   */
	  private int getRotationFromGallery(Uri imageUri){
	        int result = -1;
	        String[] columns = {MediaStore.Images.Media.ORIENTATION};
	        Cursor cursor = null;
	        try {
	            cursor = getContentResolver().query(imageUri, columns, null, null, null);
	            if ((cursor != null) && (cursor.moveToFirst())) {
	                result = cursor.getInt(cursor.getColumnIndex(columns[0]));
	            }
	        } catch(Exception e) {
	            Logger("Error getRotationFromGallery: " + e.getMessage());
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	        return result;
	    }
	  
	  /**
	   * Decodes the file behind the resolved path, resizes it, and maps the EXIF tags ROTATE_90,
	   * ROTATE_180 and ROTATE_270 to those angles. Any failure, including a null path or an
	   * undecodable file, sends ERROR-RECEIVINGVIAPRESDK19 instead.
	   */
	  private void ProcessBitmapPRESDK19(Uri imageUri){
		  
		  try{
			    //convert path to bitmap
			    Bitmap compressedBitmap = BitmapFactory.decodeFile(getRealPathFromURI(this, imageUri));
				Logger("HEIGHT: " + compressedBitmap.getHeight());
				Logger("WIDTH: " + compressedBitmap.getWidth());
			    compressedBitmap = ResizeToFitSquareTexture(compressedBitmap, GetMaxSize());
			    ExifInterface exif = new ExifInterface(getRealPathFromURI(this, imageUri));
			    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			    int rotate = 0;
			    // Tags above NORMAL that are none of the three rotations, such as flips, leave
			    // rotate at 0 and the image unturned.
			    if (orientation > ExifInterface.ORIENTATION_NORMAL) {
			    	switch (orientation) {
			        case ExifInterface.ORIENTATION_ROTATE_90:
			            rotate = 90;
			            break;
			        case ExifInterface.ORIENTATION_ROTATE_180:
			            rotate = 180;
			            break;
			        case ExifInterface.ORIENTATION_ROTATE_270:
			            rotate = 270;
			            break;
			    	}

			    	compressedBitmap = RotateBitmap(compressedBitmap, rotate);
			    }
			    
				Logger("Image orientation preSDK19 solution: " + rotate);			    
			    StartUnityWithMessage(saveToInternalStorage(compressedBitmap));
			    
			} catch(Exception e){
				e.getStackTrace();
				StartUnityWithMessage("ERROR-RECEIVINGVIAPRESDK19");
			}  
	  }
	  
	  /**
	   * The uri goes into imageUri because on API 23 and above processing continues only in
	   * onRequestPermissionsResult; below that it runs at once.
	   */
	  private void ReceiveIntentForPreSDK19(Intent intent){
			Logger("ReceiveIntentForPreSDK19");

			imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Logger("Uri path: "+ getRealPathFromURI(this, imageUri));
			
			  if (Build.VERSION.SDK_INT > 22) {
			        ActivityCompat.requestPermissions(this, new String[]{
			                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			  } else {
				  ProcessBitmapPRESDK19(imageUri);
			  }			
		}
	
	  /**
	   * A 800x600 screen gets minSize (1024), while a 1080x1920 screen gets maxSize (2048), since
	   * one side over 1023 is enough.
	   */
	  private int GetMaxSize(){
		  DisplayMetrics metrics = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(metrics);
		  Logger("Display width: " + metrics.widthPixels);
		  Logger("Display height: " + metrics.heightPixels);
		  
		  return (metrics.heightPixels <= 1023 && metrics.widthPixels <= 1023)? minSize : maxSize;
	  }
	  
	  /**
	   * Document-provider media uris are resolved through their id in the images table, content
	   * uris read the DATA column directly, and file uris give their path. Anything else, or a
	   * null uri, yields null.
	   */
	  private String getRealPathFromURI(Context context, Uri contentUri) {
			boolean isKitKat = Build.VERSION.SDK_INT >= 19;
		    
		    Log.i("URI",contentUri+"");
		    Uri uri = null;

		    // This test runs before the null check; a null uri becomes the string "null" here,
		    // which doesn't match, so it falls through to the return of null.
		    if (isKitKat && (contentUri+"").contains("media.documents")) 
		    {
		        String[] segments = (contentUri+"").split("/");
		        String lastSegment = segments[segments.length-1];
		        // The last segment holds a URL-encoded type:id pair, so splitting on %3A gives the
		        // type first and the row id second.
		        String[] typeAndId = lastSegment.split("%3A");
		        String docId = typeAndId[1];
		        String type = typeAndId[0];

				// only images resolve to a media content uri
				if ("image".equals(type)) {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
		        
		        return getDataColumn(context, uri, "_id=?", new String[]{docId});
		    } 

	        if (contentUri == null) {
	                return null;
	        }
	        if ("content".equalsIgnoreCase(contentUri.getScheme())) 
	        {
	                return getDataColumn(context, contentUri, null, null);
	        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
	                return contentUri.getPath();
	        }
			return null;
	  }
	  
	  /**
	   * Loads the DATA column synchronously with loadInBackground on the calling thread and
	   * returns the first row's value. Errors, including a result with no rows, are logged and
	   * give null.
	   */
	  private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
			String filePath = null;
			String[] proj = new String[] {MediaStore.Images.Media.DATA};
			Cursor cursor = null;

			try {
				CursorLoader c = new CursorLoader(context, uri, proj, selection, selectionArgs, null);
				cursor = c.loadInBackground();
		
				if (cursor != null) {
					int column_index     = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					filePath = cursor.getString(column_index);
				}
			} catch (Exception ex) { 
				Log.e("IMAGERECEIVER", "ERROR GETTING REALPATH");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return filePath;
	  }

	@Override
	protected void onStart() {
		super.onStart();
		setVisible(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger("Starting Receiving Intent");
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only sends that carry an image MIME type are handled; other intents leave this activity
		// open with nothing done.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			Logger("ACTION SEND INITIATED");

			if (type.startsWith("image/")) {
				Logger("Image is being shared via intent");
				bitmap = ReceiveIntentViaContentResolver(intent);

				// A null from the content-resolver path triggers the file-path fallback.
				if(bitmap == null){
					ReceiveIntentForPreSDK19(intent);
				} else {
					StartUnityWithMessage(saveToInternalStorage(bitmap));
				}
			}
		}
	}

	/**
	 * Launches the app's own launcher activity, then finishes this one. Meanwhile an AsyncTask
	 * polls every second until UnityPlayer.currentActivity is set and sends the message from
	 * onPostExecute on the main thread.
	 */
	private void StartUnityWithMessage(final String unityMessage){ 
		Logger("Start UNITY.....");
		Logger("Message to send....." + unityMessage); 
		String packageName = getApplicationContext().getPackageName();
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		startActivity(intent);

		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params)
		    {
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

		    @Override protected void onPostExecute(Void res) {
				Log.d(LOG_TAG, "Unity is ready, sending event: " + gameObjectName + "." + methodName + "(" + unityMessage + ")");
		    	UnityPlayer.UnitySendMessage(gameObjectName, methodName, unityMessage);
		    }
		}.execute();

		// Finishing does not stop the AsyncTask, which still delivers the message after this
		// activity is gone.
		this.finish();
	}

	/**
	 * Writes the bitmap as JPEG at quality 90 over the fixed filename and returns its absolute
	 * path, or ERROR-SAVING on failure; Unity receives whichever string comes back.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage){
		Logger("saving.... file...." + getFilesDir().getAbsolutePath());
		Logger("HEIGHT: " + bitmapImage.getHeight());
		Logger("WIDTH: " + bitmapImage.getWidth());

        FileOutputStream fos = null;
        try{ 
            fos = openFileOutput(filename, Context.MODE_PRIVATE);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            return getFilesDir().getAbsolutePath() + "/" + filename;
        } 
        catch (Exception e) { 
        	e.printStackTrace();
        	Logger("Saving " + filename + " file failed...");
        	return "ERROR-SAVING";
        } finally {
        	try {
        		if (fos != null) fos.close();
        	} catch (Exception ignored) {
        	}
        }
    }
}
