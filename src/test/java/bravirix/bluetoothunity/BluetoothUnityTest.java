/*
 * Tests the Bluetooth plug-in under Robolectric by calling its static API as the engine would.
 * Each test then checks the adapter's shadow state and the messages the engine received, which are
 * read back from the log under UnityPlayer.TAG. setUp initializes with a fresh UnityPlayerActivity
 * and a shadow peer device, and tearDown terminates, so the plug-in's static state is reset
 * between tests. The other side of a connection is played through shadow sockets: host() makes the
 * peer connect to the accept thread's server socket, and the connect tests rely on the shadow
 * handing out one shared client socket. Work on the plug-in's own threads is waited for by polling
 * with await.
 */
package bravirix.bluetoothunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUnityTest {

    /**
     * Passed as the service record UUID to both startServer and connectToServer, so the hosting
     * and joining sides agree.
     */
    private static final String APP_UUID = "8ce255c0-200a-11e0-ac64-0800200c9a66";
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * The engine's activity, built fresh for each test; broadcasts and started-activity checks go
     * through it.
     */
    private Activity activity;
    /**
     * Shadow remote device used in found and link broadcasts, as the bonded device, and as the
     * peer that connects or is connected to.
     */
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed before the plug-in is initialized with the game
        // object name that prefixes every expected message.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        BluetoothUnity.initialize("bluetoothWrapper");
        peer = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(peer).setName("Peer");
    }

    @After
    public void tearDown() {
        // Terminating after every test keeps static fields such as acceptThread and
        // bluetoothAdapter from carrying over into the next test.
        BluetoothUnity.terminate();
    }

    private static List<String> messages() {
        // Keeps only the text of each log entry under UnityPlayer.TAG, in order, which is where
        // UnitySendMessage writes gameObject.method(message).
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private void broadcast(String action) {
        // Every broadcast carries the peer as EXTRA_DEVICE, even for adapter actions that ignore
        // it; idling the main looper delivers it to the registered receiver before the caller
        // asserts.
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, then fails with "timed out"
        // if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Hosts a game and lets the peer connect; returns the host's side of the link. */
    private BluetoothSocket host() throws InterruptedException {
        BluetoothUnity.startServer("game", APP_UUID);
        // The server socket is reached by reflection through the static acceptThread field and its
        // mmServerSocket field; deviceConnected then makes the shadow's accept return a socket to
        // the peer.
        Object acceptThread = ReflectionHelpers.getStaticField(BluetoothUnity.class, "acceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        // read() gives null while there is no link, as withoutALinkNothingIsSentOrRead checks, so
        // a non-null result marks the accepted connection as set up on the plug-in's thread.
        await(() -> BluetoothUnity.read() != null);
        return socket;
    }

    /** The single socket that the shadows hand to every outgoing connect. */
    private BluetoothSocket clientSocket() throws IOException {
        return peer.createRfcommSocketToServiceRecord(UUID.fromString(APP_UUID));
    }

    /**
     * Reads exactly length bytes, looping because one read may return fewer; with length 7 it
     * collects e2e4, the newline and ok even if they arrive in separate pieces.
     */
    private static String readLine(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int n = 0;
        while (n < length)
            n += in.read(bytes, n, length - n);
        return new String(bytes);
    }

    @Test
    public void initializeRegistersAndTerminateClosesAndUnregisters() throws Exception {
        // setUp already initialized with bluetoothWrapper, so that is undone before initializing
        // with the board name and an explicit activity.
        BluetoothUnity.terminate();
        BluetoothUnity.initialize("board", activity);
        host();
        // The disconnect sent before terminate must reach the engine under board, and the one sent
        // after must not, because terminate unregisters the receiver; hence a single expected
        // message.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        BluetoothUnity.terminate();
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        assertEquals(List.of("board.onDisconnectBluetooth()"), messages());
        // After terminate there is no link, so sending reports false.
        assertFalse(BluetoothUnity.sendMessage("late"));
        // Leaves the plug-in initialized again so that tearDown's terminate follows an initialize,
        // as in every other test.
        BluetoothUnity.initialize();
    }

    @Test
    public void adapterStateIsReadAndDisabled() {
        shadowOf(BluetoothUnity.bluetoothAdapter).setEnabled(true);
        assertTrue(BluetoothUnity.isAvailable());
        assertTrue(BluetoothUnity.isEnabled());
        BluetoothUnity.disable();
        assertFalse(BluetoothUnity.isEnabled());

        BluetoothUnity.terminate();
        // The supported flag is static shadow state, so the plug-in is terminated and initialized
        // again to pick up an adapter that reports no support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothUnity.initialize();
        assertFalse(BluetoothUnity.isAvailable());
    }

    /**
     * Plays the enable flow: the plug-in starts ActivityBluetooth, which asks the system with
     * ACTION_REQUEST_ENABLE for a result; this builds that activity, answers with resultCode and
     * returns the last message the engine got.
     */
    private String answerEnablePrompt(int resultCode) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityBluetooth.class.getName(), started.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(ActivityBluetooth.class, started).setup().get();
        IntentForResult request = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Finishing before the answer would lose the result; after receiveResult the prompt must
        // finish itself.
        assertFalse("the prompt must outlive the system's answer", prompt.isFinishing());
        shadowOf(prompt).receiveResult(request.intent, resultCode, null);
        assertTrue(prompt.isFinishing());
        List<String> all = messages();
        return all.get(all.size() - 1);
    }

    @Test
    public void enableAsksTheUserAndReportsTheAnswer() {
        BluetoothUnity.enable();
        assertEquals("bluetoothWrapper.ReceivedFromAndroid(Request Enable: ResultOK)", answerEnablePrompt(Activity.RESULT_OK));
    }

    @Test
    public void enableSkipsAnEnabledAdapterAndReportsCanceledAndUnknownAnswers() {
        shadowOf(BluetoothUnity.bluetoothAdapter).setEnabled(true);
        BluetoothUnity.enable();
        // With the adapter already on, enable starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(BluetoothUnity.bluetoothAdapter).setEnabled(false);
        BluetoothUnity.enable();
        assertEquals("bluetoothWrapper.ReceivedFromAndroid(Request Enable: ResultCanceled)", answerEnablePrompt(Activity.RESULT_CANCELED));
        BluetoothUnity.enable();
        // A result code other than OK or CANCELED, here RESULT_FIRST_USER, is reported as Unknown.
        assertEquals("bluetoothWrapper.ReceivedFromAndroid(Request Enable: Unknown)", answerEnablePrompt(Activity.RESULT_FIRST_USER));
    }

    @Test
    public void pairedDevicesAreNamesAndAddressesInTurn() {
        shadowOf(BluetoothUnity.bluetoothAdapter).setBondedDevices(Set.of(peer));
        // The array alternates names and addresses, so one bonded device gives two entries: its
        // name, then its address.
        assertArrayEquals(new String[]{"Peer", ADDRESS}, BluetoothUnity.getPairedNameAndAdress());
    }

    @Test
    public void noPairedDeviceGivesNull() {
        // With no bonded devices the plug-in returns null rather than an empty array.
        assertNull(BluetoothUnity.getPairedNameAndAdress());
    }

    @Test
    public void makeDiscoverableAsksForTheDuration() {
        BluetoothUnity.makeDiscoverable(120);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started.getAction());
        // The duration given to makeDiscoverable travels as EXTRA_DISCOVERABLE_DURATION; the 0 is
        // only the fallback for a missing extra.
        assertEquals(120, started.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void discoveryReportsFoundDevicesAndItsEnd() {
        BluetoothUnity.discoverDevices(false);
        assertTrue(BluetoothUnity.bluetoothAdapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Each found or finished broadcast becomes one engine message, and a found device is
        // reported as "name : address".
        BluetoothUnity.stopDiscovery();

        assertFalse(BluetoothUnity.bluetoothAdapter.isDiscovering());
        assertEquals(List.of("bluetoothWrapper.onDeviceFoundBluetooth(Peer : " + ADDRESS + ")",
                "bluetoothWrapper.onDiscoveryFinishBluetooth(Discovery Finished)"), messages());
    }

    @Test
    public void aClientDiscoversAgainUnlessItConnects() {
        BluetoothAdapter adapter = BluetoothUnity.bluetoothAdapter;
        // With false, discovery is not restarted when it finishes.
        BluetoothUnity.discoverDevices(false);
        BluetoothUnity.stopDiscovery();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertFalse(adapter.isDiscovering());

        // With true, a finished broadcast starts discovery again even after stopDiscovery.
        BluetoothUnity.discoverDevices(true);
        BluetoothUnity.stopDiscovery();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertTrue(adapter.isDiscovering());

        BluetoothUnity.stopDiscovery();
        // Setting connectionAttempt by hand marks a connect in progress, which suppresses the
        // restart; it is cleared again so the default holds afterwards.
        BluetoothUnity.connectionAttempt = true;
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BluetoothUnity.connectionAttempt = false;
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void linkEventsStopDiscoveryAndReachTheEngine() {
        BluetoothUnity.discoverDevices(false);
        // A link coming up stops a running discovery and reports onConnectBluetooth; the link
        // going down reports onDisconnectBluetooth.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertFalse(BluetoothUnity.bluetoothAdapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(List.of("bluetoothWrapper.onConnectBluetooth()", "bluetoothWrapper.onDisconnectBluetooth()"), messages());
    }

    @Test
    public void startServerAcceptsAClientAsHost() throws Exception {
        host();
        // The side that accepted the connection counts as host.
        assertTrue(BluetoothUnity.isHost());
    }

    @Test
    public void connectToServerJoinsAsClient() throws Exception {
        // The shadow's connect succeeds at once on the plug-in's thread, and the joining side is
        // not host.
        BluetoothUnity.connectToServer(ADDRESS, APP_UUID);
        await(() -> BluetoothUnity.read() != null);
        assertFalse(BluetoothUnity.isHost());
    }

    @Test
    public void aFailedConnectDiscoversAgain() throws Exception {
        // The shadows return one shared socket to every connect, so closing it beforehand makes
        // the plug-in's connect fail.
        clientSocket().close();
        BluetoothUnity.connectToServer(ADDRESS, APP_UUID);
        // On failure the plug-in resumes discovery and clears connectionAttempt, and with no link
        // read() stays null.
        await(() -> BluetoothUnity.bluetoothAdapter.isDiscovering());
        await(() -> !BluetoothUnity.connectionAttempt);
        assertNull(BluetoothUnity.read());
    }

    @Test
    public void sendMessageEndsTheLineAndWriteSendsRawBytes() throws Exception {
        BluetoothUnity.connectToServer(ADDRESS, APP_UUID);
        await(() -> BluetoothUnity.read() != null);
        // The sink yields what the plug-in wrote to that same shared socket.
        InputStream sink = shadowOf(clientSocket()).getOutputStreamSink();

        assertTrue(BluetoothUnity.sendMessage("e2e4"));
        assertTrue(BluetoothUnity.write("ok".getBytes()));
        // sendMessage appends a newline and write appends nothing: 4 + 1 + 2 = 7 bytes.
        assertEquals("e2e4\nok", readLine(sink, 7));
    }

    /** Bluetooth that is off: no socket can be made. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterOff extends ShadowBluetoothAdapter {
        /**
         * The accept thread created by startServer gets this exception instead of a server socket.
         */
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    /**
     * Device side of Bluetooth that is off: creating an RFCOMM socket throws, just as listening
     * does on the adapter shadow.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceOff extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = {ShadowAdapterOff.class, ShadowDeviceOff.class})
    public void socketsThatCannotBeMadeEndTheirThreadsQuietly() throws Exception {
        // Any exception that escapes a plug-in thread lands in the default handler and is
        // collected here; the list is synchronized because those threads add to it.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            BluetoothUnity.startServer("game", APP_UUID);
            BluetoothUnity.connectToServer(ADDRESS, APP_UUID);
            ((Thread) ReflectionHelpers.getStaticField(BluetoothUnity.class, "acceptThread")).join();
            ((Thread) ReflectionHelpers.getStaticField(BluetoothUnity.class, "connectThread")).join();
        } finally {
            // The previous handler is restored even if a join is interrupted, so other tests keep
            // the default behavior.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No thread may have died with an exception, and the failed connect must leave
        // connectionAttempt false.
        assertEquals(List.of(), crashes);
        assertFalse(BluetoothUnity.connectionAttempt);
    }

    @Test
    public void withoutALinkNothingIsSentOrRead() {
        assertFalse(BluetoothUnity.sendMessage("e2e4"));
        assertFalse(BluetoothUnity.write(new byte[]{1}));
        // Before any connection, send and write report false and read gives null.
        assertNull(BluetoothUnity.read());
    }

    @Test
    public void aChunkEndingInANewlineIsAMessageAndReadTakesTheRest() throws Exception {
        BluetoothSocket socket = host();
        // Bytes fed here are what the plug-in's reading thread receives from the peer.
        shadowOf(socket).getInputStreamFeeder().write("e7e5\n".getBytes());
        // A chunk ending in a newline is delivered as one message with that newline removed.
        await(() -> messages().contains("bluetoothWrapper.onMessageBluetooth(e7e5)"));

        shadowOf(socket).getInputStreamFeeder().write("par".getBytes());
        byte[] partial = new byte[0];
        // Bytes without a trailing newline are not sent as a message but kept for read(); the loop
        // polls because they arrive on the plug-in's thread.
        for (int i = 0; i < 500 && partial.length == 0; i++) {
            Thread.sleep(10);
            partial = BluetoothUnity.read();
        }
        assertArrayEquals("par".getBytes(), partial);
        // read() takes what was held, so a second call returns an empty array, not null, because
        // the link is still up.
        assertArrayEquals(new byte[0], BluetoothUnity.read());
    }

    @Test
    public void onlyANewlineThatEndsAChunkEndsAMessage() throws Exception {
        BluetoothSocket socket = host();
        // Written at once, both lines arrive as one chunk; only the final newline is stripped and
        // the inner one stays in the message.
        shadowOf(socket).getInputStreamFeeder().write("ab\ncd\n".getBytes());
        await(() -> messages().contains("bluetoothWrapper.onMessageBluetooth(ab\ncd)"));
    }

    @Test
    public void bytesPastTheBufferAreDropped() throws Exception {
        BluetoothSocket socket = host();
        // 8199 a's, then a newline: the engine is expected to receive a message of exactly the
        // first 8192 a's.
        byte[] chunk = new byte[8200];
        Arrays.fill(chunk, (byte) 'a');
        chunk[chunk.length - 1] = '\n';
        shadowOf(socket).getInputStreamFeeder().write(chunk);
        String full = "bluetoothWrapper.onMessageBluetooth(" + "a".repeat(8192) + ")";
        await(() -> messages().contains(full));
    }
}
