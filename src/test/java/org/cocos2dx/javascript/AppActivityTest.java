/*
 * Checks, under Robolectric, how the ID kept in the "edotaprefs" preferences survives relaunches
 * and simulated reinstalls. Each test first calls runAt to set SDK_INT and grant permissions, then
 * calls launch, which builds AppActivity and reads back the "uuid" entry. Because reinstall wipes
 * only the preferences, any ID that matches after it must have been recovered from external
 * storage or the MediaStore. The levels 28, 30 and 33 select the below-Q, from-Q and from-Tiramisu
 * cases.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The device ID as the app gets it when AppActivity starts, then DeviceIDHelper's branches at API
 * levels set by hand; a reinstall clears the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The below-Q test expects the ID at this path as plain text and compares the file's bytes
     * with the stored ID.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "dggame/uuid.mp3");

    private void runAt(int sdk, String... granted) {
        // SDK_INT is a final static field, so it is overwritten by reflection and not through any
        // setter.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Any permission not named here stays ungranted, which is how the no-write test withholds
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(application).grantPermissions(granted);
    }

    /** Launches the app and returns the ID it stored, which must be a UUID. */
    private String launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        String id = prefs().getString("uuid", null);
        // A missing entry makes UUID.fromString throw NullPointerException, and comparing the
        // round-trip rejects strings that fromString accepts only loosely.
        assertEquals(id, UUID.fromString(id).toString());
        return id;
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences("edotaprefs", Activity.MODE_PRIVATE);
    }

    private void reinstall() {
        // commit writes synchronously, so the next launch sees the preferences already empty.
        prefs().edit().clear().commit();
    }

    @Test
    public void launchStoresAUUIDThatTheNextLaunchKeeps() {
        assertEquals(launch(), launch());
    }

    @Test
    public void belowQTheFileKeepsTheIDAcrossReinstalls() throws Exception {
        runAt(28, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = launch();
        assertEquals(id, new String(Files.readAllBytes(file.toPath())));
        reinstall();
        assertEquals(id, launch());
    }

    @Test
    public void belowQAFolderWithoutTheFileGivesAStableID() {
        runAt(28, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder exists but the file does not, and two launches must still agree.
        file.getParentFile().mkdirs();
        assertEquals(launch(), launch());
    }

    @Test
    public void belowQWithoutWritePermissionNoFileIsWritten() {
        runAt(28, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        assertFalse(file.exists());
    }

    @Test
    public void fromQTheMediaStoreCopyIsReadOnlyWithReadPermission() {
        runAt(30, Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = launch();
        reinstall();
        assertEquals(id, launch());
        // After read permission is denied, the existing MediaStore entry can't be read, so the
        // next launch must produce a new ID.
        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        reinstall();
        assertNotEquals(id, launch());
    }

    @Test
    public void fromQAnEmptyCopyGivesAUUID() throws Exception {
        runAt(30, Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, DeviceIDHelper.FILE_NAME);
        ContentResolver resolver = application.getContentResolver();
        // Inserts an entry under FILE_NAME and closes its stream at once, leaving it empty; launch
        // still has to yield a valid UUID.
        resolver.openOutputStream(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)).close();
        assertEquals(launch(), launch());
    }

    @Test
    public void fromTiramisuTheExternalCopyIsNotRead() {
        runAt(33, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = launch();
        reinstall();
        // Both permissions are granted, yet the ID changes after a reinstall, so nothing is
        // recovered at level 33.
        assertNotEquals(id, launch());
    }
}
