package com.bellavex.v8msdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellavex.v8msdk.stubs.StandInReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class UpdateTest extends ReaderTestBase {

    @Test
    public void readerWithoutTheMicroAppGetsItUploaded() throws InterruptedException, IOException {
        StandInReader reader = reader("V8-BT4", "C0:FF:EE:00:00:04");
        reader.microAppPresent = false;
        reader.refusesLock = true;
        reader.advertise();
        sdk.connectToReader(activity, "Readers");
        assertEquals(V8mDeviceUpdateStatus.readerLockingFailed, events.await("endUpdate", false)[2]);
        events.await("battery");
        sdk.disconnectFromReader();
        events.await("disconnected");

        reader.refusesLock = false;
        reader.slicesToResend = 1;
        reader.advertise();
        sdk.connectToReader(activity, "Readers");
        events.await("endUpdate", true);
        events.await("battery");
        events.assertSeen("connecting", "connected", "version(V8M 2.10)", "endUpdate(false)", "battery(100)",
                "disconnected(connectionInterrupted)", "connecting", "connected", "version(V8M 2.10)",
                "startUpdate(3)", "updateStatus(0)", "updateStatus(1)", "updateStatus(2)", "updateStatus(3)",
                "endUpdate(true)", "battery(100)");

        byte[] microApp;
        try (InputStream in = activity.getResources().openRawResource(R.raw.v8m)) {
            microApp = in.readAllBytes();
        }
        int slices = (microApp.length - 16 + 79) / 80;
        assertArrayEquals(Arrays.copyOf(microApp, 16 + 80 * slices), reader.uploaded());
        assertEquals(1, reader.resentSlices());
        assertTrue(reader.microAppPresent);
    }
}
