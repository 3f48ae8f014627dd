/*
 * Checks how connectToReader picks a reader and how the handshake ends. An advertising LE reader
 * is found on its own. A paired classic reader whose address is stored in AppPreferences is tried
 * first. Otherwise a device list lets the user pick a reader or cancel. The tests also cover the
 * errors for a socket that can't be made and for a device that doesn't answer the reader protocol.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.bellavex.v8msdk.stubs.StandInReader;

import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends ReaderTestBase {

    @Test
    public void leReaderIsFoundAndHandshakes() throws InterruptedException {
        StandInReader reader = reader("V8-BT4", "C0:FF:EE:00:00:04");
        // The SDK reports this raw value 67 as battery(50), so the level a callback gets is not
        // the value the reader holds.
        reader.batteryRaw = 67;
        reader.advertise();
        sdk.connectToReader(activity, "Readers");
        assertEquals(50, events.await("battery")[1]);
        // assertSeen checks the whole history from the start, so no extra event, such as a
        // btError, may come before the battery level.
        events.assertSeen("connecting", "connected", "version(V8M 2.10)", "battery(50)");
        assertTrue(sdk.isConnected());
    }

    @Test
    public void readerPairedLastConnectsOverClassicElseLeTakesOver() throws InterruptedException {
        StandInReader classic = reader("HC-06", "00:14:03:05:0A:0B");
        // Pairing plus the stored address is what sends connectToReader straight to the classic
        // link, with no device list.
        classic.pair();
        AppPreferences preferences = new AppPreferences(activity);
        preferences.setBtPairedDeviceMac("00:14:03:05:0A:0B");
        sdk.connectToReader(activity, "Readers");
        events.await("battery");
        events.assertSeen("connecting", "connected", "version(V8M 2.10)", "battery(100)");
        // Shows that the handshake ran over the classic link: that reader counted at least four
        // frames from the app.
        assertTrue(classic.framesReceived() >= 4);

        sdk.disconnectFromReader();
        events.await("disconnected");
        classic.refusesConnection = true;
        StandInReader le = reader("V8-BT4", "C0:FF:EE:00:00:04");
        le.advertise();
        sdk.connectToReader(activity, "Readers");
        events.await("battery");
        // Once the stored reader refuses, its address no longer stays in the preferences, and the
        // advertising LE reader is used instead.
        assertEquals("", preferences.btPairedDeviceMac());
        assertTrue(le.framesReceived() >= 4);
        assertTrue(sdk.isConnected());
    }

    @Test
    public void deviceListConnectsThePickedReaderOrCancels() throws InterruptedException {
        StandInReader reader = reader("HC-06", "00:14:03:05:0A:0B");
        AppPreferences preferences = new AppPreferences(activity);
        preferences.setBtPairedDeviceMac("00:00:00:00:00:01");     // a reader no longer paired
        sdk.connectToReader(activity, "Readers");
        // A stored address with no paired reader behind it makes connectToReader show the list.
        Dialog list = awaitDialog(null);
        assertTrue(reader.answerDiscovery(activity));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = list.findViewById(R.id.deviceDialogRecyclerView);
        // The RecyclerView makes no row views until it is measured and laid out; without this,
        // getChildAt(0) would be null.
        devices.measure(0, 0);
        devices.layout(0, 0, 480, 800);
        devices.getChildAt(0).performClick();
        events.await("battery");
        // Picking a reader stores its address for the next connection.
        assertEquals("00:14:03:05:0A:0B", preferences.btPairedDeviceMac());

        sdk.disconnectFromReader();
        events.await("disconnected");
        sdk.connectToReader(activity, "Readers");
        // The picked reader was only discovered, never paired, so a second connect shows the list
        // again.
        Dialog again = awaitDialog(list);
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the list with its negative button is reported as disconnected with
        // bluetoothStatusChanged, and no link stays up.
        assertEquals(V8mDisconnectionCause.bluetoothStatusChanged, events.await("disconnected")[1]);
        assertFalse(sdk.isConnected());

        sdk.connectToReader(activity, "Readers");
        Dialog third = awaitDialog(again);
        third.cancel();                        // Back, or a touch outside the list
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(V8mDisconnectionCause.bluetoothStatusChanged, events.await("disconnected")[1]);
        Thread.sleep(1500);                    // discovery is not started again
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void aPairedReaderWhoseSocketCantBeMadeIsRefused() throws InterruptedException {
        // A bonded device with no StandInReader behind it, so no socket to it can be made.
        BluetoothDevice unreachable = ShadowBluetoothDevice.newInstance("00:14:03:05:0A:0C");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(unreachable));
        new AppPreferences(activity).setBtPairedDeviceMac("00:14:03:05:0A:0C");
        sdk.connectToReader(activity, "Readers");
        events.await("connectionError", V8mConnectionError.connectionRefused);
        // The refusal must come as a callback, not as an exception on one of the SDK's threads.
        assertNoCrash();
        assertFalse(sdk.isConnected());
    }

    @Test
    public void aDeviceNotAnsweringThePingIsABadAnswer() throws InterruptedException {
        StandInReader device = reader("V8-BT4", "C0:FF:EE:00:00:04");
        // The device advertises and accepts the link but doesn't answer the reader protocol.
        device.speaksV8m = false;
        device.advertise();
        sdk.connectToReader(activity, "Readers");
        events.await("connectionError", V8mConnectionError.badAnswer);
        assertFalse(sdk.isConnected());
        // After badAnswer, the app must also have closed its end of the link.
        awaitReleased(device);
    }
}
