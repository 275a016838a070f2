/*
 * Test host application, named in robolectric.properties: installs the key store stand-in before
 * any of the app's code runs, in tests and in the app's start alike.
 */
package com.mellezo.mobile.stubs;

import android.app.Application;

public class StandInApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        KeyStoreStandIn.install();
    }
}
