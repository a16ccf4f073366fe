package com.prime31;

import android.app.Activity;

/**
 * Stand-in for the Unity player activity that BeatniksActivity extends; the Unity engine is not
 * rebuilt here, so this is a plain Activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
