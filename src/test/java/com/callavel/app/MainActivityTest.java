/*
 * Checks that starting the app's Cordova host creates its three plug-ins under their feature
 * names.
 */
package com.callavel.app;

import static org.junit.Assert.assertTrue;

import com.callavel.cordova.plugin.barcodescanner.BarcodeScanner;
import com.callavel.cordova.plugin.signature.CallavelSignaturePlugin;
import com.callavel.cordova.plugin.videoplayer.VideoPlayerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheHostWithTheThreePlugins() throws Exception {
        // TestHost builds the activity through create, start and resume, so the web view and
        // plug-in manager exist here.
        TestHost host = new TestHost();
        assertTrue(host.plugin("BarcodeScanner") instanceof BarcodeScanner);
        assertTrue(host.plugin("CallavelSignaturePlugin") instanceof CallavelSignaturePlugin);
        assertTrue(host.plugin("VideoPlayerPlugin") instanceof VideoPlayerPlugin);
    }
}
