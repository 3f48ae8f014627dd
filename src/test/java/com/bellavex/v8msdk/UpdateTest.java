/*
 * Checks the micro app upload that the handshake can run before the battery level. The file is
 * sent as its first 16 bytes followed by 80-byte slices. A failed or impossible update ends with
 * endUpdate(false), while the handshake still finishes. One test drives ReaderUpdater directly
 * with the reader's replies.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import com.bellavex.v8msdk.stubs.StandInReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends ReaderTestBase {

    @Test
    public void readerWithoutTheMicroAppGetsItUploaded() throws InterruptedException, IOException {
        StandInReader reader = reader("V8-BT4", "C0:FF:EE:00:00:04");
        reader.microAppPresent = false;
        reader.refusesLock = true;
        reader.advertise();
        sdk.connectToReader(activity, "Readers");
        // A refused lock ends the update with no startUpdate or updateStatus, as the assertSeen
        // below shows; the battery level still follows.
        assertEquals(V8mDeviceUpdateStatus.readerLockingFailed, events.await("endUpdate", false)[2]);
        events.await("battery");
        sdk.disconnectFromReader();
        events.await("disconnected");

        reader.refusesLock = false;
        // The reader asks for one slice again during this upload.
        reader.slicesToResend = 1;
        reader.advertise();
        sdk.connectToReader(activity, "Readers");
        events.await("endUpdate", true);
        events.await("battery");
        // Each connect starts over from connecting, and the update events fall between version and
        // battery.
        events.assertSeen("connecting", "connected", "version(V8M 2.10)", "endUpdate(false)", "battery(100)",
                "disconnected(connectionInterrupted)", "connecting", "connected", "version(V8M 2.10)",
                "startUpdate(3)", "updateStatus(0)", "updateStatus(1)", "updateStatus(2)", "updateStatus(3)",
                "endUpdate(true)", "battery(100)");

        byte[] microApp;
        try (InputStream in = activity.getResources().openRawResource(R.raw.v8m)) {
            microApp = in.readAllBytes();
        }
        // Bytes after the first 16 are counted in 80-byte slices, rounded up. For example, a
        // 200-byte file gives (184 + 79) / 80 = 3 slices and 16 + 240 = 256 bytes.
        int slices = (microApp.length - 16 + 79) / 80;
        // copyOf pads the last slice with zero bytes, so the reader must have received whole
        // 80-byte slices.
        assertArrayEquals(Arrays.copyOf(microApp, 16 + 80 * slices), reader.uploaded());
        // Only the slice the reader asked for was sent again, not the whole file.
        assertEquals(1, reader.resentSlices());
        assertTrue(reader.microAppPresent);
    }

    /** An app whose build left the micro app out: its raw resource reads empty. */
    public static class AppWithoutMicroApp extends Activity {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and kept, so every getResources call returns the same instance, whose
            // openRawResource gives an empty stream for any id.
            if (resources == null) {
                Resources app = super.getResources();
                resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(new byte[0]);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void anUpdateThatCantStartLetsTheHandshakeFinish() throws InterruptedException {
        StandInReader reader = reader("V8-BT4", "C0:FF:EE:00:00:04");
        reader.microAppPresent = false;
        reader.advertise();
        // The SDK is handed this activity and reads the micro app through it, so it finds an empty
        // file and ends with initializationError.
        sdk.connectToReader(Robolectric.buildActivity(AppWithoutMicroApp.class).setup().get(), "Readers");
        assertEquals(V8mDeviceUpdateStatus.initializationError, events.await("endUpdate", false)[2]);
        events.await("battery");
    }

    @Test
    public void aSliceRefusedEndsTheUpdateOnce() {
        List<String> ends = new ArrayList<>();
        // The updater gets the reply bytes directly, with no reader or link involved.
        ReaderUpdater updater = new ReaderUpdater(activity, sdk);
        assertTrue(updater.startUpdate(new WeakReference<>(events)));
        for (int reply : new int[] {0x81, 0x7E, 0x83})         // locked, slice refused, unlocked
            updater.handleMessage(new byte[] {(byte) reply}, (success, status) -> ends.add(success + " " + status));
        // The unlocked reply after the refused slice doesn't end the update a second time.
        assertEquals(List.of("false sliceUploadFailed"), ends);
    }
}
