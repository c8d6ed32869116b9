/*
 * Checks the records a logged-in tablet sends to the stub scale API. These are load records from
 * the record button, timed GPS records, and stored records resent from the settings screen.
 * App.logInAndConnect logs in against the server and connects to a one-trailer Meter. The tests
 * then press buttons and poll with Host.waitUntil until the server's received entries, a toast or
 * the Record table show the outcome. Stopping the server makes sends fail, which is how a stored
 * record is produced.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ScaleApiServer;

/** Jobs 11, 12 and 20, with data collection on: load and GPS records, and the stored ones resent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class RecordJobsTest {

    /**
     * One live trailer in block 0 at 24.0 V, with 1000 and 2000 on its axles.
     */
    private static Meter oneTrailer() {
        return new Meter().trailer(0, "TRL001", 1000, 2000, 2, 240);
    }

    @Test
    public void recordLoadIsSentOrStoredWhenTheServerIsDown() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        // Steer on at 98.5 %: in load mode the record weighs what the screen shows, 0.
        Meter meter = oneTrailer().put3(420, 9850);
        meter.memory[426] = 0x10;
        MainActivity main = App.logInAndConnect(server, meter);
        main.findViewById(R.id.total_menu_button).performClick();
        // Item 2 is load mode; the next frame sets its baseline, so the total reads 0.
        App.pick(2);
        App.meterSocket().getInputStreamFeeder().write(meter.stream());
        assertTrue(Host.waitUntil(() -> "0".equals(((TextView) main.findViewById(R.id.total)).getText().toString())));
        assertTrue(App.shown(main, R.id.record_load_btn));
        main.findViewById(R.id.record_load_btn).performClick();
        // The server keeps what it received per endpoint; exactly one load must arrive, carrying
        // serial 26 and weight 0.
        assertTrue(Host.waitUntil(() -> server.received("loads").length() == 1));
        assertEquals("26", server.received("loads").getJSONObject(0).getString("MeterSerialNumber"));
        assertEquals(0, server.received("loads").getJSONObject(0).getInt("LoadWeight"));
        assertTrue(Host.waitUntil(() -> "Load Record Sent".equals(ShadowToast.getTextOfLatestToast())));

        server.stop();
        // After the stop, 4 s of main-looper time pass before the second press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        main.findViewById(R.id.record_load_btn).performClick();
        // With the server gone, the load is kept as a Record row for the loads endpoint and the
        // failure toast shows.
        assertTrue(Host.waitUntil(() -> "1".equals(App.query("SELECT COUNT(*) FROM Record WHERE ApiEndpoint = 'loads'"))));
        assertEquals("Could not send Load Record", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsRecordGoesOutAfterTheIntervalOnlyWithAFix() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        try {
            MainActivity main = App.logInAndConnect(server, oneTrailer());
            // First 31 s of looper time pass, then half a second of real time lets background work
            // finish before the looper is drained. Without a fix, no GPS record is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, server.received("gps").length());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.5);
            fix.setLongitude(-122.6);
            // Feeds one fix through the shadow location manager; after another 31 s, a GPS record
            // carrying that latitude must go out.
            shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(Host.waitUntil(() -> server.received("gps").length() > 0));
            assertEquals("45.5", server.received("gps").getJSONObject(0).get("Latitude").toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void storedRecordsAreResentInBatchesAndAFailureRefreshesTheToken() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        try {
            MainActivity main = App.logInAndConnect(server, oneTrailer());
            // Twelve stored load records for the logged-in driver, using the activity's driverID.
            for (int i = 0; i < 12; i++) {
                ContentValues record = new ContentValues();
                record.put("DateTime", "2026-12-17T10:00:" + (10 + i));
                record.put("DriverID", main.driverID);
                record.put("ApiEndpoint", "loads");
                record.put("MeterSerialNumber", "26");
                App.db().insert("Record", null, record);
            }
            // The server does not accept this token, so the first send fails.
            App.db().execSQL("UPDATE Driver SET access_token = 'stale'");

            SettingsActivity records = App.openSettings(main, "RECORDS");
            // The records screen shows the count of unsent rows.
            assertTrue(Host.waitUntil(() -> "12".equals(((TextView) records.findViewById(R.id.unsent_load_records)).getText().toString())));
            App.tap(records, "SEND");
            assertTrue(Host.waitUntil(() -> "Could Not Send Records".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals("12", App.query("SELECT COUNT(*) FROM Record"));
            // The failure keeps all twelve rows and gets the driver a fresh token. The second send
            // then goes through and empties the table.
            assertTrue(Host.waitUntil(() -> "1".equals(App.query("SELECT COUNT(*) FROM Driver WHERE access_token != 'stale'"))));

            App.tap(records, "SEND");
            assertTrue(Host.waitUntil(() -> "Records Sent Successfully".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals("0", App.query("SELECT COUNT(*) FROM Record"));
            assertEquals(12, server.received("loads").length());

            // A row with no driver is added only to be removed by DELETE, which the negative
            // button confirms.
            App.db().insert("Record", null, recordRow());
            App.tap(records, "DELETE");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(Host.waitUntil(() -> "0".equals(App.query("SELECT COUNT(*) FROM Record"))));
        } finally {
            server.stop();
        }
    }

    private static ContentValues recordRow() {
        ContentValues record = new ContentValues();
        record.put("DateTime", "2026-12-17T11:00:00");
        record.put("ApiEndpoint", "loads");
        return record;
    }
}
