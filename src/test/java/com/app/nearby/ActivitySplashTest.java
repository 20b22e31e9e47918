package com.app.nearby;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class ActivitySplashTest extends AppTestBase {

    @Test
    public void appStartsWithTheFacebookButtonAfterItsDelay() throws Exception {
        Activity splash = launchFromLauncher().get();
        assertEquals(ActivitySplash.class, splash.getClass());
        View button = splash.findViewById(R.id.btnFacebook);
        assertEquals(View.GONE, button.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
