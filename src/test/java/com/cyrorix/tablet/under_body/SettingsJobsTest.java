/*
 * Drives the settings side of the app under Robolectric on a large landscape tablet configuration.
 * Each test connects a meter over Bluetooth that streams seven trailers, opens a screen through
 * the navigation drawer or the settings menu, and edits its fields. It then checks three things:
 * the texts and dialogs shown, the rows in the app's database read back with App.query, and the
 * framed bytes the meter receives. Database rows and screen values are polled with Host.waitUntil
 * rather than asserted at once. Screens are reached by following the intent the previous activity
 * started. Results go back with App.returnResult before the parent is resumed by hand.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.MenuActivity;
import com.cyrorix.tablet.under_body.activities.SecurityActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stubs.ScaleApiServer;

/** Jobs 13 to 19: security, the settings menu and each settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class SettingsJobsTest {

    /** Seven live trailers, block i at (30 - i) volts, so block i shows as trailer i + 1. */
    private static Meter sevenTrailers() {
        // Block i gets alias TRL00(i + 1), values 1000 + i and 2000 + i, and a last argument
        // falling by 10 per block. Block 0 is TRL001 with 1000, 2000 and 300, and block 6 is
        // TRL007 with 1006, 2006 and 240.
        Meter meter = new Meter();
        for (int i = 0; i < 7; i++) meter.trailer(i, "TRL00" + (i + 1), 1000 + i, 2000 + i, 2, 300 - 10 * i);
        return meter;
    }

    private static MainActivity connect() throws Exception {
        // Meter serial 26 is 0x1A, which is why the truck-names row shows Hex: 00001A and the USB
        // tests treat the answer 1A as licensed.
        App.seedLicence(false, "", "26");
        return App.connectOverBluetooth(App.start(), sevenTrailers());
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static View box(SettingsActivity settings, int n) {
        // Resolves the id by its resource name at run time, so n from 1 to 7 reaches trailer_1 to
        // trailer_7; an unknown name makes getIdentifier return 0.
        return settings.findViewById(settings.getResources().getIdentifier("trailer_" + n, "id", settings.getPackageName()));
    }

    @Test
    public void passcodeGuardsTheSettingsMenu() throws Exception {
        MainActivity main = connect();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_security));
        SecurityActivity set = App.follow(main, SecurityActivity.class);
        // A two-digit passcode is expected to be refused with a dialog before a three-digit one
        // with the toggle checked is saved.
        type(set.getWindow().getDecorView(), R.id.security_passcode, "01");
        App.tap(set, "SAVE");
        assertTrue(Host.dialogTexts().contains("Please Enter a 3 Digit Passcode"));
        type(set.getWindow().getDecorView(), R.id.security_passcode, "012");
        ((CheckBox) set.findViewById(R.id.security_toggle)).setChecked(true);
        App.tap(set, "SAVE");
        App.returnResult(set, main);
        // SecurityOn is stored as the text "true", so the query compares strings, and it is polled
        // until the save lands.
        assertTrue(Host.waitUntil(() -> "true".equals(App.query("SELECT SecurityOn FROM TruckState"))));
        // Resumed by hand, as coming back to it would be; from here the settings menu is expected
        // to pass through the passcode screen first.
        main.onResume();

        main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_settings));
        SecurityActivity enter = App.follow(main, SecurityActivity.class);
        type(enter.getWindow().getDecorView(), R.id.security_passcode, "999");
        App.tap(enter, "ENTER");
        // A wrong code keeps the user on the passcode screen with a dialog, and only the saved 012
        // leads on to MenuActivity.
        assertTrue(Host.dialogTexts().contains("Incorrect Passcode"));
        type(enter.getWindow().getDecorView(), R.id.security_passcode, "012");
        App.tap(enter, "ENTER");
        App.follow(enter, MenuActivity.class);
    }

    @Test
    public void settingsMenuOffersEachScreenItHas() throws Exception {
        MainActivity main = connect();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_settings));
        String buttons = Host.texts(App.follow(main, MenuActivity.class));
        // Host.texts ends each button text with a newline, in screen order. Before logging in
        // there is no GPS or RECORDS entry, unlike the logged-in menu checked in the GPS test.
        assertEquals("CALIBRATION\nTRUCK NAMES\nTRAILERS\nMISC\n", buttons);
    }

    @Test
    public void calibrationShowsLiveValuesSendsChangesAndReachesTheSeventhTrailer() throws Exception {
        MainActivity main = connect();
        SettingsActivity settings = App.openSettings(main, "CALIBRATION");
        Meter meter = sevenTrailers();
        // A second stream with the byte at index 47 set to 200 is fed in, and that 200 is expected
        // back in the first box's l1_edit field.
        meter.memory[47] = (byte) 200;
        App.meterSocket().getInputStreamFeeder().write(meter.stream());
        View first = box(settings, 1);
        // ch1_text reaching 1000, block 0's first value, shows the first box has been filled from
        // the stream.
        assertTrue(Host.waitUntil(() -> "1000".equals(((TextView) first.findViewById(R.id.ch1_text)).getText().toString())));
        assertEquals("TRL001", ((TextView) first.findViewById(R.id.trailer_can_coder_title)).getText().toString());
        assertEquals("200", ((EditText) first.findViewById(R.id.l1_edit)).getText().toString());

        // Set Span: the desired gross 2000 for 1000 on the channel doubles the span (message 39).
        type(first, R.id.ch1_span_edit, "1234");
        App.tap(settings, "SET SPAN");
        AlertDialog spanDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Host.find(spanDialog.getWindow().getDecorView(), EditText.class)).setText("2000");
        spanDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The frame opens with 0x10 and is followed by CAN object 9, the value length 3, the
        // two-byte address 0x000e, and the value 0x0009A4 = 2468 = 1234 × 2000 / 1000. Next comes
        // a one-byte sum, 9 + 3 + 14 + 9 + 164 = 199 = 0xC7, and the frame closes with 0x10 0x03.
        assertTrue(App.meterReceives((byte) 0x10, (byte) 9, (byte) 3, (byte) 0, (byte) 0x0e, (byte) 0, (byte) 9, (byte) 0xA4,
                (byte) (9 + 3 + 0x0e + 9 + (byte) 0xA4), (byte) 0x10, (byte) 0x03));

        // Steer: 95.5 % goes out in hundredths, 9550 = 0x00254E, at 99 of object 0x17 (message 41).
        App.tap(settings, "SET STEER");
        assertTrue(App.shown(settings, R.id.steer_percentage));
        type(settings.getWindow().getDecorView(), R.id.steer_percentage, "95.5");
        type(settings.getWindow().getDecorView(), R.id.steer_tare, "10");
        App.tap(settings, "APPLY STEER");
        // The sum is 0x17 + 3 + 99 + 0x25 + 0x4E = 23 + 3 + 99 + 37 + 78 = 240 = 0xF0. Only this
        // percentage frame is looked for, not one for the tare typed above.
        assertTrue(App.meterReceives((byte) 0x10, (byte) 0x17, (byte) 3, (byte) 0, (byte) 99, (byte) 0, (byte) 0x25, (byte) 0x4E,
                (byte) (0x17 + 3 + 99 + 0x25 + 0x4E), (byte) 0x10, (byte) 0x03));
        // The steer button showing again means the steer panel has closed after APPLY STEER.
        assertTrue(Host.waitUntil(() -> App.shown(settings, R.id.steer_button)));
        App.tap(settings, "GO BACK");

        type(first, R.id.ch1_max_edit, "5000.5");
        // Waits for the span field to be back on screen before APPLY, which the steer panel hid.
        assertTrue(Host.waitUntil(() -> App.shown(settings, R.id.ch1_span_edit)));
        App.tap(settings, "APPLY");
        // Message 9 for trailer 1 (CAN object 9): channel 1 span 1234 = 0x0004D2 at 0x0e.
        assertTrue(App.meterReceives((byte) 0x10, (byte) 9, (byte) 3, (byte) 0, (byte) 0x0e, (byte) 0, (byte) 4, (byte) 0xD2,
                (byte) (9 + 3 + 0x0e + 4 + (byte) 0xD2), (byte) 0x10, (byte) 0x03));
        // The query filters on axle1Max = '5000' as well as selecting it, so it returns null until
        // the typed 5000.5 is stored with its fraction dropped.
        assertTrue(Host.waitUntil(() -> "5000".equals(App.query("SELECT axle1Max FROM Trailers WHERE TrailerAlias = 'TRL001' AND axle1Max = '5000'"))));

        for (int n = 2; n <= 7; n++) {
            // NEXT is tapped six times, walking the boxes from trailer 2 to trailer 7.
            assertTrue("Next on trailer " + (n - 1), Host.waitUntil(() -> App.shown(settings, R.id.next_btn)));
            App.tap(settings, "NEXT");
            // The lambda needs an effectively final value, and n changes each pass, so it is
            // copied.
            int shown = n;
            assertTrue(Host.waitUntil(() -> box(settings, shown).isShown()));
        }
        // With seven live trailers and the seventh box showing, NEXT is expected to disappear.
        assertTrue(Host.waitUntil(() -> !App.shown(settings, R.id.next_btn)));
    }

    @Test
    public void setSpanAsksForAWholeTareAndALoadedAxle() throws Exception {
        MainActivity main = connect();
        SettingsActivity settings = App.openSettings(main, "CALIBRATION");
        // The stream is altered with put3(0, 0), after which the first channel is expected to read
        // 0 rather than 1000.
        App.meterSocket().getInputStreamFeeder().write(sevenTrailers().put3(0, 0).stream());
        View first = box(settings, 1);
        // Waits on both the value and the title, so the box holds the altered stream before the
        // span is tried.
        assertTrue(Host.waitUntil(() -> "0".equals(((TextView) first.findViewById(R.id.ch1_text)).getText().toString())
                && "TRL001".equals(((TextView) first.findViewById(R.id.trailer_can_coder_title)).getText().toString())));
        // An empty tare is expected to be refused before any span dialog opens. The dialog is then
        // dismissed so the next one is the latest.
        type(first, R.id.a1_tare_edit, "");
        App.tap(settings, "SET SPAN");
        assertTrue(Host.dialogTexts().contains("Please Enter a Whole Number Tare"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        type(first, R.id.a1_tare_edit, "0");
        App.tap(settings, "SET SPAN");
        AlertDialog spanDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Host.find(spanDialog.getWindow().getDecorView(), EditText.class)).setText("2000");
        // Now the tare is accepted, but with the channel at 0, the desired 2000 is expected to be
        // refused with a request to load the axle.
        spanDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> Host.dialogTexts().contains("Load The Axle Before Setting Span")));
    }

    @Test
    public void truckNamesAreListedAndSaved() throws Exception {
        MainActivity main = connect();
        SettingsActivity settings = App.openSettings(main, "TRUCK NAMES");
        ListView list = settings.findViewById(R.id.vehicle_bt_names_list);
        // One row, for the single connected meter.
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hex: 00001A", ((TextView) row.findViewById(R.id.list_hex_id_text)).getText().toString());
        type(row, R.id.list_app_name_edit, "Big Blue");
        App.tap(settings, "SAVE");
        // The name is saved against the meter's serial, 26, not its hex form.
        assertTrue(Host.waitUntil(() -> "Big Blue".equals(App.query("SELECT Name FROM Trucks WHERE Meter = '26'"))));
    }

    /** The trailers screen, once its first box shows TRL001, the trailer the meter sends in block 0. */
    private static SettingsActivity trailersScreen() throws Exception {
        SettingsActivity settings = App.openSettings(connect(), "TRAILERS");
        App.meterSocket().getInputStreamFeeder().write(sevenTrailers().stream());
        View first = box(settings, 1);
        // Returns only once the first box's alias field holds TRL001, so callers can edit it
        // straight away.
        assertTrue(Host.waitUntil(() -> "TRL001".equals(((EditText) first.findViewById(R.id.trailer_alias_edit)).getText().toString())));
        return settings;
    }

    @Test
    public void trailerNamesAreSavedAndChangedAliasesSentPadded() throws Exception {
        SettingsActivity settings = trailersScreen();
        View first = box(settings, 1);
        type(first, R.id.trailer_name_edit, "Flatbed");
        type(first, R.id.trailer_alias_edit, "NEW1");
        App.tap(settings, "APPLY");
        // The alias is stored padded with spaces to six characters, so NEW1 is looked up as 'NEW1
        // '.
        assertTrue(Host.waitUntil(() -> "Flatbed".equals(App.query("SELECT Name FROM Trailers WHERE TrailerAlias = 'NEW1  '"))));
        // Message 42: the alias at 0x00 of CAN object 9, padded to six characters.
        byte sum = (byte) (9 + 6 + 'N' + 'E' + 'W' + '1' + ' ' + ' ');
        // The sum is 9 + 6 + 78 + 69 + 87 + 49 + 32 + 32 = 362, whose low byte is 106 = 0x6A.
        assertTrue(App.meterReceives((byte) 0x10, (byte) 9, (byte) 6, (byte) 0, (byte) 0, (byte) 'N', (byte) 'E', (byte) 'W', (byte) '1', (byte) ' ', (byte) ' ', sum, (byte) 0x10, (byte) 0x03));
    }

    @Test
    public void trailerNamesFollowANewTrailerAfterTheScreenReturns() throws Exception {
        SettingsActivity settings = trailersScreen();
        View first = box(settings, 1);
        android.app.Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Walks the full pause, stop, restart, start and resume cycle, as leaving the screen and
        // coming back would.
        host.callActivityOnPause(settings);
        host.callActivityOnStop(settings);
        host.callActivityOnRestart(settings);
        host.callActivityOnStart(settings);
        host.callActivityOnResume(settings);

        // Another trailer is hooked up in place of TRL001.
        App.meterSocket().getInputStreamFeeder().write(sevenTrailers().text(6, "TRL009").stream());
        // The first box is expected to follow the stream to TRL009 even after the screen has been
        // restarted.
        assertTrue(Host.waitUntil(() -> "TRL009".equals(((EditText) first.findViewById(R.id.trailer_alias_edit)).getText().toString())));
        // Waits for a Trailers row for TRL009 to exist before the name is typed and applied.
        assertTrue(Host.waitUntil(() -> App.query("SELECT _id FROM Trailers WHERE TrailerAlias = 'TRL009'") != null));
        type(first, R.id.trailer_name_edit, "Tanker");
        App.tap(settings, "APPLY");
        assertTrue(Host.waitUntil(() -> "Tanker".equals(App.query("SELECT Name FROM Trailers WHERE TrailerAlias = 'TRL009'"))));
        // TRL001's row keeps its alias as its name, so Tanker went only to the new trailer.
        assertEquals("TRL001", App.query("SELECT Name FROM Trailers WHERE TrailerAlias = 'TRL001'"));
    }

    @Test
    public void miscUnitsAndOverweightReachTheMainScreen() throws Exception {
        MainActivity main = connect();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_settings));
        MenuActivity menu = App.follow(main, MenuActivity.class);
        App.tap(menu, "MISC");
        SettingsActivity misc = App.follow(menu, SettingsActivity.class);
        ((Spinner) misc.findViewById(R.id.units_spinner)).setSelection(1);
        ((CheckBox) misc.findViewById(R.id.show_overweight_checkbox)).setChecked(true);
        App.tap(misc, "DONE");
        App.returnResult(misc, menu);
        assertTrue(Host.waitUntil(() -> "1".equals(App.query("SELECT units FROM TruckState")) && "true".equals(App.query("SELECT showOverweight FROM TruckState"))));

        // Resumed by hand so the main screen shows the new units and overweight setting.
        main.onResume();
        assertEquals("NET (LB)", ((TextView) main.findViewById(R.id.total_header)).getText().toString());
        // A fresh Meter with only block 0 filled, so the main screen's first box shows TRL001
        // alone.
        App.meterSocket().getInputStreamFeeder().write(new Meter().trailer(0, "TRL001", 1000, 2000, 2, 240).stream());
        View box = main.findViewById(R.id.trailer_1_box);
        assertTrue(Host.waitUntil(() -> "6613".equals(((TextView) box.findViewById(R.id.total)).getText().toString())));
        // The overweight mark is expected visible once showOverweight is true.
        assertTrue(box.findViewById(R.id.trailer_box_max).isShown());
    }

    @Test
    public void gpsSettingsAreStoredAndTheFlagsKept() throws Exception {
        ScaleApiServer server = App.scaleApi(0);
        try {
            MainActivity main = App.logInAndConnect(server, sevenTrailers());
            // drawMapRoutes is set straight in the database before resuming, so the GPS screen
            // should show it checked and keep it when saving.
            App.db().execSQL("UPDATE TruckState SET drawMapRoutes = 'true'");
            main.onResume();
            main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_settings));
            MenuActivity menu = App.follow(main, MenuActivity.class);
            // Only after logging in does the menu end with GPS and RECORDS.
            assertTrue(Host.texts(menu).endsWith("GPS\nRECORDS\n"));
            App.tap(menu, "GPS");
            SettingsActivity gps = App.follow(menu, SettingsActivity.class);
            assertEquals("30", ((EditText) gps.findViewById(R.id.gps_interval_edit)).getText().toString());
            assertTrue(((CheckBox) gps.findViewById(R.id.draw_map_routes_checkbox)).isChecked());
            type(gps.getWindow().getDecorView(), R.id.gps_interval_edit, "45");
            type(gps.getWindow().getDecorView(), R.id.geo_route_radius_edit, "250");
            ((CheckBox) gps.findViewById(R.id.sygic_disabled_checkbox)).setChecked(true);
            App.tap(gps, "DONE");
            App.returnResult(gps, menu);
            assertTrue(Host.waitUntil(() -> "45".equals(App.query("SELECT GPSInterval FROM TruckState"))));
            // All three columns come back in one row joined by spaces, and drawMapRoutes stays
            // true although its box was never touched.
            assertEquals("250 true true", App.query("SELECT GeoRouteRadius || ' ' || sygicDisabled || ' ' || drawMapRoutes FROM TruckState"));
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            server.stop();
        }
    }
}
