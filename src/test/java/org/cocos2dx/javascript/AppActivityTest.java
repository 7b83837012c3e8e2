package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The device ID as the app gets it when AppActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /** Launches the app and returns the ID it stored, which must be a UUID. */
    private String launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        String id = RuntimeEnvironment.getApplication()
                .getSharedPreferences("edotaprefs", Activity.MODE_PRIVATE).getString("uuid", null);
        assertEquals(id, UUID.fromString(id).toString());
        return id;
    }

    @Test
    public void launchStoresAUUIDThatTheNextLaunchKeeps() {
        assertEquals(launch(), launch());
    }
}
