/*
 * Checks DeviceUtils with Build fields set through ShadowBuild. The device name is the capitalised
 * manufacturer followed by the model, and the manufacturer is not repeated when the model already
 * starts with it in any case. A tags value that contains test-keys among others counts as rooted,
 * while release-keys does not.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void nameIsCapitalisedWithoutRepeatingTheManufacturerAndTestKeysCountAsRooted() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G950F");
        assertEquals("Samsung SM-G950F", DeviceUtils.getDeviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel 8");
        assertEquals("Google Pixel 8", DeviceUtils.getDeviceName());

        ShadowBuild.setTags("release-keys");
        assertFalse(DeviceUtils.isDeviceRooted());
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(DeviceUtils.isDeviceRooted());
    }
}
