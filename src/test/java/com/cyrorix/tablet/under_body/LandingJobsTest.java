/*
 * Drives the start of the app as a user would: App.start runs the splash and the landing screen,
 * the database is seeded where a licence is needed, and Bluetooth discovery is faked with
 * broadcasts. Each test then checks which panels the landing screen shows and which MainActivity
 * it starts. The tests use a large landscape screen configuration. Meter names end in the hex
 * serial, so "CYRORIXx1A" is meter 26; Trucks rows decide which meters count as licensed.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import stubs.LicenceServer;

/** Jobs 1, 2, 5 and 21: the start, the licence panel, finding and picking a meter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class LandingJobsTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void freshInstallShowsTheLicencePanelWithTheButtonDisabled() {
        // With no LicenseData row, the licence panel shows instead of the login.
        LandingActivity landing = App.start();
        assertTrue(App.shown(landing, R.id.license_code));
        // The download button starts disabled while the code field is empty.
        assertFalse(landing.findViewById(R.id.license_button).isEnabled());
        assertFalse(App.shown(landing, R.id.login));
    }

    @Test
    public void rushLicenceUsesTheRushSplashAndColours() {
        // The licence is seeded first and then flagged as Rush, because seedLicence always writes
        // "false".
        App.seedLicence(false, "", "26");
        App.db().execSQL("UPDATE LicenseData SET Rush = 'true'");
        // Builds the splash directly instead of through App.start, since the test inspects the
        // splash itself and not the landing screen after it.
        Host.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(App.shown(splash, R.id.rush_splash_images));
        assertFalse(App.shown(splash, R.id.cyrorix_splash_images));
        TypedValue primary = new TypedValue();
        splash.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        // The theme's colorPrimary must resolve to the Rush colour, not just the splash images.
        assertEquals(splash.getResources().getColor(R.color.rushPrimary), primary.data);
    }

    @Test
    public void licenceDownloadIsRefusedAndThePanelReturns() throws Exception {
        LicenceServer server = new LicenceServer(LicenceServer.PORT);
        try {
            LandingActivity landing = App.start();
            EditText code = landing.findViewById(R.id.license_code);
            code.setText("ABC-123");
            // Any text in the code field enables the button.
            assertTrue(landing.findViewById(R.id.license_button).isEnabled());
            landing.findViewById(R.id.license_button).performClick();
            // The refusal arrives asynchronously, so this waits for the error text, then checks
            // that the licence panel is still showing.
            assertTrue(Host.waitUntil(() -> text(landing, R.id.error_text).startsWith("ERROR #101")));
            assertTrue(App.shown(landing, R.id.license));
            assertTrue(App.shown(landing, R.id.error_text));
            // Clearing the code disables the button again.
            code.setText("");
            assertFalse(landing.findViewById(R.id.license_button).isEnabled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void discoveredLicensedMetersAreListedAndATapConnects() throws Exception {
        // Only meters 26 and 27 are licensed, so of the three found below, 1C (meter 28) must be
        // left out of the list.
        App.seedLicence(false, "", "26", "27");
        LandingActivity landing = App.start();
        assertEquals(landing.getString(R.string.scanning_for_trucks), text(landing, R.id.login_status));
        App.discover("CYRORIXx1A", "00:11:22:33:44:55", (short) -45);
        App.discover("CYRORIXx1B", "00:11:22:33:44:66", (short) -85);
        App.discover("CYRORIXx1C", "00:11:22:33:44:77", (short) -45);
        ListView list = landing.findViewById(R.id.meters_list);
        // Two rows show that the unlicensed meter is left off the list.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertTrue(App.shown(landing, R.id.meters_list));
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("CYRORIXx1B", ((TextView) row.findViewById(R.id.meterBTName)).getText().toString());
        // Tapping row 1 must connect to 1B, whose serial 0x1B is 27.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        MainActivity main = App.follow(landing, MainActivity.class);
        assertEquals("27", main.meterSerialNumber);
    }

    @Test
    public void singleLicensedMeterConnectsWithoutTheList() throws Exception {
        // With a single licensed meter, finding it connects at once, with no list to pick from.
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        // A permission dialog over the screen pauses and resumes it without stopping it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(landing);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(landing);
        App.discover("CYRORIXx1A", "00:11:22:33:44:55", (short) -45);
        MainActivity main = App.follow(landing, MainActivity.class);
        assertEquals("26", main.meterSerialNumber);
        assertTrue(Host.waitUntil(() -> text(main, R.id.navHeader).contains("26")));
        // The screen's receiver is registered once, so each broadcast is handled once.
        java.util.Map<?, ? extends java.util.List<?>> receivers = ReflectionHelpers.getField(
                android.support.v4.content.LocalBroadcastManager.getInstance(landing), "mReceivers");
        // Exactly one registration for the screen's receiver, so each Bluetooth broadcast is
        // handled once.
        assertEquals(1, receivers.get(ReflectionHelpers.getField(landing, "mMessageReceiver")).size());
    }

    /** The meter's next RFCOMM socket: a new one, as a device hands out for each connect, or one that refuses to connect. */
    private static void nextSocket(boolean refuses) throws java.io.IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // A closed socket makes the next connect fail.
        if (refuses) socket.close();
        // Robolectric's Bluetooth device hands out this static socket, so it must be replaced
        // before the meter is discovered again.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
    }

    @Test
    public void connectingAgainFillsTheNewMainScreenAndAFailedConnectSaysSo() throws Exception {
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        MainActivity first = App.connectOverBluetooth(landing, new Meter().trailer(0, "TRL001", 1000, 2000, 2, 240));
        // Finishing the first main screen and resuming the landing screen is the same as returning
        // to it from the main screen.
        first.finish();
        landing.onResume();
        landing.rescan(landing.findViewById(R.id.rescan_button));
        nextSocket(true);
        App.discover("CYRORIXx1A", "00:11:22:33:44:55", (short) -45);
        assertTrue(Host.waitUntil(() -> "Could Not Connect".equals(text(landing, R.id.error_text))));
        // After a failed connect, no main screen is started.
        assertNull(shadowOf(landing).getNextStartedActivity());

        landing.rescan(landing.findViewById(R.id.rescan_button));
        nextSocket(false);
        App.discover("CYRORIXx1A", "00:11:22:33:44:55", (short) -45);
        MainActivity second = App.follow(landing, MainActivity.class);
        // The new main screen must receive the meter's data too, shown by the serial in its
        // header.
        assertTrue(Host.waitUntil(() -> text(second, R.id.navHeader).contains("26")));
    }

    @Test
    public void noMeterFoundShowsAMessageAndRescan() {
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        // Discovery starts and finishes with no ACTION_FOUND in between, which is the case where
        // no meter is found.
        landing.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        landing.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(Host.waitUntil(() -> App.shown(landing, R.id.rescan_button)));
        assertEquals("No Trucks Found", text(landing, R.id.error_text));
        assertFalse(App.shown(landing, R.id.loading));
        landing.findViewById(R.id.rescan_button).performClick();
        // Rescan shows the loading view again.
        assertTrue(App.shown(landing, R.id.loading));
    }

    @Test
    public void newLicenceFromTheMainScreenShowsThePanelWithGoBack() throws Exception {
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        MainActivity main = App.connectOverBluetooth(landing, new Meter().trailer(0, "TRL001", 1000, 2000, 2, 240));
        // Choosing a new licence from the drawer reopens the landing screen.
        main.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_download_new_license));
        LandingActivity fromMain = App.follow(main, LandingActivity.class);
        assertTrue(App.shown(fromMain, R.id.license_code));
        // Opened from the main screen, the licence panel also offers Go Back, which finishes the
        // screen and returns to the main screen.
        assertTrue(App.shown(fromMain, R.id.go_back_button));
        fromMain.findViewById(R.id.go_back_button).performClick();
        assertTrue(fromMain.isFinishing());
    }
}
