/*
 * Tests the permissions plug-in by requesting CAMERA through it, answering the permission request
 * it starts for result, and reading the result string the engine receives. The answer is built as
 * the platform's permission-result intent, and each request must leave no fragment behind on the
 * activity's fragment manager.
 */
package com.bravirix.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUnityTest {

    private static final String CAMERA = Manifest.permission.CAMERA;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Requests CAMERA as the engine does, gives the system's answer, and returns what reached the engine. */
    private String request(Intent answer) {
        // The request is posted to the main looper, so the looper is idled before looking for the
        // started request. Idling again after the answer lets the result reach the engine.
        PermissionsUnity.requestPermission("permissions", CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // No fragment may remain once the answer is handled.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return messages.get(messages.size() - 1).msg;
    }

    /**
     * Uses the extra keys under which the system returns the requested permission names and their
     * grant results.
     */
    private static Intent answer(int result) {
        return new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
    }

    @Test
    public void grantedPermissionIsReportedAndTheFragmentRemoved() {
        assertEquals("permissions.onRequestPermissionsResult(10)", request(answer(PackageManager.PERMISSION_GRANTED)));
    }

    @Test
    public void deniedWithAndWithoutRationaleAndAnEmptyAnswer() {
        // The result is two digits: the first is 1 when granted, the second 1 when a rationale
        // should be shown. A null answer counts as denied without a rationale.
        assertEquals("permissions.onRequestPermissionsResult(00)", request(answer(PackageManager.PERMISSION_DENIED)));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("permissions.onRequestPermissionsResult(01)", request(answer(PackageManager.PERMISSION_DENIED)));
        assertEquals("permissions.onRequestPermissionsResult(00)", request(null));
    }

    @Test
    public void openSettingsShowsThisAppsDetails() {
        PermissionsUnity.openSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings page is opened for this package through a package: URI.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), started.getData());
    }
}
