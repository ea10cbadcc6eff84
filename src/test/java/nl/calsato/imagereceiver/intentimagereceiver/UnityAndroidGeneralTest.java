/*
 * Sets the device model, brand and manufacturer through Robolectric's ShadowBuild. It then checks
 * that UnityAndroidGeneral's static getters return those values, along with the SDK level.
 */
package nl.calsato.imagereceiver.intentimagereceiver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidGeneralTest {

    @Test
    public void unityReadsTheDevicesBuildValues() {
        ShadowBuild.setModel("Tab S9");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("Samsung");

        assertEquals("Tab S9", UnityAndroidGeneral.DeviceModel());
        assertEquals("samsung", UnityAndroidGeneral.DeviceBrand());
        assertEquals("Samsung", UnityAndroidGeneral.DeviceManufacturer());
        // The SDK level is not set above; 35 is the level Robolectric runs this test at, so the
        // expected value changes if that configured level does.
        assertEquals(35, UnityAndroidGeneral.DeviceSDK());
    }
}
