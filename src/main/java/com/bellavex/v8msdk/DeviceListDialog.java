/*
 * Shows a dialog listing nearby classic Bluetooth devices and passes the one the user taps to a
 * callback. show() registers a broadcast receiver, starts discovery, shows the dialog and starts a
 * timer that restarts discovery each second. Each discovery broadcast updates the shared devices
 * list, which stays sorted, and the RecyclerView adapter redraws from that list. Picking a cell,
 * Cancel, Back or a touch outside all end in close(), which stops discovery and the timer,
 * unregisters the receiver and dismisses the dialog. close() has to follow a show(), because
 * unregistering a receiver that was never registered throws IllegalArgumentException.
 */
package com.bellavex.v8msdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.bellavex.v8msdk.V8mApplication.TAG;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceListDialog {
    // Receives the device whose cell was tapped, before the dialog closes.
    @FunctionalInterface protected interface OnDeviceSelected {
        void onDeviceSelected(BluetoothDevice device);
    }

    // Reads the outer devices list directly, so the cells always reflect the list's current order
    // and size.
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceCellViewHolder> {
        class DeviceCellViewHolder extends RecyclerView.ViewHolder {
            private TextView    title;
            private ImageView   logo;

            private DeviceCellViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.deviceCellTitle);
                logo = itemView.findViewById(R.id.deviceCellLogo);
                // The listener is created once per holder, so it finds its device through the
                // position tag set in onBindViewHolder; the dialog closes even when no callback
                // was given.
                itemView.setOnClickListener(v -> {
                    if (onDeviceSelected != null)
                        onDeviceSelected.onDeviceSelected(devices.get((Integer) v.getTag()));
                    close(); });
            }
        }

        @NonNull
        @Override
        public DeviceCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View cell = LayoutInflater.from(context).inflate(R.layout.device_cell, parent, false);
            return new DeviceCellViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceCellViewHolder holder, int position) {
            // Rebinding a recycled holder overwrites the tag, which keeps clicks pointing at the
            // entry now shown.
            holder.itemView.setTag(position);

            final BluetoothDevice entry     = devices.get(position);
            // A device with no name is shown, sorted and matched by its address instead.
            final String entryName          = (entry.getName() != null) ? entry.getName() : entry.getAddress();
            // Only the displayed text is rewritten, for example "HC-06" shows as "V8-BT2"; the
            // icon test below still uses the unrewritten name.
            final String entryText          = entryName.replace("HC-06","V8-BT2").replace("HC-02","V8-BT2");

            holder.title.setText(entryText);
            // Listed names get the app's Bluetooth icon; any other device gets the system's offline
            // presence icon.
            if (entryName.contains("RT-BT2") || entryName.contains("V8-BT2") || entryName.contains("HC-02") || entryName.contains("HC-06") || entryName.contains("CC41-A") || entryName.contains("REALTRACE") || entryName.contains("RT250"))
                holder.logo.setImageResource(R.drawable.ic_bluetooth_blue_24dp);
            else
                holder.logo.setImageResource(android.R.drawable.presence_offline);
        }

        public int getItemCount() {
            return devices.size();
        }
    }

    // Runs on each ACTION_FOUND broadcast while registered, adding, replacing or dropping that
    // device in the list.
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Watch for discovered Bluetooth classic devices
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device found again replaces its earlier entry; the break ends the loop right
                // after the removal, so the list isn't changed mid-iteration and at most one entry
                // is removed.
                for (BluetoothDevice existingDevice : devices)
                    if (existingDevice.getAddress().equals(device.getAddress())) {
                        devices.remove(existingDevice);
                        deviceAdapter.notifyDataSetChanged();
                        break; }
                // Devices without a name and the three names listed are not added, so a listed
                // device that reappears unnamed drops out of the list.
                if (device.getName() != null &&
                    !device.getName().equals("V8-BT4") && !device.getName().equals("RT-BT4") && !device.getName().equals("RT250-BT4")) {

                    devices.add(device);
                    Log.i(TAG,String.format("Classic BT device advertised: %s (%s)",
                            (device.getName() != null) ? device.getName() : "(unnamed)", device.getAddress()));
                    // Sorting after each add keeps adapter positions in name order.
                    Collections.sort(devices, DEVICE_COMPARATOR);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Orders by name, or by address when unnamed, using case-sensitive String.compareTo, so "Zeta"
    // sorts before "alpha".
    private static final Comparator<BluetoothDevice> DEVICE_COMPARATOR = (o1, o2) -> {
        final String s1 = (o1.getName() != null) ? o1.getName() : o1.getAddress();
        final String s2 = (o2.getName() != null) ? o2.getName() : o2.getAddress();
        return s1.compareTo(s2); };

    private DeviceAdapter               deviceAdapter = new DeviceAdapter();
    private BluetoothAdapter            bluetoothAdapter;
    private AlertDialog                 dialog;
    private Context                     context;
    // Shared by the receiver, the adapter and the cell click listener; all of them index into it
    // by position.
    private List<BluetoothDevice>       devices = new ArrayList<>();
    private OnDeviceSelected            onDeviceSelected;
    private Timer                       scanTimer;

    // Builds the dialog without showing it or scanning; show() does both. dismiss runs only on
    // Cancel, Back or a touch outside, not when a device is picked.
    DeviceListDialog(Context context, BluetoothAdapter bluetoothAdapter, String title, OnDeviceSelected completion, Runnable dismiss) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.onDeviceSelected = completion;
        final View content = View.inflate(context, R.layout.dialog_devices, null);
        final RecyclerView recyclerView = content.findViewById(R.id.deviceDialogRecyclerView);
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        dialog = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(title)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                    if (dismiss != null) dismiss.run();
                    close(); })
                // Back or a touch outside the list cancels, as the Cancel button does.
                .setOnCancelListener(dialogInterface -> {
                    if (dismiss != null) dismiss.run();
                    close(); }).create();
    }

    protected void show() {
        // Look for discovered devices
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Paired with the unregisterReceiver call in close().
        context.registerReceiver(deviceReceiver, filter);

        if (bluetoothAdapter != null) bluetoothAdapter.startDiscovery();
        dialog.show();

        // A repeated show() replaces the running timer instead of leaving two running.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null; }
        scanTimer = new Timer();
        // Runs at once and then every 1000 ms on the timer's own thread, starting a new discovery
        // whenever the previous one has ended, so the list keeps filling while the dialog is open.
        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                if (bluetoothAdapter != null && !bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.startDiscovery(); } }, 0 ,1000);
    }

    protected void close() {
        // Discovery is cancelled only when one is running.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null; }
        context.unregisterReceiver(deviceReceiver);
        dialog.dismiss();
    }
}
