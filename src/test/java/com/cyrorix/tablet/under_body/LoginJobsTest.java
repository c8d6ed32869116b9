/*
 * Drives the landing screen through driver login with data collection switched on. Each test runs
 * against either a stub scale API server or, to act offline, a URL on a port nothing listens on.
 * Each test seeds a licence, and sometimes a stored driver, through App, starts LandingActivity
 * and logs in. It then polls with Host.waitUntil for the status or error text that background work
 * sets, and checks the SQLite rows and Bluetooth discovery that follow. Tests that start a server
 * stop it in finally so its port is released.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.activities.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import stubs.ScaleApiServer;

/** Jobs 3 and 4: driver login with data collection on, online and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class LoginJobsTest {

    private static String status(LandingActivity landing, int id) {
        return ((TextView) landing.findViewById(id)).getText().toString();
    }

    /**
     * Binding to port 0 lets the system pick a free port, and the socket closes on leaving the
     * block, so nothing listens on the returned port and a licence URL built from it fails to
     * connect.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void driverLogsInTrucksArriveAndTheScanStarts() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        try {
            App.seedLicence(true, server.url(), "26", "27");
            LandingActivity landing = App.start();
            // With data collection on, nothing scans before a driver logs in.
            assertTrue(App.shown(landing, R.id.login));
            assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

            // An empty name is caught at once, so the error text is checked without waiting.
            App.logIn(landing, "", "pass-26");
            assertEquals("Please Enter a Name", status(landing, R.id.error_text));
            assertTrue(App.shown(landing, R.id.error_text));

            App.logIn(landing, "Dana", "pass-26");
            // The status changes only after background work, so the test polls for it instead of
            // reading it once.
            assertTrue(Host.waitUntil(() -> landing.getString(R.string.scanning_for_trucks).equals(status(landing, R.id.login_status))));
            try (Cursor driver = App.db().rawQuery("SELECT Username, Password, access_token FROM Driver", null)) {
                assertTrue(driver.moveToFirst());
                // The name typed with a capital is stored lower-cased, and the password is kept
                // only as its SHA-256 digest.
                assertEquals("dana", driver.getString(0));
                assertEquals(App.sha256("pass-26"), driver.getString(1));
                assertFalse(driver.getString(2).isEmpty());
            }
            try (Cursor trucks = App.db().rawQuery("SELECT _id, Name, Meter FROM Trucks", null)) {
                assertEquals(1, trucks.getCount());
                trucks.moveToFirst();
                // The licence listed two values, but one truck row is stored: _id 7, name Blue
                // Truck, meter 26, joined with spaces to compare in one assertion.
                assertEquals("7 Blue Truck 26", trucks.getInt(0) + " " + trucks.getString(1) + " " + trucks.getString(2));
            }
            // Discovery, off before login, begins once the trucks are stored.
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        } finally {
            server.stop();
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        try {
            App.seedLicence(true, server.url(), "26");
            LandingActivity landing = App.start();
            App.logIn(landing, "dana", "wrong");
            // The refusal comes back from the server asynchronously, and the login form stays on
            // screen.
            assertTrue(Host.waitUntil(() -> status(landing, R.id.error_text).startsWith("ERROR #105")));
            assertTrue(App.shown(landing, R.id.login));
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineStoredDriverWithStoredTrucksScans() throws Exception {
        // Nothing answers at this URL, so login must succeed from the stored driver. The
        // difference from the next test is the "26" passed here, and with it the scanning status
        // is reached without any server.
        App.seedLicence(true, "http://127.0.0.1:" + freePort(), "26");
        App.seedDriver("dana", "pass-26", "old-token");
        LandingActivity landing = App.start();
        App.logIn(landing, "dana", "pass-26");
        assertTrue(Host.waitUntil(() -> landing.getString(R.string.scanning_for_trucks).equals(status(landing, R.id.login_status))));
    }

    @Test
    public void offlineWithoutTrucksOffersRetryWhichScansOnceTheServerIsBack() throws Exception {
        int port = freePort();
        App.seedLicence(true, "http://127.0.0.1:" + port);
        App.seedDriver("dana", "pass-26", "old-token");
        LandingActivity landing = App.start();
        App.logIn(landing, "dana", "pass-26");
        // Without that value no trucks are available offline, so the truck download error shows
        // along with a retry button.
        assertTrue(Host.waitUntil(() -> status(landing, R.id.error_text).equals("ERROR #110: Could not download Trucks")));
        assertTrue(App.shown(landing, R.id.retry_button));

        // The server starts on the very port the licence already points at, so the retry reaches
        // it without changing the licence.
        ScaleApiServer server = App.scaleApi(port);
        try {
            // The driver's token is one this server issued (as after a login elsewhere).
            String accessToken = App.token(server);
            App.db().execSQL("UPDATE Driver SET access_token = ?", new Object[]{accessToken});

            // Retry repeats the download with the new token; success shows the scanning status and
            // hides the login form.
            landing.findViewById(R.id.retry_button).performClick();
            assertTrue(Host.waitUntil(() -> landing.getString(R.string.scanning_for_trucks).equals(status(landing, R.id.login_status))));
            assertFalse(App.shown(landing, R.id.login));
        } finally {
            server.stop();
        }
    }
}
