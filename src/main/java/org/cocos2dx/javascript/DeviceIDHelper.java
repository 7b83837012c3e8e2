/*
 * Keeps one device identifier stable across reinstalls: a random UUID is cached in the private
 * shared preferences "edotaprefs" under key "uuid" and mirrored to a file named uuid.mp3 in shared
 * external storage. getDeviceID is the public entry point. It calls getLocalDeviceID, which checks
 * preferences first and otherwise reads the external copy. If that gives an empty string,
 * getDeviceID takes the preferences value or generates a UUID and writes it out through
 * saveDeviceID. A constructor must run before getDeviceID, since it sets the static activity that
 * every method uses.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIDHelper {
    public static final String TAG = "DeviceIDHelper";
    public static final String DIR_NAME = "/dggame";
    public static final String FILE_NAME = "uuid.mp3";
    /**
     * Static, so all instances share the Activity passed to the most recent constructor; it
     * supplies preferences, permission checks and the content resolver.
     */
    private static Activity activity;

    DeviceIDHelper(Activity act) {
        activity = act;
    }

    /**
     * Returns the stored ID, or "" when none is found; anything read from external storage is also
     * copied into preferences, so later calls return at the first check.
     */
    private String getLocalDeviceID() {
        SharedPreferences prefs = activity.getSharedPreferences("edotaprefs", Activity.MODE_PRIVATE);
        String deviceID = prefs.getString("uuid", null);
        if (deviceID != null) {
            Log.d(TAG, "getLocalDeviceID from local, deviceID: " + deviceID);
            return deviceID;
        }

        // From API 33 the external copy is never read here, so the result is "" and getDeviceID
        // falls back to preferences or a new UUID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return "";
        } else if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 权限未被授予，返回""
            Log.d(TAG, "getLocalDeviceID no permission: READ_EXTERNAL_STORAGE");
            return "";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the file is located through the MediaStore audio index by display name,
            // not by a file path.
            ContentResolver resolver = activity.getContentResolver();
            Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Find the audio file with the specified name to read
            String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
            String[] selectionArgs = new String[]{FILE_NAME};
            Cursor cursor = resolver.query(externalUri, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME}, selection, selectionArgs, null);
            String savedID = "";
            if (cursor != null) {
                // Only the first row whose name matches is read; the break after the try ends the
                // loop even when reading failed, leaving savedID empty.
                while (cursor.moveToNext()) {
                    @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    Uri uri = Uri.withAppendedPath(externalUri, String.valueOf(id));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    if (displayName.equals(FILE_NAME)) {
                        try (InputStream inputStream = resolver.openInputStream(uri)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            // Decodes the whole content as UTF-8, matching the bytes saveDeviceID
                            // writes, and caches it so the next call skips the query.
                            savedID = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                            prefs.edit().putString("uuid", savedID).apply();
                            if (deviceID != null) {
                                return deviceID;
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "getLocalDeviceID: " + e.getMessage());
                        }
                        break;
                    }
                }
                // An empty savedID covers no matching row, a read error and an empty file alike.
                if (savedID.length() == 0) {
                    Log.d(TAG, "getLocalDeviceID no such file or directory");
                }
                cursor.close();
            } else {
                Log.d(TAG, "getLocalDeviceID no such file or directory");
            }
            return savedID;
        } else {
            // Below API 29 the copy is read directly from a directory under the external storage
            // root, the same path saveDeviceID writes.
            File externalDir = Environment.getExternalStorageDirectory();
            File dir = new File(externalDir.getAbsolutePath() + "/" + DIR_NAME);
            if (!dir.exists()) {
                Log.d(TAG, "getLocalDeviceID directory not exists");
                return "";
            }

            File deviceIdFile = new File(dir, FILE_NAME);
            StringBuilder deviceIdBuilder = new StringBuilder();
            // Lines are joined without separators, so line breaks are dropped; a missing or
            // unreadable file is only logged and yields "".
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(deviceIdFile))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    deviceIdBuilder.append(line);
                }
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }

            deviceID = deviceIdBuilder.toString();
            prefs.edit().putString("uuid", deviceID).apply();
            return deviceID;
        }
    }

    /**
     * Writes deviceID to the external copy and reports whether it succeeded; the
     * WRITE_EXTERNAL_STORAGE check applies only below API 29, since from Q on the file is created
     * through MediaStore.
     */
    private boolean saveDeviceID(String deviceID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 权限未被授予
            Log.d(TAG, "saveDeviceID no permission: WRITE_EXTERNAL_STORAGE");
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, FILE_NAME);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            // DIR_NAME already starts with a slash, so the file lands in Music/dggame, where
            // getLocalDeviceID's name-only query can find it.
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + DIR_NAME);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                outputStream.write(deviceID.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                Log.d(TAG, "saveDeviceID: " + e.getMessage());
                return false;
            }
        } else {
            File externalDir = Environment.getExternalStorageDirectory();
            File dir = new File(externalDir.getAbsolutePath() + "/" + DIR_NAME);
            if (!dir.exists()) {
                // The mkdirs result is not checked; a failure shows up as an IOException when the
                // file is opened and returns false.
                dir.mkdirs();
            }
            File deviceIdFile = new File(dir, FILE_NAME);
            // FileOutputStream truncates an existing file, so a previous ID is replaced rather
            // than appended to.
            try (FileOutputStream fileOutputStream = new FileOutputStream(deviceIdFile);
                 OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream)) {
                writer.write(deviceID);
                writer.flush();
                return true;
            } catch (IOException e) {
                Log.d(TAG, "saveDeviceID: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Example: on a fresh install with no saved file, getLocalDeviceID returns "", preferences
     * hold nothing, and a new UUID is stored in preferences and written externally; if the file
     * exists, its content is returned without any write.
     */
    public String getDeviceID() {
        String deviceID = getLocalDeviceID();
        if (deviceID.length() == 0) {
            // Preferences are read again before a new UUID is generated, so an ID already stored
            // there is reused instead of being replaced; an empty value counts as none.
            SharedPreferences prefs = activity.getSharedPreferences("edotaprefs", Activity.MODE_PRIVATE);
            deviceID = prefs.getString("uuid", null);
            if (deviceID == null || deviceID.length() == 0) {
                deviceID = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", deviceID).apply();
            }
            // The save result only affects logging; the ID is returned whether or not the external
            // copy was written.
            if (saveDeviceID(deviceID)) {
                Log.d(TAG, "生成唯一设备号id并保存外部存储");
            }
        }

        Log.d(TAG, "getDeviceID: " + deviceID);
        return deviceID;
    }
}
