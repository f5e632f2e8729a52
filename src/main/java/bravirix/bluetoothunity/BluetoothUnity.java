/*
 * Exposes Bluetooth to a Unity game through static calls and reports events back with
 * UnityPlayer.UnitySendMessage to the object named in gameObject. initialize must run first: it
 * fetches the default adapter and registers the eventi receiver for discovery and link events,
 * which terminate later unregisters. A host calls startServer, whose AcceptThread waits for one
 * client; a client calls discoverDevices and then connectToServer, whose ConnectThread connects.
 * Either side then hands its socket to a ManageSocket thread held in a static field. That thread
 * buffers incoming bytes for read or for newline-ended messages sent to Unity, while write and
 * sendMessage send on the caller's thread.
 */
package bravirix.bluetoothunity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothUnity {

    private static final String TAG = "ContentValues";

    /**
     * Target of every UnitySendMessage in this package, including the one in ActivityBluetooth;
     * the initialize overloads can replace it.
     */
    public static String gameObject = "bluetoothWrapper";

    /**
     * Activity that owns the eventi registration and starts the enable and discoverable intents.
     */
    public static Activity unityActivity;

    public static BluetoothAdapter bluetoothAdapter;

    /**
     * Set by discoverDevices; while true, eventi starts a new scan each time one finishes.
     */
    public static boolean gameClient;


    /**
     * True only while ConnectThread.run is trying to connect, which stops eventi from restarting
     * discovery during the attempt.
     */
    public static boolean connectionAttempt;
    /**
     * At most one of each is referenced at a time; a new server, connection or connect attempt
     * replaces the stored one.
     */
    static private ManageSocket manageSocket;
    static private AcceptThread acceptThread;
    static private ConnectThread connectThread;

    public static void initialize(){
        // getDefaultAdapter gives null on a device without Bluetooth; isAvailable reports that,
        // and the other adapter calls expect a non-null adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register Listener-----------------------------------------------------------------------

        IntentFilter filter = new IntentFilter();
        // These four actions are the only ones eventi acts on.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The receiver is registered on the activity given to initialize, or else on
        // UnityPlayer.currentActivity, which also becomes unityActivity for every later call.
        if(unityActivity==null)
            unityActivity = UnityPlayer.currentActivity;
        unityActivity.registerReceiver(eventi, filter);
    }

    public static void initialize(String _gameObject){
        // gameObject is static, so the new name applies to every later message, not just this
        // session's.
        gameObject = _gameObject;
        initialize();
    }

    public static void initialize(String _gameObject, Activity _unityActivity){
        gameObject = _gameObject;
        // The given activity becomes the receiver's owner in place of UnityPlayer.currentActivity.
        unityActivity = _unityActivity;
        initialize();
    }

    public static void terminate(){
        Log.i(TAG, "Terminate Bluetooth requested");
        // Each cancel closes its socket, so a thread blocked in accept, connect or read gets an
        // IOException and stops waiting.
        if(acceptThread!=null){
            Log.i(TAG, "Terminating acceptThread");
            acceptThread.cancel();
            acceptThread=null;
        }
        if(connectThread!=null){
            Log.i(TAG, "Terminating connectThread");
            connectThread.cancel();
            connectThread=null;
        }
        if(manageSocket!=null){
            Log.i(TAG, "Terminating manageSocket");
            manageSocket.close();
            manageSocket=null;
        }
        // Unregisters from the same activity the receiver was registered on, then clears it so the
        // next initialize picks an activity again.
        unityActivity.unregisterReceiver(eventi);
        unityActivity=null;
    }


    //Bluetooth Adapter Stuff--------------------------------------------------------------------------------------------------------------

    public static boolean isAvailable(){
        return bluetoothAdapter != null;
    }

    public static boolean isEnabled(){
        // Needs initialize to have run, since it uses the stored adapter.
        return bluetoothAdapter.isEnabled();
    }

    public static void enable(){
        // Bluetooth is not switched on here: ActivityBluetooth asks the user and reports the
        // answer to Unity; nothing happens if it is already on.
        if(!bluetoothAdapter.isEnabled()){
            Intent requestEnable = new Intent(unityActivity,ActivityBluetooth.class);
            requestEnable.setAction("enable");
            unityActivity.startActivity(requestEnable);
        }
    }

    public static void disable(){
        if(bluetoothAdapter.isEnabled()){
            // Unlike enable, this turns the adapter off directly without asking the user.
            bluetoothAdapter.disable();
        }
    }

    public static String[] getPairedNameAndAdress(){
        // Returns null when nothing is paired, else a flat array of twice the paired count with
        // each name followed by its address; with two devices, indices 0 and 2 hold names and 1
        // and 3 addresses.
        String[] deviceInfo = null;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            deviceInfo = new String[pairedDevices.size()*2];
            int i = 0;
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                deviceInfo[i++] = device.getName();
                deviceInfo[i++] = device.getAddress();
            }
        }
        return deviceInfo;
    }

    public static void makeDiscoverable(int seconds){
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The system dialog asks for seconds of discoverability; its answer is not reported to
        // Unity, since startActivity gives no result.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
        unityActivity.startActivity(discoverableIntent);
    }

    public static void discoverDevices(boolean _gameClient){
        gameClient = _gameClient;
        // Found devices reach Unity through eventi as onDeviceFoundBluetooth messages.
        bluetoothAdapter.startDiscovery();
    }

    public static void stopDiscovery(){
        bluetoothAdapter.cancelDiscovery();
    }



    //Host/Clients Stuff------------------------------------------------------------------------------------------------------------------------

    public static void startServer(String name, String UUID){
        // Cancelling the earlier thread closes its server socket and ends its wait, so only the
        // new one listens.
        if(acceptThread!=null)
            acceptThread.cancel();
        acceptThread = new AcceptThread(name, UUID);
        acceptThread.start();
    }

    public static void connectToServer(String address, String UUID){
        // address is a device address such as those from getPairedNameAndAdress or
        // onDeviceFoundBluetooth; getRemoteDevice rejects a malformed one with
        // IllegalArgumentException.
        BluetoothDevice gameServer = bluetoothAdapter.getRemoteDevice(address);
        connectThread = new ConnectThread(gameServer, UUID);
        connectThread.start();
    }

    public static boolean isHost(){
       // True on the side that accepted the connection, false on the side that connected; it reads
       // manageSocket, so it only has meaning once a connection exists.
       return manageSocket.host;
    }

    /**
     * Returns null with no connection, otherwise every byte buffered since the last read or
     * delivered message, possibly an empty array; bytes taken here are not later sent to Unity as
     * part of a message.
     */
    public static byte[] read(){
        if(manageSocket==null)
            return null;
        return manageSocket.read();
    }

    public static boolean write(byte[] bytes){
        if(manageSocket==null)
            return false;
        // Raw bytes go out with no terminator; true only means a connection existed, since a
        // failed write is logged rather than reported.
        manageSocket.write(bytes, false);
        return true;
    }

    public static boolean sendMessage(String message){
        if(manageSocket==null)
            return false;
        // The appended newline is what the receiving ManageSocket.run treats as the end of a
        // message; getBytes uses the platform default charset, as does the String built on
        // receipt.
        manageSocket.write(message.getBytes(), true);
        return true;
    }


    //Events-------------------------------------------------------------------------------------------------------------------------------------

    public static BroadcastReceiver eventi = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXTRA_DEVICE is read for every action but used only by the ACTION_FOUND branch.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Unity gets the name, " : ", then the address; getName can be null, which yields
                // "null : " followed by the address.
                String deviceNameAndAddress = device.getName()+" : "+device.getAddress();
                UnityPlayer.UnitySendMessage(gameObject, "onDeviceFoundBluetooth", deviceNameAndAddress);
            }else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // A new link ends any running scan before Unity hears of the connection.
                stopDiscovery();
                UnityPlayer.UnitySendMessage(gameObject, "onConnectBluetooth", "");
            }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                UnityPlayer.UnitySendMessage(gameObject, "onDisconnectBluetooth", "");
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if(gameClient && !connectionAttempt)//A client keeps discovering while no connection attempt is running
                    bluetoothAdapter.startDiscovery();
                // Unity is notified on every finish, including one followed by a restarted scan.
                UnityPlayer.UnitySendMessage(gameObject, "onDiscoveryFinishBluetooth", "Discovery Finished");
            }
        }
    };




    // Bluetooth Classes------------------------------------------------------------------------------------------------------------------------

    private static class AcceptThread extends Thread {
        /**
         * Null when listening failed; run and cancel then do nothing.
         */
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(String name, String appUUID_s) {
            // Use a temporary object that is later assigned to mmServerSocket
            // because mmServerSocket is final.
            BluetoothServerSocket tmp = null;
            try {
                // appUUID_s is the app's UUID string, also used by the client code.
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(name, UUID.fromString(appUUID_s));
            } catch (IOException e) {
                Log.e(TAG, "Socket's listen() method failed", e);
            }
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            if(mmServerSocket==null)
                return;
            // Keep listening until exception occurs or a socket is returned.
            do {
                try {
                    // accept blocks until a client connects or cancel closes the socket, in which
                    // case the IOException ends the thread with no connection.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "Socket's accept() method failed", e);
                    return;
                }
            } while(socket==null);

            //If connection was accepted
            manageSocket = new ManageSocket(socket, true);
            // The host flag passed above makes isHost return true on this side.
            manageSocket.start();

            try {
                // The accepted connection stays open, but closing the listener refuses further
                // clients, so each startServer yields at most one connection.
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Socket's close() method failed", e);
            }
        }

        // Closes the connect socket and causes the thread to finish.
        public void cancel() {
            if(mmServerSocket==null)
                return;
            try {
                mmServerSocket.close();
                Log.i(TAG, "Terminated acceptThread");
            } catch (IOException e) {
                Log.e(TAG, "Could not close the connect socket", e);
            }
        }
    }

    private static class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device, String appUUID_s) {
            // Use a temporary object that is later assigned to mmSocket
            // because mmSocket is final.
            BluetoothSocket tmp = null;
            mmDevice = device;
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                // appUUID_s is the app's UUID string, also used in the server code.
                tmp = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(appUUID_s));
            } catch (IOException e) {
                Log.e(TAG, "Socket's create() method failed", e);
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {
            if(mmSocket==null)
                return;
            // Cancel discovery before connecting.
            connectionAttempt=true;
            // connectionAttempt is set before discovery is cancelled so the DISCOVERY_FINISHED
            // that follows does not make eventi start a new scan.
            bluetoothAdapter.cancelDiscovery();
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket.connect();
                // The connection attempt succeeded. Perform work associated with
                // the connection in a separate thread.
                manageSocket = new ManageSocket(mmSocket, false);
                // host false marks this as the connecting side for isHost.
                manageSocket.start();

            } catch (IOException connectException) {
                // Unable to connect; close the socket and restart discovery.
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Could not close the client socket", closeException);
                }
                bluetoothAdapter.startDiscovery();
            }
            // Cleared after success and failure alike, so a client with gameClient set resumes
            // rescanning on the next finished discovery.
            connectionAttempt=false;
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            // Closing the socket during connect makes connect throw, which sends run down the
            // failure path and restarts discovery.
            if(mmSocket==null)
                return;
            try {
                mmSocket.close();
                Log.i(TAG, "Terminated connectThread");
            } catch (IOException e) {
                Log.e(TAG, "Could not close the client socket", e);
            }
        }
    }

    private static class ManageSocket extends Thread {
        private final InputStream inStream;
        private final OutputStream outStream;
        /**
         * Holds up to 8192 pending bytes; further bytes are dropped until read or a delivered
         * message resets index.
         */
        private byte[] buffer = new byte[8192];
        /**
         * Count of pending bytes in buffer, changed only under this object's lock.
         */
        private int index = 0;
        private byte[] mmBuffer;
        private final BluetoothSocket socket;
        public final boolean host;

        public ManageSocket(BluetoothSocket _socket, boolean _host) {
            host=_host;
            socket = _socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams; using temp objects because
            // member streams are final.
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when creating input stream", e);
            }
            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when creating output stream", e);
            }

            inStream = tmpIn;
            outStream = tmpOut;
        }

        public void close(){
            try {
                // Closing the socket makes the blocked inStream.read in run throw, which ends its
                // loop.
                socket.close();
                Log.i(TAG, "Terminated manageSocket");
            } catch (IOException e) {
                Log.e(TAG, "Socket's close() method failed", e);
            }
        }

        @Override
        public void run() {

            int numBytes; // bytes returned from read()
            // Each stream read fills at most these 1024 bytes before they are copied into buffer.
            mmBuffer = new byte[1024];

            // Keep listening to the InputStream until an exception occurs.
            while (true) {
                try {
                    // Read from the InputStream.
                    numBytes = inStream.read(mmBuffer);
                    // Buffer the bytes; a trailing newline completes a message sent to Unity.
                    // The lock keeps read() from taking the buffer halfway through a chunk.
                    synchronized (this) {
                        // A message ends only when a newline is the last byte of a chunk; a
                        // newline elsewhere in a chunk is kept as data and the bytes after it join
                        // the same message.
                        for(int i = 0; i < numBytes; i++) {
                            boolean stored = index < buffer.length;
                            if (stored) {
                                buffer[index++] = mmBuffer[i];
                            }
                            if( (i == numBytes-1) && (mmBuffer[i] == '\n')) {
                                // For a chunk "hi\n" with index 0, three bytes are stored and
                                // index becomes 3; at the newline end is 2, so Unity gets "hi". If
                                // buffer was full the newline was not stored, so end is index and
                                // nothing is cut.
                                int end = stored ? index - 1 : index;
                                String message = new String(Arrays.copyOfRange(buffer, 0, end));
                                UnityPlayer.UnitySendMessage(gameObject, "onMessageBluetooth", message);
                                // Resetting index starts the next message; old bytes are
                                // overwritten, not cleared.
                                index = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    // The loop ends here when the link drops or close shuts the socket, after
                    // which no more messages reach Unity.
                    Log.d(TAG, "Input stream was disconnected", e);
                    break;
                }
            }
        }

        // Call this from the main activity to send data to the remote device.
        public void write(byte[] bytes, boolean appendNewline) {
            try {
                // Runs on the calling thread, outside the lock, since sending touches only
                // outStream and never the receive buffer.
                outStream.write(bytes);
                // Append a newline to mark the end of a message.
                if(appendNewline)
                    outStream.write('\n');
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when sending data", e);
            }
        }

        /**
         * Shares the lock with run, so pending bytes are copied and cleared between chunks, never
         * partway through one.
         */
        public synchronized byte[] read() {
            byte[] ret = new byte[index];
            System.arraycopy(buffer, 0,ret, 0, index);
            index = 0;
            return ret;
        }
    }



}
