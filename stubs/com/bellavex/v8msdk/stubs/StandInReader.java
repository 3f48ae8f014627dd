/*
 * Stand-in for a V8M animal-tag reader (a device), for the SDK's tests and example under
 * Robolectric. It is not the reader's firmware: it keeps a reader's state (a tag in its field with
 * its contact memory, version, micro app, battery, stored scans) and answers the frames of
 * ../shared/reader-protocol.md from that state, over Robolectric's Bluetooth shadows:
 * LE (advertising, GATT service 0000ffe0 with characteristic 0000ffe1, notifications of at most
 * 20 bytes) and classic (a bonded or discovered device whose RFCOMM socket carries the bytes).
 * Like a phone's Bluetooth stack, it reports the app's own GATT disconnect later, on its own thread.
 */
package com.bellavex.v8msdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInReader {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** The reader's names of the tag types, by the type byte it sends. */
    private static final String[] TYPE_NAMES = {"", "HDX", "iHDX", "FDXA", "FDXB", "iFDXB", "EM4102"};
    private static final Map<String, StandInReader> BY_ADDRESS = new ConcurrentHashMap<>();

    private final BluetoothDevice device;

    // The reader's state; tests and the example set it.
    public volatile String version = "V8M 2.10";
    public volatile boolean microAppPresent = true;
    public volatile int batteryRaw = 134;
    /** False for a device that does not speak the reader's protocol: it answers 7F to all. */
    public volatile boolean speaksV8m = true;
    public volatile boolean refusesConnection = false;
    public volatile boolean refusesLock = false;
    /** How many slices the reader asks again (7F) before it takes one. */
    public volatile int slicesToResend = 0;
    /** False for a reader gone quiet with the link still up: it takes frames and answers none. */
    public volatile boolean answering = true;
    /** LE: the reader goes out of range between the chunks of a frame of several. */
    public volatile boolean outOfRangeMidFrame = false;

    private Tag tag;                                   // the tag in the field, or null
    private final List<Tag> storedScans = new ArrayList<>();
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private boolean locked = false;
    private int resentSlices = 0;
    private int framesReceived = 0;
    private Thread advertiser;
    private volatile boolean advertising;
    private GattLink gattLink;
    private SocketLink socketLink;
    private BluetoothGatt appGatt;                     // the app's end of the last LE link
    private BluetoothSocket appSocket;                 // the app's end of the last RFCOMM link

    private static class Tag {
        final int type;
        final int country;
        final long id;
        final byte[] memory;
        Tag(int type, int country, long id, byte[] memory) {
            this.type = type;
            this.country = country;
            this.id = id;
            this.memory = memory;
        }
    }

    public StandInReader(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        BY_ADDRESS.put(address, this);
    }

    // ---------------------------------------------------------------- the tag and what was kept

    /** Puts a tag in the field: its type byte, country code, 40-bit id and 24-byte contact memory. */
    public synchronized void placeTag(int type, int country, long id, byte[] contactMemory) {
        tag = new Tag(type, country, id, Arrays.copyOf(contactMemory, 24));
    }

    public synchronized void removeTag() {
        tag = null;
    }

    public synchronized byte[] tagMemory() {
        return tag == null ? null : tag.memory.clone();
    }

    /** The micro app bytes taken in the lock frame and the slices, unescaped. */
    public synchronized byte[] uploaded() {
        return uploaded.toByteArray();
    }

    public synchronized int resentSlices() {
        return resentSlices;
    }

    public synchronized int framesReceived() {
        return framesReceived;
    }

    /** Whether the app's end of the last link is still open: its GATT client or RFCOMM socket. */
    public synchronized boolean appHoldsLink() {
        return (appGatt != null && !shadowOf(appGatt).isClosed()) || (appSocket != null && appSocket.isConnected());
    }

    // ---------------------------------------------------------------- what the reader answers

    /** Frames FE 00 … FE 01 out of the bytes one link receives, undoing the doubled FE. */
    private static class FrameReader {
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        private boolean inFrame;
        private boolean escape;

        List<byte[]> take(byte[] bytes) {
            List<byte[]> frames = new ArrayList<>();
            for (byte b : bytes) {
                int v = b & 0xFF;
                if (escape) {
                    escape = false;
                    if (v == 0xFE && inFrame)
                        frame.write(v);
                    else if (v == 0x00) {
                        frame.reset();
                        inFrame = true;
                    } else if (v == 0x01 && inFrame) {
                        inFrame = false;
                        frames.add(frame.toByteArray());
                    }
                } else if (v == 0xFE)
                    escape = true;
                else if (inFrame)
                    frame.write(v);
            }
            return frames;
        }
    }

    private synchronized byte[] answer(byte[] command) {
        framesReceived++;
        if (!answering)
            return new byte[0];
        if (!speaksV8m)
            return bytes(0x7F);
        if (command.length == 0)                                   // ping
            return bytes(0x80);
        switch (command[0]) {
            case 0x07:                                             // version
                if (version == null)
                    return bytes(0x7F);
                return concat(bytes(0x87), version.getBytes(StandardCharsets.US_ASCII), bytes(0x00));
            case 0x04:                                             // micro app check
                return bytes(0x84, 0x00, microAppPresent ? 0x01 : 0x00);
            case 0x0E:                                             // battery
                return bytes(0x8E, 0x00, batteryRaw);
            case 0x08:                                             // scan
                return tag == null ? bytes(0x7E) : concat(bytes(0x88), scanBytes(tag));
            case 0x03:                                             // contact memory
                if (tag == null || command.length < 4)
                    return bytes(0x7E);
                if (command[1] == 0x10)
                    return concat(bytes(0x10), tag.memory);
                if (command[1] == 0x11 && command.length == 4 + 24) {
                    System.arraycopy(command, 4, tag.memory, 0, 24);
                    return bytes(0x11);
                }
                return bytes(0x7E);
            case 0x00:                                             // lock for update
                if (refusesLock)
                    return bytes(0x7E);
                uploaded.reset();
                uploaded.write(command, 1, command.length - 1);
                locked = true;
                return bytes(0x81);
            case 0x01:                                             // one slice
                if (!locked)
                    return bytes(0x7E);
                if (slicesToResend > 0) {
                    slicesToResend--;
                    resentSlices++;
                    return bytes(0x7F);
                }
                uploaded.write(command, 1, command.length - 1);
                return bytes(0x82);
            case 0x02:                                             // unlock
                if (locked)
                    microAppPresent = true;
                locked = false;
                return bytes(0x83);
            default:
                return bytes(0x7F);
        }
    }

    /** type, country high, low, then the 5 id bytes least significant first. */
    private static byte[] scanBytes(Tag t) {
        byte[] scan = new byte[8];
        scan[0] = (byte) t.type;
        scan[1] = (byte) (t.country >> 8);
        scan[2] = (byte) t.country;
        for (int i = 0; i < 5; i++)
            scan[3 + i] = (byte) (t.id >> (8 * i));
        return scan;
    }

    /** An older reader's 31-byte record: 55, type text (7), a space, id text (16), 6 bytes. */
    private static byte[] record(Tag t) {
        String type = String.format("%-7s", TYPE_NAMES[t.type]);
        String id = String.format("%03d %012d", t.country, t.id);
        return concat(bytes(0x55), (type + " " + id + "      ").getBytes(StandardCharsets.US_ASCII));
    }

    // ---------------------------------------------------------------- what the reader sends itself

    /** The trigger pressed: UV8,SB then the scan as 8F, or UV8,SE with no tag. A read is stored. */
    public void pressTrigger() {
        Tag t;
        synchronized (this) {
            t = tag;
            if (t != null)
                storedScans.add(t);
        }
        if (t == null) {
            send("UV8,SE".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        send("UV8,SB".getBytes(StandardCharsets.US_ASCII));
        pause(100);                                                // reading the tag
        send(concat(bytes(0x8F), scanBytes(t)));
    }

    /** An older reader pushing the tag in its field as one record. */
    public void pushScan() {
        Tag t;
        synchronized (this) {
            t = tag;
        }
        if (t != null)
            send(record(t));
    }

    /** Sends every stored scan as a 37-byte AA record, numbered from 1. */
    public void exportStoredScans() {
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        synchronized (this) {
            for (int i = 0; i < storedScans.size(); i++) {
                byte[] rec = record(storedScans.get(i));
                export.writeBytes(concat(bytes(0xAA), String.format("%04d,", i + 1).getBytes(StandardCharsets.US_ASCII)));
                export.write(rec, 0, 30);
                export.write('\r');
            }
        }
        send(export.toByteArray());
    }

    /** Carried out of range: the link drops without the app asking. */
    public void goOutOfRange() {
        GattLink g;
        synchronized (this) {
            g = gattLink;
            if (socketLink != null)
                socketLink.running = false;
        }
        if (g != null)
            g.drop();
    }

    private void send(byte[] message) {
        GattLink g;
        SocketLink s;
        synchronized (this) {
            g = gattLink;
            s = socketLink;
        }
        if (g != null)
            g.notifyApp(message);
        else if (s != null)
            s.outgoing.add(message);
    }

    // ---------------------------------------------------------------- LE

    /** Advertises the reader's name to the app's LE scans until an app connects or stop(). */
    public void advertise() {
        advertising = true;
        final ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            synchronized (StandInReader.this) {
                gattLink = new GattLink(gatt);
                appGatt = gatt;
            }
            advertising = false;
        });
        advertiser = new Thread(() -> {
            while (advertising) {
                List<BluetoothAdapter.LeScanCallback> scanners;
                try {
                    scanners = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
                } catch (java.util.ConcurrentModificationException e) {
                    continue;
                }
                for (BluetoothAdapter.LeScanCallback scanner : scanners)
                    if (advertising)
                        scanner.onLeScan(device, -60, new byte[0]);
                if (!advertising)
                    break;
                pause(20);
            }
            GattLink link;
            synchronized (StandInReader.this) {
                link = gattLink;
            }
            if (link != null)
                link.connected();
        }, "Stand-in reader advertising as " + device.getName());
        advertiser.start();
    }

    /** The GATT server side: wraps the app's callback to take each written chunk. */
    private class GattLink extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final FrameReader frames = new FrameReader();
        private boolean dropping;

        GattLink(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            app = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }

        void connected() {
            shadowOf(gatt).notifyConnection(device.getAddress());
        }

        void drop() {
            dropping = true;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            dropping = false;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                synchronized (StandInReader.this) {
                    if (gattLink == this)
                        gattLink = null;
                }
                if (!dropping) {
                    // The app's disconnect(): the stack reports it later, on its own thread.
                    new Thread(() -> app.onConnectionStateChange(g, status, newState), "Stand-in GATT disconnection").start();
                    return;
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Answers each whole frame before the write is acknowledged, on the writing thread.
            synchronized (StandInReader.this) {
                for (byte[] command : frames.take(characteristic.getValue()))
                    notifyApp(answer(command));
            }
            if (outOfRangeMidFrame && frames.inFrame)
                drop();                                            // the stack still reports the write done
            app.onCharacteristicWrite(g, characteristic, status);
        }

        /** Notifications of at most 20 bytes, each in its own characteristic value. */
        void notifyApp(byte[] message) {
            synchronized (StandInReader.this) {
                for (int p = 0; p < message.length; p += 20) {
                    byte[] part = Arrays.copyOfRange(message, p, Math.min(message.length, p + 20));
                    BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    value.setValue(part);
                    // The app's callback runs at once on the thread that called send() or wrote
                    // the chunk, while the reader's lock is held, whereas Android delivers GATT
                    // callbacks on a binder thread of its own.
                    app.onCharacteristicChanged(gatt, value, part);
                }
            }
        }
    }

    // ---------------------------------------------------------------- classic

    /** Bonds the reader with the phone, as pairing it in the settings does. */
    public void pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Answers an inquiry: while the phone discovers, reports this reader as found. */
    public boolean answerDiscovery(Context context) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
            return false;
        // The broadcast carries only EXTRA_DEVICE, whereas Android's ACTION_FOUND always carries
        // EXTRA_CLASS as well, and EXTRA_NAME and EXTRA_RSSI when they are known.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return true;
    }

    private BluetoothSocket openSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        if (refusesConnection) {
            shadowSocket.setConnectException(new IOException("Connection refused by " + device.getName()));
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return socket;
        }
        SocketLink link = new SocketLink(socket, shadowSocket);
        synchronized (this) {
            appSocket = socket;
            if (socketLink != null)
                socketLink.running = false;
            socketLink = link;
        }
        link.start();
        return socket;
    }

    /** The RFCOMM side: one thread reads what the app wrote and writes the answers and pushes. */
    private class SocketLink extends Thread {
        private final BluetoothSocket socket;
        private final InputStream fromApp;
        private final OutputStream toApp;
        private final FrameReader frames = new FrameReader();
        final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        volatile boolean running = true;

        SocketLink(BluetoothSocket socket, ShadowBluetoothSocket shadowSocket) {
            super("Stand-in reader RFCOMM " + device.getName());
            this.socket = socket;
            fromApp = shadowSocket.getOutputStreamSink();
            toApp = shadowSocket.getInputStreamFeeder();
        }

        @Override
        public void run() {
            boolean wasConnected = false;
            try {
                while (running) {
                    // The pipes are polled so that no read waits on a writer thread that has ended.
                    int available = fromApp.available();
                    if (available > 0) {
                        byte[] data = new byte[available];
                        int len = fromApp.read(data);
                        for (byte[] command : frames.take(Arrays.copyOf(data, len)))
                            outgoing.add(answer(command));
                    }
                    for (byte[] message = outgoing.poll(); message != null; message = outgoing.poll()) {
                        toApp.write(message);
                        toApp.flush();
                    }
                    if (socket.isConnected())
                        wasConnected = true;
                    else if (wasConnected)
                        break;
                    pause(5);
                }
            } catch (IOException e) {
                // The app's side has gone: the link ends.
            }
            synchronized (StandInReader.this) {
                if (socketLink == this)
                    socketLink = null;
            }
        }
    }

    /** Gives the app the stand-in's RFCOMM socket; register it with @Config(shadows = …). */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The uuid argument is ignored, and an address with no reader fails here when the
            // socket is created, whereas Android returns an unconnected socket and looks the
            // service up by that UUID only when connect() is called.
            StandInReader reader = BY_ADDRESS.get(realDevice.getAddress());
            if (reader == null)
                throw new IOException("No reader at " + realDevice.getAddress());
            return reader.openSocket();
        }
    }

    /** Stops advertising and ends the classic link's thread. */
    public void stop() {
        advertising = false;
        synchronized (this) {
            if (socketLink != null)
                socketLink.running = false;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = (byte) values[i];
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
