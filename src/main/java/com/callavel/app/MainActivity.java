package com.callavel.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's own activity: the Cordova host, which registers the plug-ins of res/xml/config.xml
 * and loads the start page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is set from config.xml inside super.onCreate, so it can only be loaded after
        // that call.
        loadUrl(launchUrl);
    }
}
