/*
 * Exposes device model, brand, manufacturer and SDK level as static getters from Build, on an
 * activity extending the Unity player activity.
 */
package nl.calsato.imagereceiver.intentimagereceiver;

import com.unity3d.player.UnityPlayerActivity;

public class UnityAndroidGeneral extends UnityPlayerActivity {
	public static String DeviceModel(){
		return android.os.Build.MODEL;
	}

	public static String DeviceBrand(){
		return android.os.Build.BRAND;
	}

	public static String DeviceManufacturer(){
		return android.os.Build.MANUFACTURER;
	}
	
	public static int DeviceSDK() {
		return android.os.Build.VERSION.SDK_INT;
	}
}
