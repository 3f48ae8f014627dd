/*
 * Gives each test a fresh Robolectric activity with Bluetooth enabled, a ReaderInterface whose
 * callbacks go to a Recorder, and a record of exceptions left uncaught on any thread. Tests create
 * StandInReaders through reader() so that stopReaders can stop them afterwards. They wait on the
 * SDK through Recorder.await, awaitDialog and awaitReleased, each bounded by WAIT_MS. After each
 * test, the SDK is disconnected and the readers stopped, and the test fails if any thread crashed.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bellavex.v8msdk.stubs.StandInReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * An app's side of the tests: one activity, one ReaderInterface and a Recorder of its callbacks,
 * with the stand-in readers a test makes stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.DeviceShadow.class)
public abstract class ReaderTestBase {
    /**
     * Upper bound in milliseconds for each wait on the SDK; a wait that runs out fails the test,
     * listing the events seen so far.
     */
    static final long WAIT_MS = 5000;

    Activity activity;
    ReaderInterface sdk;
    Recorder events;
    /**
     * Every reader a test made, so stopReaders can stop them even when the test failed.
     */
    private final List<StandInReader> readers = new ArrayList<>();
    /** What a thread left uncaught; on a phone, each would have crashed the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = new ReaderInterface();
        events = new Recorder();
        sdk.setCallbacks(events);
        // Replaces the default handler for the whole JVM, so an exception on an SDK thread is kept
        // for stopReaders instead of passing the test unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopReaders() {
        if (sdk.isConnected())
            sdk.disconnectFromReader();
        for (StandInReader reader : readers)
            reader.stop();
        // The handler is reset before the assertion, so a failing assertion doesn't leave it
        // installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Checked last, so a crash fails the test only after the readers are stopped.
        assertEquals(List.of(), crashes);
    }

    StandInReader reader(String name, String address) {
        StandInReader reader = new StandInReader(name, address);
        readers.add(reader);
        return reader;
    }

    /** An LE reader advertising, connected through connectToReader up to its battery level. */
    StandInReader connectedLeReader() throws InterruptedException {
        StandInReader reader = reader("V8-BT4", "C0:FF:EE:00:00:04");
        reader.advertise();
        sdk.connectToReader(activity, "Readers");
        // Returns only after the battery callback, so the handshake is over and the link is up.
        events.await("battery");
        return reader;
    }

    /** A classic reader paired last, connected through connectToReader up to its battery level. */
    StandInReader connectedClassicReader() throws InterruptedException {
        StandInReader reader = reader("HC-06", "00:14:03:05:0A:0B");
        reader.pair();
        new AppPreferences(activity).setBtPairedDeviceMac("00:14:03:05:0A:0B");
        sdk.connectToReader(activity, "Readers");
        events.await("battery");
        return reader;
    }

    /** Waits until the app has closed its end of the stand-in reader's last link. */
    void awaitReleased(StandInReader reader) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Polls every 20 ms; the assertion after the loop fails if the link is still held after
        // WAIT_MS.
        while (reader.appHoldsLink() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(false, reader.appHoldsLink());
    }

    /** Gives the SDK's threads a moment, then asserts that none of them crashed. */
    void assertNoCrash() throws InterruptedException {
        // The pause lets a thread that is about to fail do so before the check; a later crash is
        // still caught by stopReaders.
        Thread.sleep(200);
        assertEquals(List.of(), crashes);
    }

    /** Idles the main looper until a dialog other than previous shows. */
    Dialog awaitDialog(Dialog previous) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // Dialogs are shown by work posted to the main looper, so it is idled on every pass
            // before looking.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Comparing with previous skips the dialog of an earlier connect, which may still be
            // the latest one; isShowing skips one already dismissed.
            if (dialog != null && dialog != previous && dialog.isShowing())
                return dialog;
            Thread.sleep(10);
        }
        // The message lists the events so far, to show where the connection stopped.
        throw new AssertionError("No dialog after " + events.names());
    }

    /** Records the SDK's callbacks in order; await waits for them with a bounded wait. */
    static class Recorder implements ReaderInterface.ReaderInterfaceCallbacks {
        /**
         * Each entry holds the callback's name followed by its arguments in the order add received
         * them, so index 1 is the first value.
         */
        private final List<Object[]> events = new ArrayList<>();
        /**
         * Index just past the last event an await returned. Later awaits search only from here, so
         * no event before it, matched or skipped, is returned again. For example, after
         * await("battery"), await("version") fails even though version came first.
         */
        private int cursor = 0;

        private synchronized void add(Object... event) {
            events.add(event);
            // Wakes an await blocked in wait so that it searches again.
            notifyAll();
        }

        /** The next event called name after the last one awaited: its name, then its values. */
        Object[] await(String name) throws InterruptedException {
            return await(name, null);
        }

        /** The same, for an event whose first value is value. */
        synchronized Object[] await(String name, Object value) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MS;
            while (true) {
                for (int i = cursor; i < events.size(); i++)
                    if (events.get(i)[0].equals(name) && (value == null || value.equals(events.get(i)[1]))) {
                        cursor = i + 1;
                        return events.get(i);
                    }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("No " + name + " after " + names());
                // wait releases the monitor, so SDK threads can add events meanwhile. The loop
                // searches again after every wakeup, and each pass waits only for what is left of
                // WAIT_MS.
                wait(left);
            }
        }

        synchronized List<String> names() {
            List<String> names = new ArrayList<>();
            for (Object[] event : events)
                names.add(event[0] + (event.length > 1 ? "(" + event[1] + ")" : ""));
            return names;
        }

        /** Asserts the event names with their first values, from the start. */
        void assertSeen(String... expected) {
            // Unlike await, this ignores the cursor and compares every event since the test began.
            assertEquals(List.of(expected), names());
        }

        @Override public void btError(V8mBluetoothError error) { add("btError", error); }
        @Override public void connecting() { add("connecting"); }
        @Override public void connectionError(V8mConnectionError error) { add("connectionError", error); }
        @Override public void connected() { add("connected"); }
        @Override public void disconnected(V8mDisconnectionCause cause) { add("disconnected", cause); }
        /**
         * The boolean is stored before the ScanResult, so tests select the first or second result
         * by that boolean and find the result at index 2.
         */
        @Override public void scan(ScanResult scan, boolean finalResult) { add("scan", finalResult, scan); }
        @Override public void scanFeedback(boolean success) { add("scanFeedback", success); }
        /**
         * The index is stored first, so await("export", n) picks export n, with its ScanResult at
         * index 2.
         */
        @Override public void export(ScanResult scan, int index) { add("export", index, scan); }
        @Override public void scanFailure() { add("scanFailure"); }
        @Override public void version(String version) { add("version", version); }
        @Override public void battery(int level) { add("battery", level); }
        @Override public void startUpdate(int numSteps) { add("startUpdate", numSteps); }
        @Override public void updateStatus(int percentage) { add("updateStatus", percentage); }
        @Override public void endUpdate(boolean success, V8mDeviceUpdateStatus status) { add("endUpdate", success, status); }
    }
}
