/*
 * Manages one RFCOMM client socket to a single Bluetooth device and reports each event through a
 * weakly held callback object. connect() creates the socket on the calling thread. A new
 * background thread then makes the blocking connection and, once it is open, stays in run()
 * reading incoming bytes until the channel fails. write() and close() are called from other
 * threads and depend on the isConnected flag and the output stream that this background thread
 * sets up.
 */
package com.bellavex.v8msdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Creates a class to manage a simple socket-based Bluetooth connection using RFCOMM with
 * callbacks. It is essentially a wrapper for BluetoothSocket that calls back asynchronously.
 */
@SuppressLint("MissingPermission")
class ClassicBluetoothConnection {

    /**
     * classicBtConnected, onClassicBtRead and classicBtConnectionFailed arrive on the background
     * connection thread, as does classicBtDisconnected after a failed read. classicBtInitFailed,
     * classicBtWriteError and the disconnect raised by close() arrive on the caller's thread.
     */
    protected interface ClassicBluetoothCallbacks {
        void classicBtInitFailed(String failureReason);
        void classicBtConnectionFailed(String connectionFailureReason);
        void classicBtConnected();
        void classicBtDisconnected(String disconnectionReason);
        void onClassicBtRead(byte[] bytes);
        void classicBtWriteError(String writeFailureReason);
    }

    private static final String TAG = "V8MDSK";

    /**
     * Held weakly so this connection does not keep the listener alive; once the listener is
     * collected, events are dropped without notice.
     */
    private WeakReference<ClassicBluetoothCallbacks> callbacks;
    private BluetoothDevice device;
    private BluetoothSocket clientSocket;
    private OutputStream outputStream;
    /**
     * Set by the background thread after the socket connects and cleared on failure or close; it
     * gates write() and decides whether a failed read is reported as a disconnect.
     */
    private boolean isConnected = false;

    ClassicBluetoothConnection(BluetoothDevice d, ClassicBluetoothCallbacks callbacks) {
        device = d;
        this.callbacks = new WeakReference<>(callbacks);
    }

    boolean isConnected() {
        return this.isConnected;
    }

    String getDeviceAddress() {
        return device != null ? device.getAddress() : null;
    }

    void connect() {
        // A second connect() while the channel is open is ignored.
        if (isConnected)
            return;
        if (null != device) {
            // Up to three attempts to create the socket, stopping at the first success; each
            // failed attempt reports classicBtInitFailed, so the listener can hear it up to three
            // times.
            for (int i = 0; i < 3; ++i) {
                try {
                    // An insecure RFCOMM socket does not require an authenticated link key; the
                    // service UUID comes from ReaderInterface.
                    clientSocket = device.createInsecureRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID);
                    break;
                } catch (IOException ie) {
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().classicBtInitFailed(ie.getLocalizedMessage());
                    }
                    Log.e(TAG, "Can't create Classic Bluetooth socket", ie);
                    continue;
                }
            }
            // With no socket there is nothing to connect; each failure was reported above.
            if (clientSocket == null)
                return;
            // BluetoothSocket.connect() blocks until the link opens or fails, so it runs on its
            // own thread and connect() returns at once.
            new Thread(() -> {
                Thread.currentThread().setName("Classic Bluetooth connection to " + device.getName());
                try {
                    clientSocket.connect();
                    Log.i(TAG, String.format("Classic BT channel with %s (%s) open",
                            device.getName(), device.getAddress()));
                    isConnected = true;
                    // The same thread goes on into the read loop and stays there for the life of
                    // the channel.
                    run();
                } catch (IOException ce) {
                    isConnected = false;
                    Log.e(TAG, "Can't connect to device " + device.getName(), ce);
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().classicBtConnectionFailed(ce.getLocalizedMessage());
                    }
                    try {
                        // The failed socket is closed here; a later connect() creates a new one.
                        clientSocket.close();
                    } catch (IOException ic) {
                        Log.e(TAG, "Can't close socket after connection failed", ic);
                    }
                }
            }).start();
        }
    }

    private void run() {
        InputStream inputStream;
        try {
            // The streams are fetched only after the socket is connected; outputStream is then
            // shared with write(), which runs on other threads.
            inputStream = clientSocket.getInputStream();
            outputStream = clientSocket.getOutputStream();
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().classicBtConnected();
            }
        } catch (IOException ie) {
            isConnected = false;
            Log.e(TAG, "Couldn't allocate streams for socket to " + device.getName(), ie);
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().classicBtConnectionFailed(ie.getLocalizedMessage());
            }
            return;
        }
        // Each read returns at most 1024 bytes, so one message from the device can arrive split
        // across several onClassicBtRead calls.
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                int len = inputStream.read(buffer);
                if (len > 0 && callbacks != null && callbacks.get() != null) {
                    // The buffer is reused by the next read, so the listener gets its own copy
                    // trimmed to len; for example, 5 bytes read gives a 5-byte array.
                    byte[] data = Arrays.copyOf(buffer, len);
                    callbacks.get().onClassicBtRead(data);
                }
            } catch (IOException e) {
                Log.i(TAG, "Classic BT channel disconnected from " + device.getName());
                // The disconnect is reported only if the channel still counted as open, which
                // means the link dropped and close() was not the cause.
                if (callbacks != null && callbacks.get() != null && isConnected) {
                    callbacks.get().classicBtDisconnected(e.getLocalizedMessage());
                }
                isConnected = false;
                try {
                    clientSocket.close();
                } catch (IOException ic) {
                    Log.e(TAG, "Can't close socket after the channel failed", ic);
                }
                break;
            }
        }
    }

    void write(byte[] data) {
        // The write is synchronous on the caller's thread; null data, empty data or a closed
        // channel is ignored without a callback.
        if (!isConnected || data == null || data.length == 0)
            return;
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            Log.w(TAG, String.format("Couldn't send %d bytes to %s", data.length, device.getName()), e);
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().classicBtWriteError(e.getLocalizedMessage());
            }
        }
    }

    void close() {
        // Even when already disconnected, the listener still gets classicBtDisconnected, with a
        // reason text instead of null.
        if (!isConnected) {
            if (callbacks != null && callbacks.get() != null)
                callbacks.get().classicBtDisconnected("Already disconnected.");
            return;
        }
        try {
            // The flag is cleared before closing because closing makes the blocked read in run()
            // fail, and that path then skips a second disconnect event.
            isConnected = false;
            clientSocket.close();
            if (callbacks != null && callbacks.get() != null) {
                // A null reason marks a disconnect requested through close().
                callbacks.get().classicBtDisconnected(null);
            }
        } catch (IOException e) {
            Log.w(TAG, "Couldn't close socket to " + device.getName(), e);
        }
    }

}
