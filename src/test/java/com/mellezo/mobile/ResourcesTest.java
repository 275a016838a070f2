/*
 * Checks under Robolectric that the theme and icon in the application's ApplicationInfo, and the
 * theme and drawable looked up by name, all resolve to the ids that R holds.
 */
package com.mellezo.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    // R.java is kept by hand: the packaged resources must sit at its ids.
    @Test
    public void resourcesResolveAtTheIdsThatRHolds() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0);
        assertEquals(R.style.Theme_MelleZo, info.theme);
        assertEquals(R.drawable.dailies_delivery_icon, info.icon);
        // getIdentifier returns 0 for a name it can't find, so a renamed resource fails here as
        // surely as a shifted id.
        assertEquals(R.style.Theme_MelleZo, context.getResources()
                .getIdentifier("Theme.MelleZo", "style", context.getPackageName()));
        assertEquals(R.drawable.dailies_delivery_icon, context.getResources()
                .getIdentifier("dailies_delivery_icon", "drawable", context.getPackageName()));
    }
}
