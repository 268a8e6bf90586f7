package com.velnovo.mobile.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.dcloud.PandoraEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsPrivacyScreen() {
        ActivityController<ParkMainActivity> main = Robolectric.buildActivity(ParkMainActivity.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ParkStartActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(ParkApp.getInstance().getDB());
    }
}
