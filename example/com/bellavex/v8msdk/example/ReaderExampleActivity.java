/*
 * Shows an app's side of the SDK as a chain of callbacks, where each step is started from the
 * callback that ends the one before. The battery level ends the handshake and starts a scan. A
 * scan's second result starts the contact write, whose completion starts another scan. That scan's
 * second result disconnects, and disconnected or connectionError finishes the activity.
 */
package com.bellavex.v8msdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.bellavex.v8msdk.ReaderInterface;
import com.bellavex.v8msdk.ScanResult;
import com.bellavex.v8msdk.V8mBluetoothError;
import com.bellavex.v8msdk.V8mConnectionError;
import com.bellavex.v8msdk.V8mDeviceUpdateStatus;
import com.bellavex.v8msdk.V8mDisconnectionCause;

/**
 * An app's use of the SDK: connect, scan the tag, write a contact to it, scan again to read the
 * contact back, disconnect. The name and phone come in the intent's extras.
 */
public class ReaderExampleActivity extends Activity implements ReaderInterface.ReaderInterfaceCallbacks {
    private final ReaderInterface reader = new ReaderInterface();
    /**
     * Set before the write is queued and never cleared, so each activity writes at most once, even
     * when the write fails.
     */
    private boolean written = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader.setCallbacks(this);
        reader.connectToReader(this, "Choose your reader");
    }

    private void print(String line) {
        System.out.println(line);
    }

    @Override public void btError(V8mBluetoothError error) { print("btError: " + error); }
    @Override public void connecting() { print("connecting"); }
    @Override public void connectionError(V8mConnectionError error) { print("connectionError: " + error); finish(); }
    @Override public void connected() { print("connected"); }
    @Override public void version(String version) { print("version: " + version); }
    @Override public void startUpdate(int numSteps) { print("startUpdate: " + numSteps + " steps"); }
    @Override public void updateStatus(int step) { print("updateStatus: " + step); }
    @Override public void endUpdate(boolean success, V8mDeviceUpdateStatus status) { print("endUpdate: " + success + " " + status); }
    @Override public void scanFeedback(boolean success) { print("scanFeedback: " + success); }
    @Override public void export(ScanResult scan, int index) { print("export #" + index + ": " + scan.scan.xpdr); }
    /**
     * A scan that finds no tag ends the run: disconnecting leads to disconnected, which finishes
     * the activity. runOnUiThread runs the call at once on the main thread and posts it there from
     * any other thread.
     */
    @Override public void scanFailure() { print("scanFailure"); runOnUiThread(reader::disconnectFromReader); }

    @Override
    public void battery(int level) {
        print("battery: " + level + "%");
        // The handshake ends with the battery level: the reader is ready to scan.
        runOnUiThread(reader::scan);
    }

    @Override
    public void scan(ScanResult result, boolean firstResult) {
        // The call with firstResult true carries the tag; the later call carries the contact read
        // from it, or null when the tag holds none.
        if (firstResult) {
            print("scan: " + result.scan.xpdr);
            return;
        }
        // A missing contact is printed and still leads to the write below.
        print(result.contact == null ? "contact: none"
                : String.format("contact: name '%s' phone '%s'", result.contact.name, result.contact.phone));
        // Only the scan started after the write gets here with written true, so the run stops
        // after reading the contact back.
        if (written) {
            runOnUiThread(reader::disconnectFromReader);
            return;
        }
        written = true;
        // Captured before the lambda, so the write targets the tag just read, by its ID.
        final String tagId = result.scan.xpdr.id;
        runOnUiThread(() -> reader.writeContact(getIntent().getStringExtra("name"), getIntent().getStringExtra("phone"),
                (success, status) -> {
                    print("writeContact: " + success + " " + status);
                    runOnUiThread(reader::scan);
                }, tagId));
    }

    @Override
    public void disconnected(V8mDisconnectionCause cause) {
        print("disconnected: " + cause);
        finish();
    }
}
