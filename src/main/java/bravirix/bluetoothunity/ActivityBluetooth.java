/*
 * Shows the system prompt that asks the user to turn Bluetooth on, then reports the answer to
 * Unity and closes. BluetoothUnity.enable starts it with action "enable"; any other action makes
 * it finish at once. The Unity object named by BluetoothUnity.gameObject receives "Request Enable:
 * ResultOK", "Request Enable: ResultCanceled" or "Request Enable: Unknown".
 */
package bravirix.bluetoothunity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class ActivityBluetooth extends Activity {

    public static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if("enable".equals(getIntent().getAction())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String responseString = "Unknown";
        // Only the enable request is reported, but finish runs for every result so the activity
        // never stays open.
        if (requestCode == REQUEST_ENABLE_BT)
        {
            if (resultCode == RESULT_CANCELED) {
                responseString = "ResultCanceled";
            } else if (resultCode == RESULT_OK) {
                responseString = "ResultOK";
            }
            responseString = "Request Enable: " + responseString;
            UnityPlayer.UnitySendMessage(BluetoothUnity.gameObject, "ReceivedFromAndroid", responseString);
        }
        finish();
    }
}
