/*
 * Exercises MainActivity's live weighing over a simulated Bluetooth link. connect seeds a licence
 * with data collection off, starts the landing screen and hands a Meter image to
 * App.connectOverBluetooth. Later frames are pushed by writing Meter.stream() into the meter
 * socket's input feeder, and the test then polls with Host.waitUntil until the screen or the
 * TruckState and Trailers tables reflect them. Trailer boxes are found by numbered resource name,
 * dialogs and popup menus are driven through Robolectric shadows, and App.pick chooses a menu item
 * by position. Outgoing zero packets are compared byte for byte with App.meterReceives.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 7 to 10 and 22: live weights, weighing modes, zeroing, axles and a lost signal, over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class MainJobsTest {

    /** Trailer TRL001 in block 0 at 12.0 V, TRL002 in block 1 at 24.0 V: TRL002 ranks first. */
    private static Meter twoTrailers() {
        // The extra 100 and 200 at addresses 50 and 53 fall inside block 0. The total reads 4200
        // by default but 4500 in gross mode, 300 more.
        return new Meter().trailer(0, "TRL001", 1000, 2000, 2, 120).trailer(1, "TRL002", 500, 700, 2, 240)
                .put3(50, 100).put3(53, 200);
    }

    private static MainActivity connect(Meter meter) throws Exception {
        // With data collection off and an empty server URL, no login is needed before the
        // Bluetooth connection; the licence names meter 26, which the reconnect prompt later
        // shows.
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        return App.connectOverBluetooth(landing, meter);
    }

    private static String text(View box, int id) {
        return ((TextView) box.findViewById(id)).getText().toString();
    }

    private static View box(MainActivity main, int n) {
        // Boxes are numbered from 1 and resolved by resource name, so a test can address box n
        // without a list of ids.
        return main.findViewById(main.getResources().getIdentifier("trailer_" + n + "_box", "id", main.getPackageName()));
    }

    /**
     * Presses a button on whichever AlertDialog opened last.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void liveTrailersShowInVoltageOrderWithTheTotal() throws Exception {
        MainActivity main = connect(twoTrailers());
        View first = box(main, 1), second = box(main, 2);
        assertTrue(first.isShown() && second.isShown());
        assertFalse(box(main, 3).isShown());
        // Box 1 holds the higher-voltage trailer, TRL002, with 500 + 700 = 1200. Box 2 holds
        // TRL001 with 1000 + 2000 = 3000, and the screen total adds both to 4200.
        assertEquals("TRL002", text(first, R.id.trailer_header));
        assertEquals("1200", text(first, R.id.total));
        assertEquals("TRL001", text(second, R.id.trailer_header));
        assertEquals("3000", text(second, R.id.total));
        assertEquals("4200", text(main.getWindow().getDecorView(), R.id.total));
        // Both aliases are also written to the Trailers table.
        assertEquals("2", App.query("SELECT COUNT(DISTINCT TrailerAlias) FROM Trailers"));
    }

    @Test
    public void boxesFollowTheirTrailersAndHideOneThatGoesOffline() throws Exception {
        MainActivity main = connect(twoTrailers());
        // TRL001 now has the higher voltage, so the two trailers change boxes.
        Meter swapped = new Meter().trailer(0, "TRL001", 1000, 2000, 2, 300).trailer(1, "TRL002", 500, 700, 2, 240);
        // Writing a new stream into the feeder makes the open connection parse it; the wait covers
        // the asynchronous redraw.
        App.meterSocket().getInputStreamFeeder().write(swapped.stream());
        assertTrue(Host.waitUntil(() -> text(box(main, 1), R.id.trailer_header).equals("TRL001")));
        assertEquals("TRL002", text(box(main, 2), R.id.trailer_header));

        // Byte 119 is block 1's live flag (60 + 59), so clearing it takes TRL002 offline.
        swapped.memory[119] = 0;
        App.meterSocket().getInputStreamFeeder().write(swapped.stream());
        assertTrue(Host.waitUntil(() -> !box(main, 2).isShown()));
        assertTrue(box(main, 1).isShown());
        // Once TRL002 is hidden, the total falls to TRL001's 3000 alone.
        assertEquals("3000", text(main.getWindow().getDecorView(), R.id.total));
    }

    @Test
    public void grossInPoundsScalesTheSteerTareWithTheAxles() throws Exception {
        // Steer on (bit 4 of 426) at 100 % (10000 at 420) with a steer tare of 100 (at 423).
        Meter meter = new Meter().trailer(0, "TRL001", 1000, 2000, 2, 240).put3(420, 10000).put3(423, 100);
        meter.memory[426] = 0x10;
        MainActivity main = connect(meter);
        // Units and mode are changed directly in TruckState, and onResume is then called so the
        // activity picks them up before the next frame.
        App.db().execSQL("UPDATE TruckState SET units = '1', mode = '0'");
        main.onResume();
        App.meterSocket().getInputStreamFeeder().write(meter.stream());
        // 1000, 2000 and the tare 100 in pounds: 2204 + 4409 + 220.
        assertTrue(Host.waitUntil(() -> text(main.getWindow().getDecorView(), R.id.total).equals("6833")));
    }

    @Test
    public void loadModeStartsAtZeroWithSteerAndKeepsItsBaselineOnRestart() throws Exception {
        // Block 0 is offline; block 1 is the top trailer, with steer on at 98.5 %.
        Meter meter = new Meter().trailer(0, "TRL001", 300, 400, 2, 120).trailer(1, "TRL002", 500, 700, 2, 240).put3(420, 9850);
        // Byte 59 is block 0's live flag; clearing it leaves TRL002 as the only, and so the top,
        // trailer.
        meter.memory[59] = 0;
        meter.memory[426] = 0x10;
        MainActivity main = connect(meter);
        main.findViewById(R.id.total_menu_button).performClick();
        // Item 2 of the total menu is load mode, as the header check in the modes test shows.
        App.pick(2);
        App.meterSocket().getInputStreamFeeder().write(meter.stream());
        // The third value, 492, matches TRL002's 500 at 98.5 % with the half dropped; the fourth
        // is its 700.
        assertTrue(Host.waitUntil(() -> "0,0,492,700,0,0,0,0,0,0,0,0,0,0,".equals(App.query("SELECT axleWeights FROM TruckState"))));
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.total));

        // The activity is rebuilt from the same intent. The load baseline must survive this, so
        // the total is still 0 and the wheel view stays hidden.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        App.meterSocket().getInputStreamFeeder().write(meter.stream());
        assertTrue(Host.waitUntil(() -> !App.shown(again, R.id.main_wheel)));
        assertEquals("0", text(again.getWindow().getDecorView(), R.id.total));
    }

    @Test
    public void locationListeningStartsWhenGrantedAndStopsWithTheScreen() throws Exception {
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        // Location permissions are denied before connecting, so the listener count taken next is
        // the baseline without this screen's listener.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = App.connectOverBluetooth(landing, twoTrailers());
        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        int listeners = gps.getLocationUpdateListeners().size();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the permission answer with request code 2; granting must add exactly one
        // listener.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(listeners + 1, gps.getLocationUpdateListeners().size());
        android.app.Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Running the pause, stop and destroy callbacks must remove that listener again.
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        host.callActivityOnDestroy(main);
        assertEquals(listeners, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void weighingModesAreStoredAndShown() throws Exception {
        MainActivity main = connect(twoTrailers());
        main.findViewById(R.id.total_menu_button).performClick();
        App.pick(1);
        // Item 1 is gross mode. The header changes at once, while the stored mode '0' is written
        // in the background.
        assertEquals("GROSS (KG)", ((TextView) main.findViewById(R.id.total_header)).getText().toString());
        assertTrue(Host.waitUntil(() -> "0".equals(App.query("SELECT mode FROM TruckState"))));
        App.meterSocket().getInputStreamFeeder().write(twoTrailers().stream());
        // The 4500 is the 4200 of axle weights plus the 300 at addresses 50 and 53.
        Host.waitUntil(() -> text(main.getWindow().getDecorView(), R.id.total).equals("4500"));
        assertEquals("4500", text(main.getWindow().getDecorView(), R.id.total));

        main.findViewById(R.id.total_menu_button).performClick();
        App.pick(2);
        assertEquals("LOAD (KG)", ((TextView) main.findViewById(R.id.total_header)).getText().toString());
        assertTrue(main.findViewById(R.id.load_mode_net_container).isShown());
        // Axle 1 of TRL001 rises from 1000 to 1500. Load counts from the 4500 gross when the mode
        // was chosen, so the new gross of 5000 shows as 500. The net of the axles, 1500 + 2000 +
        // 500 + 700, is 4700.
        App.meterSocket().getInputStreamFeeder().write(twoTrailers().put3(0, 1500).stream());
        assertTrue(Host.waitUntil(() -> text(main.getWindow().getDecorView(), R.id.total).equals("500")));
        assertEquals("4700", text(main.getWindow().getDecorView(), R.id.load_mode_net));
    }

    @Test
    public void zeroingSendsTheZeroPacketToTheMeter() throws Exception {
        MainActivity main = connect(twoTrailers());
        main.findViewById(R.id.total_menu_button).performClick();
        // Item 0 is the zero-all command, which asks for confirmation first.
        App.pick(0);
        assertTrue(Host.dialogTexts().contains("Zero All Scales?"));
        // Answering with the negative button sends the packet. In its checksum, 0xF4 is the signed
        // byte -12, so it enters the sum as -12.
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Block 1 (rank 0) is CAN object 10; channel 1 is 500 + its zero of 0: DLE 10 3 0 0x11 0 1 F4 sum DLE ETX.
        assertTrue(App.meterReceives(new byte[]{0x10, 10, 3, 0, 0x11, 0, 1, (byte) 0xF4, (byte) (10 + 3 + 0x11 + 1 - 12), 0x10, 0x03}));

        // The per-trailer zero list follows rank, so row 1 names TRL001, the lower-voltage
        // trailer.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_zero_trailers));
        assertTrue(Host.dialogTexts().contains("TRL001"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(Host.dialogTexts().contains("Zero TRL001?"));
        // 0xE8 in the expected packet is the signed byte -24, hence the 24 subtracted in its
        // checksum.
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Block 0 is CAN object 9; channel 1 is 1000 = 0x0003E8.
        assertTrue(App.meterReceives(new byte[]{0x10, 9, 3, 0, 0x11, 0, 3, (byte) 0xE8, (byte) (9 + 3 + 0x11 + 3 - 24), 0x10, 0x03}));
    }

    @Test
    public void zeroingReachesEveryTrailerWhateverTheirVoltages() throws Exception {
        // Block 0 is offline; TRL003 and TRL004 share 12.0 V, so TRL002, TRL003 and TRL004 fill boxes 1 to 3.
        Meter meter = new Meter().trailer(0, "TRL001", 100, 100, 2, 0).trailer(1, "TRL002", 500, 700, 2, 240)
                .trailer(2, "TRL003", 800, 900, 2, 120).trailer(3, "TRL004", 300, 400, 2, 120);
        // Clearing block 0's live flag leaves three live trailers.
        meter.memory[59] = 0;
        MainActivity main = connect(meter);
        main.findViewById(R.id.total_menu_button).performClick();
        App.pick(0);
        // 0x20 is positive as a byte, so its checksum adds it. The packet goes to block 2, TRL003,
        // one of the pair at 12.0 V.
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Block 2 is CAN object 11; channel 1 is 800 = 0x000320.
        assertTrue(App.meterReceives(new byte[]{0x10, 11, 3, 0, 0x11, 0, 3, 0x20, (byte) (11 + 3 + 0x11 + 3 + 0x20), 0x10, 0x03}));

        main.onNavigationItemSelected(new RoboMenuItem(R.id.menu_zero_trailers));
        // All three live trailers must be listed; row 0, clicked next, is TRL002 at 24.0 V.
        String names = Host.dialogTexts();
        assertTrue(names, names.contains("TRL002") && names.contains("TRL003") && names.contains("TRL004"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(Host.dialogTexts().contains("Zero TRL002?"));
    }

    @Test
    public void trailerMenuShowsAndHidesAnAxle() throws Exception {
        MainActivity main = connect(twoTrailers());
        View first = box(main, 1);
        // Axle 1 starts hidden, so the popup's second item offers to show it.
        assertFalse(first.findViewById(R.id.trailer_axle_1_container).isShown());
        first.findViewById(R.id.trailer_menu_button).performClick();
        assertEquals("SHOW AXLE 1", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
        App.pick(1);
        // Choosing it stores 'true' in hideAxle1 for TRL002; the box changes only on the next
        // frame, which is fed below.
        assertTrue(Host.waitUntil(() -> App.query("SELECT _id FROM Trailers WHERE TrailerAlias = 'TRL002' AND hideAxle1 = 'true'") != null));
        App.meterSocket().getInputStreamFeeder().write(twoTrailers().stream());
        assertTrue(Host.waitUntil(() -> first.findViewById(R.id.trailer_axle_1_container).isShown()));
        assertEquals("500", text(first, R.id.trailer_axle_1));
        first.findViewById(R.id.trailer_menu_button).performClick();
        // With the axle now visible, the same item offers to hide it.
        assertEquals("HIDE AXLE 1", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void lostSignalAsksAndDisconnectOffersAReconnect() throws Exception {
        MainActivity main = connect(twoTrailers());
        // No frames: the service reconnects once after 10 s, then reports no signal after 10 s more.
        Thread.sleep(20500);
        assertTrue(Host.waitUntil(() -> Host.dialogTexts().contains("NO SIGNAL FROM TRUCK")));
        // Declining the no-signal prompt leads to a disconnect, whose prompt offers to reconnect
        // to meter 26 from the licence.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Host.waitUntil(() -> Host.dialogTexts().contains("RECONNECT TO 26?")));
    }
}
