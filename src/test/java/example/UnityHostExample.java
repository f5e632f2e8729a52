/*
 * Walks each plug-in through one run in a fixed order (Bluetooth, permissions, notification,
 * consent), all on one engine activity built at the start. Each step prints a heading, acts on the
 * plug-in, and plays the other side through shadows, broadcasts and results. It prints what it
 * observes rather than asserting it. Work on the plug-in's own threads is waited for with waitFor,
 * which gives up silently after about five seconds, so a timeout shows only as an odd printed
 * value or a later failure.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import bravirix.bluetoothunity.ActivityBluetooth;
import bravirix.bluetoothunity.BluetoothUnity;
import com.bravirix.notifications.AlarmManagerReceiver;
import com.bravirix.permissions.PermissionsUnity;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DerivedConsentFormListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the engine's part under Robolectric. It starts the engine's activity, calls each
 * plug-in as the engine's scripts do, plays Android's side (a peer device, the user's answers)
 * through Robolectric's shadows, and prints every log line, UnitySendMessage's among them.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The same service record UUID is used for startServer and connectToServer, so the hosting and
     * joining sides match.
     */
    private static final String APP_UUID = "8ce255c0-200a-11e0-ac64-0800200c9a66";
    private static final String PEER_ADDRESS = "00:11:22:AA:BB:CC";

    private Activity unity;

    @Test
    public void run() throws Exception {
        // Sending shadow logs to standard output makes every UnitySendMessage line appear in the
        // run's output.
        ShadowLog.stream = System.out;
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        bluetooth();
        permissions();
        notification();
        consent();
    }

    private static void step(String what) {
        System.out.println("== " + what);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms; unlike a test assertion, it returns without failing when the
        // condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    /**
     * Sends a system broadcast with the device as EXTRA_DEVICE and idles so the plug-in's receiver
     * runs; the discovery-finished step passes null.
     */
    private void system(String action, BluetoothDevice device) {
        unity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private void bluetooth() throws Exception {
        step("initialize, isAvailable, isEnabled");
        BluetoothUnity.initialize();
        BluetoothAdapter adapter = BluetoothUnity.bluetoothAdapter;
        System.out.println("isAvailable " + BluetoothUnity.isAvailable() + ", isEnabled " + BluetoothUnity.isEnabled());

        step("enable(): ActivityBluetooth asks, the user accepts");
        BluetoothUnity.enable();
        // enable() starts ActivityBluetooth, and building it from that intent makes it start the
        // system's enable request for result.
        Activity prompt = Robolectric.buildActivity(ActivityBluetooth.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(prompt).getNextStartedActivityForResult().intent;
        // The adapter is switched on before the answer, as the user's acceptance would do, so
        // later steps see an enabled adapter.
        shadowOf(adapter).setEnabled(true);
        shadowOf(prompt).receiveResult(request, Activity.RESULT_OK, null);

        step("getPairedNameAndAdress, makeDiscoverable(300)");
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance(PEER_ADDRESS);
        shadowOf(peer).setName("Peer phone");
        shadowOf(adapter).setBondedDevices(Set.of(peer));
        System.out.println("paired " + Arrays.toString(BluetoothUnity.getPairedNameAndAdress()));
        BluetoothUnity.makeDiscoverable(300);
        // makeDiscoverable starts the system's discoverable request, which is only printed here,
        // not answered.
        System.out.println("started " + shadowOf(unity).getNextStartedActivity());

        step("discoverDevices(true): a device is found, discovery finishes and starts again; stopDiscovery");
        BluetoothUnity.discoverDevices(true);
        system(BluetoothDevice.ACTION_FOUND, peer);
        // Because discoverDevices was given true, the finished broadcast restarts discovery, so
        // this should print discovering true.
        system(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        System.out.println("discovering " + adapter.isDiscovering());
        BluetoothUnity.stopDiscovery();

        step("startServer: the peer connects");
        BluetoothUnity.startServer("game", APP_UUID);
        // The server socket is reached by reflection through acceptThread's mmServerSocket field;
        // deviceConnected returns the host's end of the link to the peer.
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(BluetoothUnity.class, "acceptThread"), "mmServerSocket");
        BluetoothSocket link = shadowOf(server).deviceConnected(peer);
        system(BluetoothDevice.ACTION_ACL_CONNECTED, peer);
        // read() turns non-null once the plug-in holds the link.
        waitFor(() -> BluetoothUnity.read() != null);
        System.out.println("isHost " + BluetoothUnity.isHost());

        step("sendMessage(\"e2e4\") and write(\"!\")");
        BluetoothUnity.sendMessage("e2e4");
        BluetoothUnity.write("!".getBytes());
        InputStream peerReceives = shadowOf(link).getOutputStreamSink();
        // Six bytes: e2e4 and the newline that sendMessage adds, then the single byte from write.
        // Splitting with limit -1 keeps any empty pieces, printing [e2e4, !].
        byte[] received = new byte[6];
        for (int n = 0; n < received.length; )
            n += peerReceives.read(received, n, received.length - n);
        System.out.println("the peer received " + Arrays.toString(new String(received).split("\n", -1)));

        step("the peer sends \"e7e5\\n\", then \"Nf\", which read() takes");
        OutputStream peerSends = shadowOf(link).getInputStreamFeeder();
        // A chunk ending in a newline goes to the engine as onMessageBluetooth; Nf has no newline,
        // so it is kept for read() instead.
        peerSends.write("e7e5\n".getBytes());
        waitFor(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(l -> l.msg.contains("onMessageBluetooth")));
        peerSends.write("Nf".getBytes());
        // A one-element array lets the lambda store each read() result for printing after the
        // wait.
        byte[][] partial = {new byte[0]};
        waitFor(() -> (partial[0] = BluetoothUnity.read()).length > 0);
        System.out.println("read() " + new String(partial[0]));

        step("the peer leaves; terminate, initialize, connectToServer");
        system(BluetoothDevice.ACTION_ACL_DISCONNECTED, peer);
        // After terminate and initialize, the plug-in joins the peer as client, so isHost should
        // print false.
        BluetoothUnity.terminate();
        BluetoothUnity.initialize();
        BluetoothUnity.connectToServer(PEER_ADDRESS, APP_UUID);
        waitFor(() -> BluetoothUnity.read() != null);
        System.out.println("isHost " + BluetoothUnity.isHost());

        step("disable");
        BluetoothUnity.disable();
        System.out.println("isEnabled " + BluetoothUnity.isEnabled());
        // Terminating here unregisters the Bluetooth receiver before the remaining steps run.
        BluetoothUnity.terminate();
    }

    private void permissions() {
        step("requestPermission(\"permissionsWrapper\", CAMERA): the user grants it");
        PermissionsUnity.requestPermission("permissionsWrapper", Manifest.permission.CAMERA);
        idle();
        // requestPermission works through the main looper, so after idling the activity holds the
        // request it started for result; the answer below grants CAMERA.
        Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
        shadowOf(unity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        idle();
        // Prints 0 when the request left no fragment behind.
        System.out.println("fragments left " + unity.getFragmentManager().getFragments().size());

        step("openSettings");
        PermissionsUnity.openSettings();
        Intent settings = shadowOf(unity).getNextStartedActivity();
        System.out.println("started " + settings.getAction() + " " + settings.getData());
    }

    private void notification() {
        step("two alarms fire for AlarmManagerReceiver");
        AlarmManager alarms = unity.getSystemService(AlarmManager.class);
        Intent intent = new Intent(unity, AlarmManagerReceiver.class);
        // Both alarms use request code 0 and the same intent, and the receiver posts under one id,
        // so one notification remains after the second fires.
        for (int i = 0; i < 2; i++) {
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000,
                    PendingIntent.getBroadcast(unity, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            ShadowAlarmManager shadow = shadowOf(alarms);
            shadow.fireAlarm(shadow.peekNextScheduledAlarm());
            idle();
        }
        NotificationManager notifications = unity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(0);
        System.out.println("notifications " + shadowOf(notifications).size() + ", channel " + posted.getChannelId()
                + ", title \"" + posted.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + posted.extras.getString(Notification.EXTRA_TEXT) + "\"");
        // The tapped intent names the engine's activity and carries arguments=notification.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        System.out.println("a tap opens " + tap.getComponent().getClassName() + " with arguments=" + tap.getStringExtra("arguments"));
    }

    private void consent() {
        step("consent form: loaded, an error, closed");
        DerivedConsentFormListener listener = new DerivedConsentFormListener("consentWrapper");
        // Attaching a form makes onConsentFormLoaded show it, so the engine also receives
        // onConsentFormOpened.
        listener.consentForm = new ConsentForm(listener);
        listener.onConsentFormLoaded();
        listener.onConsentFormError("no network");
        // By the listener's rule of ordinal plus Y or N, this reaches the engine as
        // onConsentFormClosed(1Y).
        listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, true);
    }
}
