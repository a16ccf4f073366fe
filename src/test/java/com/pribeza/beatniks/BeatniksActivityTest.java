/*
 * Checks what BeatniksActivity sets up at launch: the static context, every helper object, the
 * started and bound player service and the foreground flag. The other tests cover the low-memory
 * message, the slap sound resource and the push permission declared in the manifest.
 */
package com.pribeza.beatniks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeatniksActivityTest {
    @Test
    public void startBuildsHelpersBindsServiceAndTracksForeground() {
        ActivityController<BeatniksActivity> controller = UnityHost.launch();
        BeatniksActivity activity = controller.get();
        // The activity publishes itself as the static context that helpers such as Downloader use.
        assertSame(activity, BeatniksActivity.context);
        assertNotNull(activity.getMusicLibrary());
        assertNotNull(activity.getAuthentication());
        assertNotNull(activity.getSongCreditor());
        assertNotNull(activity.getDownloader());
        assertNotNull(activity.getSFX());
        Application app = RuntimeEnvironment.getApplication();
        // The service is started as well as bound.
        assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.getMusicPlayer());
        assertTrue(activity.getIsForeground());

        activity.onLowMemory();
        assertTrue(UnityHost.sent("SceneMgr", "OnLowMemoryMsg", ""));
        controller.pause();
        // Pausing the activity clears the foreground flag.
        assertFalse(activity.getIsForeground());
    }

    @Test
    public void slapPlaysTheRawResource() {
        BeatniksActivity activity = UnityHost.launch().get();
        int slap = activity.getResources().getIdentifier("slap", "raw", activity.getPackageName());
        // getIdentifier answers 0 when no such resource exists.
        assertNotEquals(0, slap);
        activity.getSFX().playSlap(0.5f);
        assertTrue(shadowOf(activity.getSFX().soundPool).wasResourcePlayed(slap));
    }

    @Test
    public void pushPermissionIsDeclared() throws Exception {
        // The permission comes from the generated Manifest class and must be signature-level, so
        // only apps with the same signing key may hold it.
        PermissionInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
    }
}
