/*
 * Lets Unity request one runtime permission at a time through a fragment with no view and get the
 * outcome as a two-character code. requestPermission adds a fragment carrying the permission and
 * the target object name as arguments; onStart asks the system, and onRequestPermissionsResult
 * sends the code to that object and removes the fragment. openSettings opens the app's settings
 * page so a permission refused for good can be granted by hand.
 */
package com.bravirix.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class PermissionsUnity extends Fragment {
    private String gameObject;
    private final int PERMISSIONS_REQUEST_CODE = 0;

    public static void requestPermission(String gObject, String permission){

        PermissionsUnity permissionFragment = new PermissionsUnity();
        Bundle bundle = new Bundle();
        bundle.putString("requested", permission);
        bundle.putString("gameObject", gObject);
        permissionFragment.setArguments(bundle);
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Container id 0 adds the fragment without any view, so it only serves to receive the
        // permission result.
        ft.add(0,permissionFragment);
        ft.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        String requested = getArguments().getString("requested");
        // A fragment that the system recreates keeps only its arguments.
        gameObject = getArguments().getString("gameObject");
        // Runtime requests exist only from Android M; on older versions nothing is asked and Unity
        // gets no reply.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
                requestPermissions(new String[]{requested}, PERMISSIONS_REQUEST_CODE);
            }catch (Exception e){
                UnityPlayer.UnitySendMessage(gameObject, "onRequestPermissionsResult", "exception");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1)
            return;

        if(grantResults == null || grantResults.length == 0
                || permissions == null || permissions.length == 0)
        {
            // Empty result arrays, as when the request is interrupted, are reported as "00".
            String message = "00";
            UnityPlayer.UnitySendMessage(gameObject, "onRequestPermissionsResult", message);
        }
        else
        {
            // grantResult: 0 is PermissionGranted
            // showRationale: True is PermissionDenied, False is PermissionDenied and NeverAsk
            String message = ((grantResults[0] == PackageManager.PERMISSION_GRANTED) ? "1" : "0");
            // For example, a granted permission gives "10", as no rationale is shown once granted,
            // and a first refusal gives "01".
            message += (shouldShowRequestPermissionRationale(permissions[0]) ? "1" : "0");

            UnityPlayer.UnitySendMessage(gameObject, "onRequestPermissionsResult", message);
        }

        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Removing the fragment after replying leaves nothing attached to the activity once the
        // request is done.
        ft.remove(this);
        ft.commit();

    }

    public static void openSettings(){
        final Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Nothing in this class handles request code 0, so the settings screen's result is
        // ignored.
        activity.startActivityForResult(intent,0);
    }

}
