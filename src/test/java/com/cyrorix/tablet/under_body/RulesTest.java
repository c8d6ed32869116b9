/*
 * Tests MainActivity's static helpers, BluetoothService scanning and SQLiteUtil writes directly,
 * outside the full job flows. Meter images are turned into an address-to-byte map, the form
 * MainActivity's helpers read. The last test runs the stored-record send from a SettingsActivity
 * opened straight on the records layout. Its stub server already holds one of the records.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.util.SparseIntArray;

import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.ScaleApiServer;

/** The rules the jobs rest on: trailer ranking and validity, steer and weights, SQLite writes, record batches. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Copies the whole meter image, one entry per address, into the map form the MainActivity
     * helpers take.
     */
    private static Map<Integer, Byte> memory(Meter meter) {
        Map<Integer, Byte> data = new HashMap<>();
        for (int i = 0; i < meter.memory.length; i++) data.put(i, meter.memory[i]);
        return data;
    }

    @Test
    public void trailersRankByVoltageHighestFirstAndEqualVoltagesTakeTheirRanksInBlockOrder() {
        Meter meter = new Meter().trailer(0, "TRL001", 0, 0, 2, 120).trailer(1, "TRL002", 0, 0, 2, 241)
                .trailer(2, "TRL003", 0, 0, 2, 130);
        // The result maps block to rank: block 1 at 24.1 V ranks 0, block 2 at 13.0 V ranks 1 and
        // block 0 at 12.0 V ranks 2.
        SparseIntArray ranks = MainActivity.getVoltages(memory(meter));
        assertEquals(1, ranks.get(2));
        assertEquals(0, ranks.get(1));
        assertEquals(2, ranks.get(0));
        // Blocks from 3 up are empty with voltage 0. Sharing a voltage, they keep block order, so
        // block 3 ranks 3 and block 6 ranks 6.
        assertEquals(3, ranks.get(3));
        assertEquals(6, ranks.get(6));
    }

    /**
     * Counts registrations of the service's own receiver among those the application holds.
     */
    private static long discoveryReceivers(BluetoothService service) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver == service.mReceiver).count();
    }

    @Test
    public void scansWorkWithoutBluetoothAndRegisterTheirReceiverOnceUntilTheServiceEnds() {
        // With Bluetooth unsupported, a scan must still not fail, and two scans in a row register
        // the receiver only once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        service.scanForMeters();
        service.scanForMeters();
        assertEquals(1, discoveryReceivers(service));
        // Destroying the service unregisters it.
        service.onDestroy();
        assertEquals(0, discoveryReceivers(service));
    }

    @Test
    public void aTrailerIsValidOnlyLiveWithAPrintableAlias() {
        Meter meter = new Meter().trailer(0, "TRL001", 0, 0, 2, 120).trailer(1, "TRL002", 0, 0, 2, 120);
        // Byte 119 is block 1's live flag; once it is cleared, block 1 is invalid while block 0
        // stays valid.
        meter.memory[119] = 0;
        Map<Integer, Byte> data = memory(meter);
        assertTrue(MainActivity.trailerIsValid(0, data));
        assertFalse(MainActivity.trailerIsValid(1, data));
        meter.memory[119] = 1;
        // The block is live again, but byte 66 is block 1's first alias byte (60 + 6). Set to 7,
        // an ASCII control character, it keeps the block invalid.
        meter.memory[66] = 7;
        assertFalse(MainActivity.trailerIsValid(1, memory(meter)));
    }

    @Test
    public void steerIsEnabledByBitFourOfTheConfigByteWhateverItsSize() {
        // Only bit 4, 0x10, matters: 0x90 also has bit 7 set and still counts as on.
        assertTrue(MainActivity.steerEnabled(0x10));
        assertFalse(MainActivity.steerEnabled(0));
        assertTrue(MainActivity.steerEnabled(0x90));
        // (byte) 0xEF is -17; widened to int it is 0xFFFFFFEF, every bit set but bit 4, so steer
        // is off.
        assertFalse(MainActivity.steerEnabled((byte) 0xEF));
    }

    @Test
    public void adjustedWeightConvertsToKilogramsAndKeepsNegatives() {
        // With "KG" the value is converted: 1000 lb at 0.45359237 kg each is 453.59, cut to 453.
        // With "LB" it stays as given, negatives included.
        assertEquals(453, MainActivity.getAdjustedWeight(1000, "KG"));
        assertEquals(1000, MainActivity.getAdjustedWeight(1000, "LB"));
        assertEquals(-20, MainActivity.getAdjustedWeight(-20, "LB"));
    }

    @Test
    public void sqliteWritesKeepKnownColumnsKeyTrucksByIdAndUpdateAndRemoveByParameter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates the tables in the Robolectric activity's database before anything is written.
        SQLiteUtil sqlite = new SQLiteUtil(activity, 0);
        sqlite.createSQLiteTablesIfNotExist();
        // Two trucks are written: the first has Id 7 and an extra Colour field, the second has no
        // Id.
        sqlite.writeDataToSQLite(new JSONArray().put(new JSONObject().put("Id", 7).put("Name", "Blue").put("Meter", "26").put("Colour", "red"))
                .put(new JSONObject().put("Name", "Red").put("Meter", "27")), "Trucks", true);
        // Writes finish in the background, so the test polls for both rows.
        assertTrue(Host.waitUntil(() -> sqlite.getRowsCount("Trucks") == 2));
        assertEquals("Blue 26", App.query("SELECT Name || ' ' || Meter FROM Trucks WHERE _id = 7"));
        // Id becomes _id, and the truck without one gets _id 1. Colour is not a column and is not
        // read back.
        assertEquals("Red", App.query("SELECT Name FROM Trucks WHERE _id = 1"));
        assertFalse(sqlite.getDataFromSQLiteTable("Trucks", false).getJSONObject(0).has("Colour"));

        // The new name holds an apostrophe and must be stored exactly as given.
        sqlite.updateSqliteRow(new JSONObject().put("Name", "O'Neil"), "Trucks", "_id", "7");
        assertEquals("O'Neil", App.query("SELECT Name FROM Trucks WHERE _id = 7"));

        // The second value is full of quotes and must match only as literal text. So just the
        // meter 26 row is removed and the Red truck stays.
        sqlite.removeSqliteRows("Trucks", "Meter", Arrays.asList("26", "x' OR '1'='1"));
        assertEquals(1, sqlite.getRowsCount("Trucks"));
        assertEquals("Red", App.query("SELECT Name FROM Trucks"));
    }

    /**
     * Sends one load record straight to the server's loads endpoint under a bearer token, so the
     * server already holds it before the app sends.
     */
    private static void post(ScaleApiServer server, String accessToken, String dateTime) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(server.url() + "/api/loads").openConnection();
        request.setDoOutput(true);
        request.setRequestProperty("Authorization", "bearer " + accessToken);
        try (OutputStream out = request.getOutputStream()) {
            out.write(new JSONArray().put(new JSONObject().put("DateTime", dateTime)).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, request.getResponseCode());
    }

    @Test
    public void storedRecordsGoOutPerDriverInBatchesOfTenAndABatchTheServerHoldsIsDropped() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        try {
            App.seedLicence(true, server.url(), "26");
            for (int driver = 1; driver <= 2; driver++) {
                ContentValues row = new ContentValues();
                row.put("_id", driver);
                row.put("Username", "dana");
                // Both drivers get a token the server issued.
                row.put("access_token", App.token(server));
                App.db().insert("Driver", null, row);
            }
            // Driver 1: eleven records; the eleventh is one the server already holds. Driver 2: one.
            for (int i = 1; i <= 12; i++) {
                ContentValues record = new ContentValues();
                record.put("DateTime", "2026-12-17T10:00:" + (10 + i));
                record.put("DriverID", i <= 11 ? "1" : "2");
                record.put("ApiEndpoint", "loads");
                App.db().insert("Record", null, record);
            }
            // Posts, with driver 2's token, a record with the same DateTime as driver 1's
            // eleventh.
            post(server, App.query("SELECT access_token FROM Driver WHERE _id = 2"), "2026-12-17T10:00:21");

            Host.prepare();
            Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SettingsActivity.class);
            intent.putExtra("settings_layout", "troubleshoot_load_records");
            // The settings_layout extra opens the settings screen straight on the records layout.
            SettingsActivity records = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            App.tap(records, "SEND");
            // Every row leaves the table, the rows of the dropped batch included.
            assertTrue(Host.waitUntil(() -> "0".equals(App.query("SELECT COUNT(*) FROM Record"))));
            // The first ten of driver 1 and driver 2's record arrived; the batch holding the eleventh was dropped.
            assertEquals(12, server.received("loads").length());
            // The 12 received are the pre-posted record, driver 1's first ten and driver 2's one;
            // the last of them, index 11, is driver 2's record, the twelfth inserted.
            assertEquals("2026-12-17T10:00:22", server.received("loads").getJSONObject(11).getString("DateTime"));
        } finally {
            server.stop();
        }
    }
}
