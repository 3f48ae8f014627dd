/*
 * Checks DeviceListDialog on its own. Devices announced by discovery broadcasts become rows, and
 * tapping a row hands that BluetoothDevice to the listener given to the constructor.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListDialogTest {

    /**
     * Announces a named device the way discovery does, with an ACTION_FOUND broadcast; the dialog
     * sees it only once the main looper is idled.
     */
    private static BluetoothDevice found(Activity activity, String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return device;
    }

    @Test
    public void listsFoundReadersSortedAndHandsOnTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BluetoothDevice> picked = new ArrayList<>();
        // picked::add collects every device the dialog hands on, so its size shows how many taps
        // were delivered.
        new DeviceListDialog(activity, BluetoothAdapter.getDefaultAdapter(), "Readers", picked::add, null).show();

        found(activity, "00:11:22:33:44:01", "RT-BT2");
        BluetoothDevice hc06 = found(activity, "00:11:22:33:44:02", "HC-06");
        found(activity, "00:11:22:33:44:03", "V8-BT4");
        found(activity, "00:11:22:33:44:04", "Collar");
        // Delivers the four queued broadcasts before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.deviceDialogRecyclerView);
        list.measure(0, 0);
        // Measuring and laying out the RecyclerView creates its row views; without it there are no
        // children to read or click.
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceCellTitle)).getText().toString());
        // Four devices give three rows. The device named HC-06 shows under the title V8-BT2, as
        // the click on row 1 below proves.
        assertEquals(List.of("Collar", "V8-BT2", "RT-BT2"), titles);

        list.getChildAt(1).performClick();
        assertEquals(1, picked.size());
        // The very device object that was broadcast is handed on.
        assertSame(hc06, picked.get(0));
    }
}
