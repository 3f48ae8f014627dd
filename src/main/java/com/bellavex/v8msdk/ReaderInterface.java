/*
 * Connects an Android app to a reader over Bluetooth LE or classic Bluetooth, speaks its byte
 * protocol, and reports results through the weakly held ReaderInterfaceCallbacks. connectToReader
 * uses classic Bluetooth when a paired address is stored and otherwise starts an LE scan; an LE
 * attempt still unconnected after 10 s moves on to classic Bluetooth, and a failed connection to a
 * stored classic address falls back to LE. Both transports pass received bytes to readValue, which
 * treats a first 0x80 byte as the handshake and then routes data by the State field to readData,
 * the microApp updater or the contact updater. Outgoing bytes leave through writeValue in 20-byte
 * chunks, which on LE are serialized by a writer thread and a semaphore. After connecting, the
 * code asks for the version, the microApp status and the battery in that order, each step
 * triggered by the previous reply, while a 2.5 s watchdog pings the reader whenever the state is
 * idle.
 */
package com.bellavex.v8msdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * This is the interface between the Android application and a V8M reader.
 * Do not create an instance of this class yourself, it is designed to be
 * a singleton.
 */
public class ReaderInterface implements BluetoothAdapter.LeScanCallback, ClassicBluetoothConnection.ClassicBluetoothCallbacks {
  /**
   * The callback instance. Implement this interface in your application,
   * and pass it to your ReaderInterface instance by using the
   * setCallbacks(ReaderInterfaceCallbacks callback) method.
   */
  public interface ReaderInterfaceCallbacks {
    /**
     * btError is sent with unavailable when no Bluetooth manager or adapter exists, and with null
     * when the adapter is only disabled; the connection attempt continues in that case.
     */
    void btError (V8mBluetoothError error);
    void connecting ();
    /**
     * connectionError covers failures before the 0x80 handshake byte arrives, while disconnected
     * is sent for links that had completed it, and also for a cancelled device dialog or a failed
     * LE write.
     */
    void connectionError (V8mConnectionError error);
    void connected ();
    void disconnected (V8mDisconnectionCause cause);
    /**
     * Called with true once a transponder has been decoded, then again with false after the
     * contact read completes, fails or times out.
     */
    void scan (ScanResult scan, boolean final_result);
    void scanFeedback (boolean success);
    /**
     * Called once per 37-byte exported record, with the index parsed from the record's four
     * leading digits.
     */
    void export (ScanResult scan, int index);
    void scanFailure ();
    void version(String version);
    void battery(int level);
    void startUpdate (int numSteps);
    void updateStatus (int percentage);
    /**
     * Besides what the updater reports, this class sends endUpdate itself when the updater cannot
     * start.
     */
    void endUpdate (boolean success, V8mDeviceUpdateStatus status);
  }

  protected static final UUID BT_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  protected static final UUID BTLE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

  /**
   * Held weakly, so this object does not keep the Activity or the callback receiver alive; every
   * use checks get() for null first.
   */
  private WeakReference<Activity> activity;
  private WeakReference<ReaderInterfaceCallbacks> callbacks;
  // A flag indicating successful connection to a reader
  private boolean isConnected = false;

  /**
   * True only while an LE scan started by startLeConnection runs; onLeScan checks it so that only
   * the first matching advertisement opens a GATT connection.
   */
  private boolean isScanning = false;

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothGatt bluetoothGatt;
  /**
   * Set together with bluetoothGatt once the 0000ffe1 characteristic is found; writeValue uses LE
   * only while both are non-null.
   */
  private BluetoothGattCharacteristic readerCharacteristic;
  private Thread btLeCharacteristicWriter;
  /**
   * The writer thread takes one semaphore permit per chunk and onCharacteristicWrite returns it,
   * so at most one GATT write is in flight and chunks leave in queue order.
   */
  private BlockingQueue<CharacteristicWriteData> btLeCharacteristicWriteQueue;
  private Semaphore btLeCharacteristicSemaphore;
  /**
   * connectionTimer bounds connecting at 10 s, watchdogTimer ticks every 2.5 s while a link is
   * open, and scanTimer and contactTimer bound the wait for a scan and for a contact at 21 s each.
   */
  private Timer connectionTimer;
  private Timer watchdogTimer;
  private Timer scanTimer;
  private Timer contactTimer;
  private ClassicBluetoothConnection classicBluetoothConnection;

  private AppPreferences preferences;

  /**
   * Percentage from 0 to 100 taken from the last battery reply.
   */
  int batteryLevel;

  /**
   * Version text from the last 0x87 reply, with its header byte and trailing zero removed.
   */
  protected String version;
  // Incoming scan if a scan was done
  private ScanResult currentScan;
  /**
   * Decides how readData and handleData treat incoming bytes and whether the watchdog may ping; it
   * is changed from Bluetooth callbacks, timer threads and public calls alike.
   */
  private State state = State.idle;
  // Used as a counter to send ping messages to reader
  private int pingCounter = 0;
  /**
   * Counts idle watchdog ticks; reset on the handshake and on each link state change.
   */
  private int msgCounter = 0;

  /**
   * Bytes received but not yet consumed; null means nothing is pending, and readData appends each
   * new chunk so a reply split across chunks is parsed as one.
   */
  private byte[] readBuffer = new byte[0];

  // Update microApp support
  private ReaderUpdater readerUpdater;

  // Update contact support
  private ContactUpdater contactUpdater;

  // Data
  private static byte[] PING_DATA = ConvertToByteArray(new int[] {0xFE, 0x00, 0xFE, 0x01});
  private static byte[] VERSION_DATA = ConvertToByteArray(new int[] {0xFE, 0x00, 0x07, 0xFE, 0x01});
  private static byte[] BATTERY_DATA = ConvertToByteArray(new int[] {0xFE, 0x00, 0x0E, 0xFE, 0x01});
  static byte[] SCAN_DATA = ConvertToByteArray(new int[] {0xfe, 0x00, 0x08, 0x0f, 0xfe, 0x01});
  protected static byte[] LAST_DATA = ConvertToByteArray(new int[] {0xfe, 0x00, 0x0f, 0xfe, 0x01});
  private static byte[] CONTACT_READ_DATA = ConvertToByteArray(new int[] {0x10, 0x10, 0x7C});

  /**
   * readContact builds its command as this prefix, then the payload, then
   * COMMAND_START_SUFFIX_DATA.
   */
  static byte[] COMMAND_START_PREFIX_DATA = ConvertToByteArray(new int[] {0xFE, 0x00, 0x03});
  static byte[] COMMAND_START_SUFFIX_DATA = ConvertToByteArray(new int[] {0xFE, 0x01});

  private static byte[] CHECK_MICRO_APP_DATA = ConvertToByteArray(new int[] {0xFE,0x00,0x04,0xFE,0x01});
  /**
   * Never sent by this class: readData compares the first five bytes of a 0x55 reply against it to
   * recognise the reader's answer to a scan trigger.
   */
  private static byte[] START_SCAN_DATA = ConvertToByteArray(new int[] {0x55, 0x56, 0x38, 0x2C, 0x53});

  //######################## BTLE ####################

  static byte[] ConvertToByteArray(int[] src) {
    // The narrowing cast keeps the low 8 bits, so values from 0x80 to 0xFF become negative bytes;
    // compare such bytes with & 0xFF as the rest of the code does.
    byte[] dst = new byte[src.length];
    for (int i = 0; i < src.length; i++) { dst[i] = (byte)src[i]; }
    return dst;
  }

  /**
   * Compares only the first len bytes and returns false, not an exception, when either array is
   * shorter than len, for example a 5-byte prefix against a 4-byte buffer.
   */
  private static boolean CompareArrays(byte[] a1, byte[] a2, int len) {
    if (len > Math.min(a1.length, a2.length))
      return false;
    for (int i = 0; i < len; i++) {
      if (a1[i] != a2[i])
        return false;
    }
    return true;
  }

  /**
   * One queued LE chunk of at most 20 bytes, as cut by writeValue.
   */
  private static class CharacteristicWriteData {
    protected byte[] data;
  }

  /**
   * The Bluetooth stack invokes these: onCharacteristicChanged feeds readValue, and
   * onCharacteristicWrite paces the writer thread.
   */
  private BluetoothGattCallback gattCallbacks = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      super.onConnectionStateChange(gatt, status, newState);
      // A drop after the handshake is reported as an interruption; a drop before the 0x80 byte
      // arrived is reported as a connection timeout.
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        if (ReaderInterface.this.isConnected) {
          ReaderInterface.this.isConnected = false;
          if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
            ReaderInterface.this.callbacks.get().disconnected(V8mDisconnectionCause.connectionInterrupted);
        } else {
          if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
            ReaderInterface.this.callbacks.get().connectionError(V8mConnectionError.connectionTimeout);
        }
        // Closing the client and clearing bluetoothGatt and readerCharacteristic stops writeValue
        // and readerInfo from using LE, and cancelling the watchdog stops the pings.
        gatt.close();

        ReaderInterface.this.bluetoothGatt = null;
        ReaderInterface.this.readerCharacteristic = null;

        if (ReaderInterface.this.watchdogTimer != null) {
          ReaderInterface.this.watchdogTimer.cancel();
          ReaderInterface.this.watchdogTimer = null;
        }
      } else if (newState ==  BluetoothProfile.STATE_CONNECTED) {
        // Services are looked up only once the link is up; if discovery cannot even start, the
        // link is dropped and the error reported at once.
        if (!gatt.discoverServices()) {
          gatt.disconnect();
          ReaderInterface.this.isConnected = false;
          if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
            ReaderInterface.this.callbacks.get().connectionError(V8mConnectionError.bluetoothServicesDiscoveryFailed);
        }
      }
      // Runs on connect and on disconnect alike, so each new link starts with no buffered bytes,
      // an idle state and a fresh tick count.
      ReaderInterface.this.msgCounter = 0;
      ReaderInterface.this.readBuffer = null;
      ReaderInterface.this.setState(State.idle);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      super.onServicesDiscovered(gatt, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
          // Matches on the first eight hex digits of the UUID only, so any service starting with
          // 0000ffe0 qualifies; the characteristic is matched the same way against 0000ffe1.
          String suuid = bluetoothGattService.getUuid().toString().toLowerCase().substring(0,8);
          if (suuid.equals("0000ffe0")) {
            for (BluetoothGattCharacteristic characteristic: bluetoothGattService.getCharacteristics()) {
              String cuuid = characteristic.getUuid().toString().toLowerCase().substring(0, 8);
              if (cuuid.equals("0000ffe1")) {
                ReaderInterface.this.bluetoothGatt = gatt;
                ReaderInterface.this.readerCharacteristic = characteristic;

                // Enabling notification lets the reader's replies arrive through
                // onCharacteristicChanged.
                gatt.setCharacteristicNotification(characteristic, true);

                // The watchdog starts without delay: while isConnected is false each tick sends an
                // uncounted ping, and the reader's first 0x80 reply completes the handshake in
                // readValue.
                ReaderInterface.this.watchdogTimer = new Timer();
                ReaderInterface.this.watchdogTimer.scheduleAtFixedRate(new TimerTask() {
                  @Override
                  public void run() {
                    ReaderInterface.this.watchdog();
                  }
                }, 0, 2500);
                Log.i("V8MDSK", String.format("BTLE channel with %s (%s) open.", gatt.getDevice().getName(), gatt.getDevice().getAddress()));
                return;
              }
            }
          }
        }

        // Reached only when no matching service and characteristic pair was found.
        if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
          ReaderInterface.this.callbacks.get().connectionError(V8mConnectionError.bluetoothServiceUnavailable);
        gatt.disconnect();
      } else {
        if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
          ReaderInterface.this.callbacks.get().connectionError(V8mConnectionError.bluetoothServicesDiscoveryFailed);
        gatt.disconnect();
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
      // Returning the permit lets the writer thread send the next queued chunk; the semaphore is
      // null until an LE connection has been started.
      if (ReaderInterface.this.btLeCharacteristicSemaphore != null)
        ReaderInterface.this.btLeCharacteristicSemaphore.release();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicChanged(gatt, characteristic);
      byte[] data = characteristic.getValue ();
      readValue(data);
    }
  };

  /**
   * A triggered scan moves through waitingForScan, receivingScan, waitingForContact and
   * receivingContact, then back to idle.
   */
  private enum State {
    idle,
    pingSent,
    waitingForVersion,
    waitingForBattery,
    waitingForScan,
    receivingScan,
    receivingExport,
    waitingForContact,
    receivingContact,
    incomingScan,
    checkMicroApp,
    updatingMicroApp,
    writingContact
  }

  public ReaderInterface() {
    Log.w("V8MDSK", "READER INTERFACE CREATION (more than one occurrence of this message during app lifespan should be investigated.)");
  }

  /**
   * Only a weak reference is kept, so the caller must hold its own strong reference or events are
   * dropped without notice.
   */
  public void setCallbacks(ReaderInterfaceCallbacks callbacks) {
    this.callbacks = new WeakReference<>(callbacks);
  }

  /**
   * Returns true only when an LE scan was started, which makes connectToReader arm its 10 s
   * fallback timer; the classic path and the error paths return false.
   */
  private boolean startBluetoothInterface(Activity activity, String deviceListTitle) {
    if (isConnected) {
      return false;
    }
    this.activity = new WeakReference<>(activity);
    preferences = new AppPreferences(activity);
    BluetoothManager btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    if (btManager == null) {
      if (callbacks != null && callbacks.get() != null) {
        callbacks.get().btError(V8mBluetoothError.unavailable);
      }
      return false;
    }
    bluetoothAdapter = btManager.getAdapter();
    if (bluetoothAdapter == null) {
      if (callbacks != null && callbacks.get() != null) {
        callbacks.get().btError(V8mBluetoothError.unavailable);
      }
      return false;
    }
    // A disabled adapter is reported but not treated as fatal; the attempt goes on.
    if (!bluetoothAdapter.isEnabled()) {
      if (callbacks != null && callbacks.get() != null) {
        callbacks.get().btError(null); // Only disabled (no choice)
      }
    }
    // Here, we're good to go
    if (preferences != null) {
      // The address is written by readValue when a classic link completes its handshake and
      // cleared when an LE link does, or when a classic connection to it fails.
      if (!preferences.btPairedDeviceMac().equals("")) { // We have an address for a paired device
        initiateClassicBtConnection(deviceListTitle);
        return false;
      } else { // Either no device was ever paired with, or the connection failed.
               // We fall back to try LE connection
        startLeConnection();
      }
    } else {
      startLeConnection();
    }
    return true;
  }

  private void startLeConnection() {
    // BTLE connection
    Log.i("V8MDSK", "Starting BTLE connection");
    // Any writer left from an earlier attempt is interrupted, so its blocked acquire or take
    // throws and the thread returns; the queue is emptied so stale chunks are not sent on the new
    // link.
    if (btLeCharacteristicSemaphore != null) {
      btLeCharacteristicSemaphore.release();
      btLeCharacteristicSemaphore = null;
    }
    if (btLeCharacteristicWriter != null) {
      btLeCharacteristicWriter.interrupt();
      btLeCharacteristicWriter = null;
    }
    if (btLeCharacteristicWriteQueue != null)
      btLeCharacteristicWriteQueue.clear();
    else
      btLeCharacteristicWriteQueue = new LinkedBlockingQueue<>();
    // With one permit the first chunk goes out at once, and each later one waits for
    // onCharacteristicWrite.
    btLeCharacteristicSemaphore = new Semaphore(1);
    btLeCharacteristicWriter = new Thread(() -> {
      while (true) {
        try {
          // The permit is taken before the chunk, so the thread holds it while waiting on an empty
          // queue.
          ReaderInterface.this.btLeCharacteristicSemaphore.acquire();
          CharacteristicWriteData data = ReaderInterface.this.btLeCharacteristicWriteQueue.take();
          BluetoothGatt gatt = ReaderInterface.this.bluetoothGatt;
          BluetoothGattCharacteristic characteristic = ReaderInterface.this.readerCharacteristic;
          // Chunks still queued when the link dropped have nowhere to go.
          if (gatt == null || characteristic == null)
            continue;
          if (characteristic.setValue(data.data)) {
            if (!gatt.writeCharacteristic(characteristic)) {
              Log.e("V8MDSK", String.format("Error writing %d bytes to reader, disconnecting.", data.data.length));
              // disconnectFromReader only requests the disconnect; onConnectionStateChange does
              // the cleanup, and the communicationError callback here comes on top of what it
              // reports.
              ReaderInterface.this.disconnectFromReader();
              if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
                ReaderInterface.this.callbacks.get().disconnected(V8mDisconnectionCause.communicationError);
            }
          } else
            Log.e("V8MDSK", String.format("Could not prepare %d bytes to be sent to reader.", data.data.length));
        } catch (InterruptedException e) {
          Log.i("V8MDSK", "BTLE writer interrupted.");
          return;
        }
      }
    });
    btLeCharacteristicWriter.start();
    // Set before startLeScan so that onLeScan accepts the first matching device.
    isScanning = true;
    bluetoothAdapter.startLeScan(ReaderInterface.this);
  }

  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    String deviceName = device.getName();
    Log.i("V8MDSK", String.format("BTLE device advertised: %s (%s)", (deviceName != null)?deviceName:"(unnamed)", device.getAddress()));
    // Names are matched as substrings, so any advertised name containing one of these parts is
    // accepted.
    if (deviceName == null)
      return;
    // Known advertised names of compatible BTLE readers
    if (deviceName.contains("CC41-A") || deviceName.contains("REALTRACE") || deviceName.contains("V8-BT4") || deviceName.contains("RT-BT4") || deviceName.contains("RT250-BT4")) {
      Log.i("V8MDSK", String.format("Found BTLE device: %s (address: %s)", deviceName, device.getAddress()));
      // After the first match the scan is stopped, and later advertisements are ignored because
      // isScanning is false.
      if (isScanning) {
        isScanning = false;
        bluetoothAdapter.stopLeScan(this);
        if (activity != null && activity.get() != null) {
          // Connection events for this device arrive in gattCallbacks.
          bluetoothGatt = device.connectGatt(activity.get(), true, gattCallbacks);
        } else {
          if (callbacks != null && callbacks.get() != null) {
            // With no activity left, the failure is reported as a services discovery error.
            callbacks.get().connectionError(V8mConnectionError.bluetoothServicesDiscoveryFailed);
          }
        }
      }
    }
  }

  private void initiateClassicBtConnection(String deviceListTitle) {
    Log.i("V8MDSK", "Starting Classic BT connection");
    // Only bonded devices are searched, and each bonded address is upper-cased before the
    // comparison, so a match needs the stored address in upper case.
    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
    BluetoothDevice candidateForAutomaticConnection = null;
    String mac = null;
    if (preferences != null) {
      mac = preferences.btPairedDeviceMac();
    }
    if (pairedDevices.size() > 0 && mac != null) {
      for (BluetoothDevice device : pairedDevices) {
        String deviceHardwareAddress = device.getAddress();
        if (deviceHardwareAddress == null)
          continue;
        if (mac.equals(device.getAddress().toUpperCase())) {
          candidateForAutomaticConnection = device;
          Log.i("V8MDSK", String.format("Candidate paired device: %s (address: %s)", device.getName(), deviceHardwareAddress));
          break;
        }
      }
    }
    // Without a matching bonded device the user picks one from a dialog shown on the UI thread;
    // cancelling it reports bluetoothStatusChanged as a disconnection, and nothing is shown when
    // the callbacks or the activity are gone.
    if (candidateForAutomaticConnection != null) {
      startClassicBtConnection(candidateForAutomaticConnection);
    } else {
      if (callbacks != null && callbacks.get() != null && activity != null && activity.get() != null) {
        Activity currentActivity = activity.get();
        currentActivity.runOnUiThread(() -> new DeviceListDialog(
          currentActivity,
          ReaderInterface.this.bluetoothAdapter,
          deviceListTitle,
          // On device selected
          selectedDevice -> {
            Log.i("V8MDSK", String.format("User selected device: %s", selectedDevice.getName()));
            ReaderInterface.this.bluetoothAdapter.cancelDiscovery();
            ReaderInterface.this.startClassicBtConnection(selectedDevice);
          },
          // On cancel
          () -> {
            ReaderInterface.this.bluetoothAdapter.cancelDiscovery();
            if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null) {
              ReaderInterface.this.callbacks.get().disconnected(V8mDisconnectionCause.bluetoothStatusChanged);
            }
            ReaderInterface.this.classicBluetoothConnection = null;
          }
        ).show());
      }
    }
  }

  /**
   * The connection reports back through the classicBt* methods and onClassicBtRead below.
   */
  private void startClassicBtConnection(BluetoothDevice device) {
    classicBluetoothConnection = new ClassicBluetoothConnection(device, this);
    classicBluetoothConnection.connect();
  }

  // ClassicBluetoothConnection.ClassicBluetoothCallbacks implementation
  @Override
  public void classicBtInitFailed(String reason) {
    // A failure to initialise gives no fallback to LE.
    if (callbacks != null && callbacks.get() != null) {
      callbacks.get().connectionError(V8mConnectionError.connectionRefused);
    }
    classicBluetoothConnection = null;
  }

  @Override
  public void classicBtConnectionFailed(String reason) {
    // Only a failed connection to a stored address falls back: the address is cleared, so later
    // attempts start with LE, and an LE scan is started with its own 10 s timer, which reports
    // connectionTimeout instead of trying classic Bluetooth again.
    if (preferences != null && !preferences.btPairedDeviceMac().equals("")) {
      preferences.setBtPairedDeviceMac("");
      startLeConnection();
      Log.i("V8MDSK", "Classic BT connection failed, falling back to BTLE");
      connectionTimer = new Timer();
      connectionTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (ReaderInterface.this.isScanning) {
            ReaderInterface.this.bluetoothAdapter.stopLeScan(ReaderInterface.this);
          }
          if (!ReaderInterface.this.isConnected) {
            if (ReaderInterface.this.preferences != null) {
              ReaderInterface.this.preferences.setBtLeScanSucceeded(false);
            }
            if (ReaderInterface.this.bluetoothGatt != null) {
              ReaderInterface.this.bluetoothGatt.disconnect();
              ReaderInterface.this.bluetoothGatt = null;
            }
            ReaderInterface.this.readerCharacteristic = null;
            if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
              ReaderInterface.this.callbacks.get().connectionError(V8mConnectionError.connectionTimeout);
          }
          ReaderInterface.this.setState(State.idle);
        }
      }, 10000);
    } else {
      if (callbacks != null && callbacks.get() != null) {
        callbacks.get().connectionError(V8mConnectionError.connectionRefused);
      }
    }
    classicBluetoothConnection = null;
  }

  @Override
  public void classicBtWriteError(String reason) {

  }

  @Override
  public void classicBtConnected() {
    // Same reset as the LE connect path; the watchdog then pings until the reader's 0x80 completes
    // the handshake.
    msgCounter = 0;
    readBuffer = null;
    setState(State.idle);
    watchdogTimer = new Timer();
    watchdogTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        ReaderInterface.this.watchdog();
      }
    }, 0, 2500);
  }

  @Override
  public void classicBtDisconnected(String reason) {
    // Same rule as the LE path: an interruption if the handshake had completed, otherwise
    // connectionRefused.
    if (isConnected) {
      isConnected = false;
      if (callbacks != null && callbacks.get() != null)
        callbacks.get().disconnected(V8mDisconnectionCause.connectionInterrupted);
    } else {
      if (callbacks != null && callbacks.get() != null)
        callbacks.get().connectionError(V8mConnectionError.connectionRefused);
    }
    classicBluetoothConnection = null;
    if (watchdogTimer != null) {
      watchdogTimer.cancel();
      watchdogTimer = null;
    }
  }

  @Override
  public void onClassicBtRead(byte[] data) {
    readValue(data);
  }

  //####################### END BTLE ############################

  private void readValue(byte[] data) {
    // Single entry point for both transports. Before the handshake only a first byte of 0x80 is
    // accepted; anything else tears down every link and timer and reports badAnswer.
    if (data == null || data.length < 1) {
      return;
    }
    if (!isConnected) {
      if ((data[0] & 0x000000FF) == 0x80) {
        Log.i("V8MDSK", "Reader Interface: connection established");
        isConnected = true;
        if (preferences != null) {
          // Store the mac address of the connected device if classic BT is in use
          if (classicBluetoothConnection != null && classicBluetoothConnection.getDeviceAddress() != null && classicBluetoothConnection.isConnected()) {
            preferences.setBtPairedDeviceMac(classicBluetoothConnection.getDeviceAddress());
          } else {
            preferences.setBtPairedDeviceMac("");
          }
        }
        setState(State.idle);
        pingCounter = 0;
        msgCounter = 0;
        if (connectionTimer != null) {
          connectionTimer.cancel();
          connectionTimer = null;
        }
        if (callbacks != null && callbacks.get() != null)
          callbacks.get().connected();
        // Starts the info sequence: the version reply triggers the microApp check, whose reply
        // triggers the battery query.
        setState(State.waitingForVersion);
        readerInfo();
      } else {
        if (bluetoothGatt != null) {
          bluetoothGatt.disconnect();
          bluetoothGatt = null;
        }
        if (classicBluetoothConnection != null) {
          classicBluetoothConnection.close();
          classicBluetoothConnection = null;
        }
        if (watchdogTimer != null) {
          watchdogTimer.cancel();
          watchdogTimer = null;
        }
        if (connectionTimer != null) {
          connectionTimer.cancel();
          connectionTimer = null;
        }
        setState(State.idle);
        isConnected = false;
        isScanning = false;
        readBuffer = null;
        if (callbacks != null && callbacks.get() != null)
          callbacks.get().connectionError(V8mConnectionError.badAnswer);
      }
    } else {
      // While updating or writing a contact, raw chunks go to the respective updater and bypass
      // readBuffer.
      if (state == State.updatingMicroApp) {
        updateMicroApp(data);
      } else if (state == State.writingContact) {
        if (contactUpdater != null)
          contactUpdater.handleMessage(data);
      } else
        readData(data);
    }
  }

  void writeValue(byte[] data) {
    // Empty data is ignored, and with no open link the data is dropped without notice; LE is
    // preferred when both links exist.
    if (data.length == 0)
      return;
    boolean btLe;
    if (bluetoothGatt != null && readerCharacteristic != null )
      btLe = true;
    else if (classicBluetoothConnection != null && classicBluetoothConnection.isConnected()) {
      btLe = false;
    } else {
      return;
    }
    // The loop runs length / 20 + 1 times: 45 bytes give chunks of 20, 20 and 5, while 40 bytes
    // give two chunks and the third pass is skipped because no bytes are left.
    for (int p = 0; p < (data.length / 20) + 1; p++) {
      int bytesLeft = data.length - (p * 20);
      if (bytesLeft == 0)
        continue;
      byte[] dataToSend = new byte[Math.min(20, bytesLeft)];
      System.arraycopy(data, p * 20, dataToSend, 0, Math.min(20, bytesLeft));
      if (btLe) {
        CharacteristicWriteData writeData = new CharacteristicWriteData();
        writeData.data = dataToSend;
        // LE chunks are only queued here and sent later by the writer thread; classic chunks are
        // handed straight to the connection.
        btLeCharacteristicWriteQueue.offer(writeData);
      }
      else
        classicBluetoothConnection.write(dataToSend);
    }
  }

  public boolean isConnected() { return isConnected; }

  private void setState(State state) {
    // Only changes into idle are logged, and changes involving pingSent never are, so the ping
    // cycle leaves no log lines.
    if (state != State.pingSent && this.state != State.pingSent)
      if (state == State.idle)
        Log.i("V8MDSK", String.format("State changed to: %s", state));
    this.state = state;
  }

  private void handleData() {
    // Each exported record is 37 bytes: a header byte, four index digits at offsets 1 to 4, then a
    // scan whose 30 bytes from offset 6 are decoded like an automatically exported scan.
    if (state == State.receivingExport) {
      while (readBuffer != null && readBuffer.length >= 37) {
        byte[] scanData = new byte[37];
        System.arraycopy(readBuffer, 1, scanData, 0, 36);
        scanData[4] = 00;

        byte[] scanPart = new byte[31];
        System.arraycopy(readBuffer, 6, scanPart, 0, 30);
        currentScan = handleIncomingScan(scanPart);
        if (currentScan != null) {
          String indexString = new String(scanData).substring(0, 4);
          // The index is read as decimal text, so the digits 0, 0, 1, 2 give 12.
          int scanIndex = Integer.valueOf(indexString);
          if (callbacks != null && callbacks.get() != null)
            callbacks.get().export(currentScan, scanIndex);
        }
        // Each whole record is handled in turn. A partial one stays buffered until the next chunk
        // arrives.
        if (readBuffer.length > 37) {
          byte[] newBuffer = new byte[readBuffer.length - 37];
          System.arraycopy(readBuffer, 37, newBuffer, 0, newBuffer.length);
          readBuffer = newBuffer;
        } else {
          setState(State.idle);
          readBuffer = null;
        }
      }
    } else if(state == State.receivingScan || state == State.incomingScan) {
      // receivingScan needs 9 bytes and incomingScan needs 31; with fewer, the buffer is kept and
      // the next chunk is appended to it.
      if (state == State.receivingScan) {
        if (readBuffer.length < 9)
          return;
        currentScan = handleReceivedScan();
        readBuffer = null;
      } else {
        if (readBuffer.length < 31)
          return;
        currentScan = handleIncomingScan(null);
        readBuffer = null;
      }
      if (scanTimer != null) {
        scanTimer.cancel();
        scanTimer = null;
      }
      // A decoded transponder moves on to the contact read; both decoders return an empty
      // ScanResult on short data, which ends here as scanFailure.
      if (currentScan != null && currentScan.scan != null && currentScan.scan.xpdr != null) {// Scan is OK
        setState(State.waitingForContact);
        readBuffer = null;
        if (callbacks != null && callbacks.get() != null)
          callbacks.get().scan(currentScan, true);
        readContact();
      } else {
        setState(State.idle);
        readBuffer = null;
        if (callbacks != null && callbacks.get() != null)
          callbacks.get().scanFailure();
      }
    } else if(state == State.receivingContact) {
      // A contact reply needs 25 bytes before it is decoded.
      if (readBuffer.length < 25)
        return;
      currentScan.contact = handleContact();
      readBuffer = null;
      setState(State.idle);
      if (callbacks != null && callbacks.get() != null)
        callbacks.get().scan(currentScan, false);
    }
  }

  private void readData(byte[] data) {
    if (readBuffer == null && (data[0] & 0x000000FF) != 0x80)
      Log.i("V8MDSK", String.format("Incoming %d byte(s) starting with 0x%02x (state: %s)", data.length, data[0], state));
    // The switch below looks at the first byte of the whole buffer, so a continuation chunk is
    // classified by the reply it belongs to.
    if (readBuffer != null) {
      // We already received data
      // add existing buffer to new array, and set the new received data
      // as new buffer
      byte[] newBuffer = Arrays.copyOf(readBuffer, readBuffer.length + data.length);
      System.arraycopy(data, 0, newBuffer, readBuffer.length, data.length);
      readBuffer = newBuffer;
      Log.i("V8MDSK", String.format("Received next block of data. New size = %d. State = %s", readBuffer.length, state));
    } else {
      readBuffer = data;
    }
    // The first byte selects the reply type and the next state; the block after the switch then
    // parses or discards whatever is buffered.
    switch (readBuffer[0] & 0x000000FF) {
      case 0x10: // Contact data
        setState(State.receivingContact);
        break;
      case 0x55: // Either modern reader automatically exporting last scan, or old reader starting to send scan
        // With fewer than six bytes the trigger prefix cannot be checked yet, so the data is
        // treated as an automatically exported scan and buffered in incomingScan.
        if (readBuffer.length < 6)
          setState(State.incomingScan);
        else {
          if (CompareArrays(readBuffer, START_SCAN_DATA, START_SCAN_DATA.length)) {
            // The byte after the matched prefix tells whether the trigger was accepted: 'B' starts
            // a 21 s wait for the scan, and 'E' reports rejection unless a contact read is already
            // pending.
            byte triggerResult = readBuffer[5];
            if (triggerResult == 0x42) { // ASCII 'B'
              setState(State.waitingForScan);
              if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
              }
              scanTimer = new Timer();
              scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                  if (ReaderInterface.this.state == State.waitingForScan) {
                    ReaderInterface.this.setState(State.idle);
                    if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null)
                      ReaderInterface.this.callbacks.get().scanFailure();
                  }
                  ReaderInterface.this.scanTimer = null;
                }
              }, 21000);
              if (callbacks != null && callbacks.get() != null)
                callbacks.get().scanFeedback(true);
            } else if (triggerResult == 0x45) { // Ascii 'E'
              if (state != State.waitingForContact) {
                setState(State.idle);
                if (callbacks != null && callbacks.get() != null)
                  callbacks.get().scanFeedback(false);
              }
            }
            readBuffer = null;
            return;
          } else {
            setState(State.incomingScan);
          }
        }
        break;
      case 0x80: // Keep alive ping, or ping response
        if (state == State.pingSent)
          setState(State.idle);
        // Only a lone 0x80 byte counts as a ping reply, and each one lowers pingCounter so the
        // watchdog does not disconnect.
        if (readBuffer.length == 1) {
          pingCounter--;
          readBuffer = null;
        }
        break;
      case 0x7E: // Failed
        // In other states a 0x7E reply is left to the cleanup after the switch.
        if (state == State.waitingForScan) {
          setState(State.idle);
          if (callbacks != null && callbacks.get() != null)
            callbacks.get().scanFailure();
        } else if(state == State.waitingForContact) {
          if (contactTimer != null) {
            contactTimer.cancel();
            contactTimer = null;
          }
          setState(State.idle);
          if (callbacks != null && callbacks.get() != null)
            callbacks.get().scan(currentScan, false);
        }
        break;
      case 0x84: // Micro App check response
        if (readBuffer.length >= 3) {
          // When bytes 1 and 2 are 0 and 1 the sequence moves on to the battery query; any other
          // pair starts or feeds the microApp update with the current chunk rather than the
          // buffer.
          if (readBuffer[1] == 0 && readBuffer[2] == 1) {
            setState(State.waitingForBattery);
            readerInfo();
          } else {
            // We were already in microApp!
            updateMicroApp(data);
          }
        }
        else
          Log.w("V8MDSK", String.format("Received Micro App check response while in %s state", state));
        break;
      case 0x88: // Response to START_SCAN
        if (state == State.waitingForScan)
          setState(State.receivingScan);
        break;
      case 0x87:
        handleVersion();
        break;
      case 0x8E:
        handleBattery();
        break;
      // Unlike 0x88, a 0x8F reply switches to receivingScan from any state.
      case 0x8F:
        setState(State.receivingScan);
        break;
      case 0xAA: // Reader exporting last scan automatically
        setState(State.receivingExport);
        break;
      case 0x7F: // Unknown error, or multiple uint8_t application, or apparently update on modern reader (!)
        // A 0x7F reply is read by state: during the microApp check it starts or feeds the update,
        // while waiting for the version it reports a placeholder version and starts the microApp
        // check, and while waiting for the battery it ends the sequence in idle.
        if (state == State.checkMicroApp) {
          updateMicroApp(data);
        } else if (state == State.waitingForVersion) {
          Log.w("V8MDSK", "This reader does not report version.");
          if (callbacks != null && callbacks.get() != null)
            callbacks.get().version("Connected");
          readBuffer = null;
          checkMicroApp();
        } else if(state == State.waitingForBattery) {
          Log.w("V8MDSK", "This reader does not report battery level.");
          readBuffer = null;
          setState(State.idle);
        }
        break;
      default:
        // An unknown first byte discards the whole buffer.
        Log.i("V8MDSK", String.format("Unexpected data received when %s : 0x%02X", state, data[0]));
        readBuffer = null;
        break;

    }
    // A single-byte buffer waits for more data. In waitingForVersion and checkMicroApp a partial
    // reply is kept so the next chunk is appended; in other non-receiving states leftover bytes
    // are dropped.
    if (readBuffer != null && readBuffer.length > 1) {
      if (state == State.receivingExport || state == State.receivingScan || state == State.incomingScan || state == State.receivingContact) {
        handleData();
      } else if (state != State.waitingForVersion && state != State.checkMicroApp) {
        readBuffer = null;
      }
    }
  }

  /**
   * With an updater running, each chunk goes to it, and its completion handler ends the update and
   * resumes the info sequence at the battery query; otherwise a new updater is created, and a
   * failure to start also resumes at the battery query.
   */
  private void updateMicroApp (byte[] data) {
    if (readerUpdater != null) {
      readerUpdater.handleMessage(data, (success, status) -> {
        if (callbacks != null && callbacks.get() != null) {
          callbacks.get().endUpdate(success, status);
        }
        readerUpdater = null;
        readBuffer = null;
        setState(State.waitingForBattery);
        readerInfo();
      });
    } else  {
      // Start updating
      if (callbacks != null && callbacks.get() != null && activity != null && activity.get() != null) {
        readerUpdater = new ReaderUpdater(activity.get(), this);
        setState(State.updatingMicroApp);
        if (!readerUpdater.startUpdate(callbacks)) {
          callbacks.get().endUpdate(false, V8mDeviceUpdateStatus.initializationError);
          readerUpdater = null;
          readBuffer = null;
          setState(State.waitingForBattery);
          readerInfo();
        }
      } else {
        Log.w("V8MDSK", "Cannot check for micro app version, callbacks are null");
        readerUpdater = null;
        readBuffer = null;
        setState(State.waitingForBattery);
        readerInfo();
      }
    }

  }

  /**
   * Text layout: bytes 1 to 7 hold the type text, byte 8 is skipped, and the id runs from byte 9
   * up to the last six bytes, so a 31-byte buffer gives a 16-character id from bytes 9 to 24.
   */
  private ScanResult handleIncomingScan(byte[] data) {
    if (data == null)
      data = readBuffer;
    if (data != null && data.length >= 31) {
      String typeText = new String(Arrays.copyOfRange(data, 1, 8));
      byte type = Transponder.decode_type(typeText);
      String id = new String(Arrays.copyOfRange(data, 9, data.length - 6));
      Scan currentScan = new Scan();
      Transponder currentTransponder = new Transponder();
      currentTransponder.id = id;
      currentTransponder.type = type;
      currentScan.xpdr = currentTransponder;
      ScanResult scanResult = new ScanResult();
      scanResult.scan = currentScan;
      return scanResult;
    }

    // Null or short input yields an empty ScanResult rather than null, which handleData treats as
    // a failed scan.
    return new ScanResult();
  }

  private ScanResult handleReceivedScan() {
    return handleReceivedScan(readBuffer);
  }
  /**
   * Binary layout after the header byte: the type, a big-endian two-byte code capped at 999, and a
   * five-byte little-endian number, formatted as three digits, a space and twelve digits.
   */
  ScanResult handleReceivedScan(byte[] data) {
    if (data != null && data.length >= 9) {
      byte[] dataToProcess = Arrays.copyOfRange(data, 1, 9);
      int icc = ( (dataToProcess[1] & 0x000000FF) << 8 )| ((dataToProcess[2] & 0x000000FF));
      icc = Math.min(999, icc);

      long id10 = 0;
      // Reads from dataToProcess[7] down to [3], shifting each time, so [7] ends up most
      // significant: 01 00 00 00 00 at [3..7] gives 1, and 00 00 00 00 01 gives 4294967296.
      for (int i = 0 ; i <= 4; i++) {
        id10 <<= 8;
        id10 |= (dataToProcess[7 - i] & 0x000000FF);
      }
      // For example, code bytes 0x03 0x84 (900) and a number of 1 give "900 000000000001".
      String id = String.format(Locale.US, "%03d %012d", icc, id10);
      Scan currentScan = new Scan();
      Transponder currentTransponder = new Transponder();
      currentTransponder.id = id;
      currentTransponder.type = dataToProcess[0];
      currentScan.xpdr = currentTransponder;
      ScanResult scanResult = new ScanResult();
      scanResult.scan = currentScan;
      return scanResult;
    }

    return new ScanResult();
  }

  /**
   * Decodes everything after the header byte, and also resets the buffer and the state.
   */
  private Contact handleContact() {
    if (readBuffer != null && readBuffer.length >= 25) {
      byte[] dataToProcess = Arrays.copyOfRange(readBuffer, 1, readBuffer.length);
      Contact contact = Contact.decode(dataToProcess);
      readBuffer = null;
      setState(State.idle);
      return contact;
    }

    return null;
  }

  /**
   * Waits until the reply ends with a zero byte; until then the buffer stays and readData appends
   * the next chunk while the state remains waitingForVersion. The substring drops the 0x87 header
   * and the trailing zero, and one long model string is replaced by a short form.
   */
  private void handleVersion() {
    if (readBuffer != null && readBuffer.length >= 2) {
      if (readBuffer[readBuffer.length - 1] == 0) {
        readBuffer[readBuffer.length - 1] = 0;
        version = new String(readBuffer).substring(1, readBuffer.length - 1).replace("REALTRACE RT100 MOBILE", "RT100-M");
        if (callbacks != null && callbacks.get() != null)
          callbacks.get().version(version);
        readBuffer = null;
        checkMicroApp();
      }
    }
  }

  private void handleBattery() {
    if (readBuffer != null && readBuffer.length >= 3) {
      // Raw level is an unsigned byte, 134 meaning full charge
      batteryLevel = (int) (((readBuffer[2] & 0xFF) / 134.0) * 100.0);
      // For example, a raw 67 gives 50, and a raw 200 gives 149, which is capped here to 100.
      batteryLevel = Math.min(100, batteryLevel);
      if (callbacks != null && callbacks.get() != null)
        callbacks.get().battery(batteryLevel);
      readBuffer = null;
      setState(State.idle);
    }
  }

  /**
   * Runs only in idle, every 2500 ms. Each ping raises pingCounter and each lone 0x80 byte lowers
   * it, so 10 unanswered pings cause a disconnect. Every 100th idle tick (about 250 s) asks for
   * the battery level instead of pinging. A ping or battery query still unanswered at the next
   * tick counts as lost.
   */
  private synchronized void watchdog() {
    if (state == State.pingSent || state == State.waitingForBattery)
      setState(State.idle);
    if (state != State.idle)
      return;
    if (pingCounter < 10) {
      msgCounter++;
      if (msgCounter % 100 == 0) {
        setState(State.waitingForBattery);
        readerInfo();
      } else
        pingReader();
    } else
      disconnectFromReader();
  }

  /**
   * Does nothing while connected. Sends connecting, cancels any earlier timer and arms a new 10 s
   * one only when the LE path started; if still unconnected when it fires, the scan and GATT link
   * are dropped, setBtLeScanSucceeded(false) is recorded and classic Bluetooth is tried, with the
   * device dialog as the last step.
   */
  public void connectToReader(Activity activity, String deviceListTitle) {
    if (isConnected)
      return;
    // connect
    if (callbacks != null && callbacks.get() != null)
      callbacks.get().connecting();
    if (connectionTimer != null) {
      connectionTimer.cancel();
      connectionTimer = null;
    }

    if (startBluetoothInterface(activity, deviceListTitle)) {
      connectionTimer = new Timer();
      connectionTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (ReaderInterface.this.isScanning) {
            ReaderInterface.this.bluetoothAdapter.stopLeScan(ReaderInterface.this);
          }
          if (!ReaderInterface.this.isConnected) {
            if (ReaderInterface.this.preferences != null) {
              ReaderInterface.this.preferences.setBtLeScanSucceeded(false);
            }
            if (ReaderInterface.this.bluetoothGatt != null) {
              ReaderInterface.this.bluetoothGatt.disconnect();
              ReaderInterface.this.bluetoothGatt = null;
            }
            ReaderInterface.this.readerCharacteristic = null;
            ReaderInterface.this.initiateClassicBtConnection(deviceListTitle);
          }
          ReaderInterface.this.setState(State.idle);
        }
      }, 10000);
    }
  }

  /**
   * Disconnects from reader
   */
  public void disconnectFromReader() {
    // With a link, this only requests closure and the transport's disconnect callback resets the
    // state and notifies; with no link, the state is reset here and no callback is sent.
    if (bluetoothGatt != null)
      bluetoothGatt.disconnect();
    else if (classicBluetoothConnection != null)
      classicBluetoothConnection.close();
    else {
      isConnected = false;
      setState(State.idle);
    }
  }

  /**
   * Sends nothing without an open link, and nothing in states other than waitingForVersion and
   * waitingForBattery.
   */
  private void readerInfo() {
    if ( !((classicBluetoothConnection != null && classicBluetoothConnection.isConnected()) ||
            (bluetoothGatt != null && readerCharacteristic != null)) )
      return;
    switch (state) {
      case waitingForVersion:
        writeValue(VERSION_DATA);
        break;
      case waitingForBattery:
        writeValue(BATTERY_DATA);
        break;
    }
  }

  /**
   * Asks the reader for its microApp status.
   */
  private void checkMicroApp() {
    // The state is set before writing so that the reply, 0x84 or 0x7F, is read in checkMicroApp.
    setState(State.checkMicroApp);
    writeValue(CHECK_MICRO_APP_DATA);
  }

  private void pingReader() {
    // Before the handshake a ping is sent on each call without counting; after it only from idle,
    // each raising pingCounter and setting pingSent until a reply or the next watchdog tick resets
    // it.
    if (isConnected) {
      if (state == State.idle) {
        writeValue(PING_DATA);
        pingCounter++;
        setState(State.pingSent);
      }
    } else
      writeValue(PING_DATA);
  }

  /**
   * Tells the reader to scan a transponder present in the field
   */
  public synchronized void scan() {
    // A scan may start from idle or with a ping outstanding; in any other state scanFailure is
    // reported at once. The 21 s timer reports failure only if no reply has moved the state on.
    if (state == State.idle || state == State.pingSent) {
      setState(State.waitingForScan);
      writeValue(SCAN_DATA);
      if (scanTimer != null) {
        scanTimer.cancel();
        scanTimer = null;
      }
      scanTimer = new Timer();
      scanTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (ReaderInterface.this.state == State.waitingForScan) {
            ReaderInterface.this.setState(State.idle);
            if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null) {
              ReaderInterface.this.callbacks.get().scanFailure ();
            }
          }
          ReaderInterface.this.scanTimer = null;
        }
      }, 21000);
    } else {
      if (callbacks != null && callbacks.get() != null)
        callbacks.get().scanFailure ();
    }
  }

  private void readContact() {
    // Prefix, payload and suffix give an 8-byte command of 3 + 3 + 2 bytes.
    byte[] dataToWrite = new byte[COMMAND_START_PREFIX_DATA.length + CONTACT_READ_DATA.length + COMMAND_START_SUFFIX_DATA.length];
    System.arraycopy(COMMAND_START_PREFIX_DATA, 0, dataToWrite, 0, COMMAND_START_PREFIX_DATA.length);
    System.arraycopy(CONTACT_READ_DATA, 0, dataToWrite, COMMAND_START_PREFIX_DATA.length, CONTACT_READ_DATA.length);
    System.arraycopy(COMMAND_START_SUFFIX_DATA, 0, dataToWrite, COMMAND_START_PREFIX_DATA.length + CONTACT_READ_DATA.length, COMMAND_START_SUFFIX_DATA.length);
    writeValue(dataToWrite);
    // If nothing has moved the state out of waitingForContact within 21 s, the scan is reported
    // with false and no contact.
    if (contactTimer != null) {
      contactTimer.cancel();
      contactTimer = null;
    }
    contactTimer = new Timer();
    contactTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (ReaderInterface.this.state == State.waitingForContact) {
          ReaderInterface.this.setState(State.idle);
          if (ReaderInterface.this.callbacks != null && ReaderInterface.this.callbacks.get() != null) {
            ReaderInterface.this.callbacks.get().scan(ReaderInterface.this.currentScan, false);
          }
        }
        ReaderInterface.this.contactTimer = null;
      }
    }, 21000);
  }

  /**
   * Imports a contact into the specified transponder.
   * A transponder must be present in the magnetic field for contact import to succeed.
   * @param name Contact name to import
   * @param phone Contact phone number to import
   * @param completion Callback to execute on completion, may be null
   * @param xpdrId Id of the transponder in which contact is to be written
   */
  public void writeContact(String name, String phone, ContactUpdater.UpdaterCompletionHandler completion, String xpdrId) {
    // Null name or phone become empty strings before encoding; if encoding fails the completion
    // gets badData and the state is left unchanged. Otherwise writingContact routes every incoming
    // chunk to the ContactUpdater and keeps the watchdog from pinging until the completion sets
    // idle.
    if (name == null)
      name = "";
    if (phone == null)
      phone = "";
    byte[] data = Contact.encode(phone, name);
    if (data == null) {
      if (completion != null)
        completion.execute(false, V8mContactStatus.badData);
      return;
    }
    setState(State.writingContact);
    contactUpdater = new ContactUpdater(data);
    contactUpdater.startUpdate((result, status) -> {
      if (completion != null)
        completion.execute(result, status);
      contactUpdater = null;
      setState(State.idle);
    }, this, xpdrId);
  }
}
