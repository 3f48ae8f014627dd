/*
 * Drives ReaderExampleActivity end to end under Robolectric against a StandInReader, printing its
 * callbacks rather than asserting anything. The tag comes from the tag property as
 * TYPE:country:id, the contact from the name and phone properties, each with a default.
 */
package com.bellavex.v8msdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.bellavex.v8msdk.Transponder;
import com.bellavex.v8msdk.stubs.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs ReaderExampleActivity under Robolectric beside the stand-in reader, with the tag in the
 * reader's field and the contact given on the command line:
 * mvn -q test -Dtest=ReaderExample -Dtag=FDXB:250:12345678 -Dname="Anne Martin" -Dphone=+33612345678
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.DeviceShadow.class)
public class ReaderExample {

    @Test
    public void run() throws InterruptedException {
        String[] tag = System.getProperty("tag", "FDXB:250:12345678").split(":");
        StandInReader reader = new StandInReader("V8-BT4", "C0:FF:EE:00:00:04");
        // The first part must name a Transponder.Types constant or valueOf throws, and a tag with
        // fewer than three parts fails on the index.
        reader.placeTag(Transponder.Types.valueOf(tag[0]).ordinal(), Integer.parseInt(tag[1]), Long.parseLong(tag[2]), new byte[24]);
        reader.advertise();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Intent intent = new Intent().putExtra("name", System.getProperty("name", "Anne Martin"))
                .putExtra("phone", System.getProperty("phone", "+33612345678"));
        // setup() runs onCreate, so the connection starts here.
        ActivityController<ReaderExampleActivity> app = Robolectric.buildActivity(ReaderExampleActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 30000;
        // Idling the main looper runs what the SDK posts to it. The loop ends when the activity
        // finishes, after disconnected or connectionError, or after 30 s, and the reader is
        // stopped either way.
        while (!app.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        reader.stop();
    }
}
