package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.PopupMenu;

import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SplashActivity;
import com.cyrorix.tablet.under_body.models.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;

import stubs.ScaleApiServer;

/** What the job tests share: the state a downloaded licence leaves, the start, and the meter on Bluetooth. */
final class App {
    private App() {
    }

    static SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The first column of the first row, or null (also while the app is recreating the table). */
    static String query(String sql) {
        try (android.database.Cursor cursor = db().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (android.database.sqlite.SQLiteException e) {
            return null;
        }
    }

    /** A token the scale API issues to driver dana, as after a login on another device. */
    static String token(ScaleApiServer server) throws Exception {
        java.net.HttpURLConnection request = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/token").openConnection();
        request.setDoOutput(true);
        try (java.io.OutputStream out = request.getOutputStream()) {
            out.write("grant_type=password&username=dana&password=pass-26".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return new org.json.JSONObject(new String(request.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getString("access_token");
    }

    /** Waits until the meter has received `packet` on its Bluetooth socket. */
    static boolean meterReceives(byte... packet) {
        java.io.InputStream sink = meterSocket().getOutputStreamSink();
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        String wanted = new String(packet, java.nio.charset.StandardCharsets.ISO_8859_1);
        return Host.waitUntil(() -> {
            try {
                while (sink.available() > 0) received.write(sink.read());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return received.toString(java.nio.charset.StandardCharsets.ISO_8859_1).contains(wanted);
        });
    }

    /** LicenseData and Trucks as a downloaded licence leaves them (behind the licence check). */
    static void seedLicence(boolean dataCollection, String scaleApiUrl, String... meters) {
        SQLiteDatabase db = db();
        ContentValues licence = new ContentValues();
        licence.put("Organization", "Acme");
        licence.put("Location", "Yard");
        licence.put("DataCollection", String.valueOf(dataCollection));
        licence.put("ScaleApiUrl", scaleApiUrl);
        licence.put("Rush", "false");
        db.insert("LicenseData", null, licence);
        for (int i = 0; i < meters.length; i++) {
            ContentValues truck = new ContentValues();
            truck.put("_id", i);
            truck.put("Name", meters[i]);
            truck.put("Meter", meters[i]);
            db.insert("Trucks", null, truck);
        }
    }

    /** The scale-API stand-in with the tests' data file, on a free port. */
    static ScaleApiServer scaleApi(int port) throws Exception {
        return new ScaleApiServer(port, App.class.getResourceAsStream("/scale-api-test.json"));
    }

    /** A driver an earlier login stored: the password kept as its SHA-256 hash, as the app keeps it. */
    static void seedDriver(String userName, String password, String accessToken) throws Exception {
        ContentValues driver = new ContentValues();
        driver.put("Username", userName);
        driver.put("Password", sha256(password));
        driver.put("access_token", accessToken);
        db().insert("Driver", null, driver);
    }

    static String sha256(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes())) + "\n";
    }

    /** Types a driver's name and password on the login panel and presses Login. */
    static void logIn(LandingActivity landing, String userName, String password) {
        ((android.widget.EditText) landing.findViewById(R.id.driver)).setText(userName);
        ((android.widget.EditText) landing.findViewById(R.id.password)).setText(password);
        android.view.ViewGroup panel = landing.findViewById(R.id.login);
        panel.getChildAt(panel.getChildCount() - 1).performClick();
    }

    /** With data collection on: the driver logs in, meter 26 is found and streams `meter`. */
    static MainActivity logInAndConnect(ScaleApiServer server, Meter meter) throws Exception {
        seedLicence(true, server.url(), "26");
        LandingActivity landing = start();
        logIn(landing, "Dana", "pass-26");
        assertTrue(Host.waitUntil(() -> landing.getString(R.string.scanning_for_trucks).equals(
                ((android.widget.TextView) landing.findViewById(R.id.login_status)).getText().toString())));
        return connectOverBluetooth(landing, meter);
    }

    /** The host's part, then SplashActivity and, after its timer, the LandingActivity it starts. */
    static LandingActivity start() {
        Host.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(Host.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, next[0]).setup().get();
        Host.waitUntil(() -> !landing.isFinishing() && landing.bluetoothService != null);
        return landing;
    }

    /** Follows the intent an activity started to the next screen. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        assertTrue("no " + screen.getSimpleName() + " started", Host.waitUntil(() -> {
            next[0] = shadowOf(from).peekNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(screen.getName());
        }));
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** Taps the shown view whose text is `text`. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text + " on " + activity.getClass().getSimpleName(), view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Drawer "Settings" with security off, then a button of the settings menu. */
    static com.cyrorix.tablet.under_body.activities.SettingsActivity openSettings(MainActivity main, String button) {
        main.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_settings));
        com.cyrorix.tablet.under_body.activities.MenuActivity menu = follow(main, com.cyrorix.tablet.under_body.activities.MenuActivity.class);
        tap(menu, button);
        return follow(menu, com.cyrorix.tablet.under_body.activities.SettingsActivity.class);
    }

    /** Picks an item of the popup menu shown last, such as a weighing mode. */
    static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Bluetooth discovery reports a device with this name. */
    static BluetoothDevice discover(String name, String address, short rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, name);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        return device;
    }

    /** The RFCOMM socket the Bluetooth service opened to the meter. */
    static ShadowBluetoothSocket meterSocket() {
        Object socket = ReflectionHelpers.getField(Host.bluetoothService, "mmSocket");
        return shadowOf((android.bluetooth.BluetoothSocket) socket);
    }

    /** Licensed meter 26 found and picked, then the meter streams `meter`; the main screen it opens. */
    static MainActivity connectOverBluetooth(LandingActivity landing, Meter meter) throws IOException {
        discover("CYRORIXx1A", "00:11:22:33:44:55", (short) -45);
        MainActivity main = follow(landing, MainActivity.class);
        meterSocket().getInputStreamFeeder().write(meter.stream());
        assertTrue(Host.waitUntil(() -> !((android.widget.TextView) main.findViewById(R.id.total)).getText().toString().isEmpty()));
        // Lets the writes the first frames started (new Trailers rows) finish.
        long settled = System.currentTimeMillis() + 500;
        Host.waitUntil(() -> System.currentTimeMillis() > settled);
        return main;
    }
}
