/*
 * The app's starting activity: on create it looks up the device ID, which DeviceIDHelper logs and
 * stores itself.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new DeviceIDHelper(this).getDeviceID();
    }
}
