package com.cyrorix.tablet.under_body;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.services.USBService;
import com.cyrorix.tablet.under_body.utils.IOHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric: what Android and the user do before the
 * app acts (services created and bound, location permission granted, Bluetooth on), and a look at
 * what a screen shows.
 */
public final class Host {
    public static BluetoothService bluetoothService;
    public static USBService usbService;

    private Host() {
    }

    public static void prepare() {
        stopServices();
        Application app = RuntimeEnvironment.getApplication();
        // The support library keeps one LocalBroadcastManager for the process; a new start has none.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowApplication shadowApp = shadowOf(app);
        // Android does not call onServiceDisconnected on unbind; MainActivity relies on that.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetoothService = bind(app, BluetoothService.class);
        usbService = bind(app, USBService.class);
    }

    /** Ends what the services of an earlier start still run: reading threads and no-signal timers. */
    private static void stopServices() {
        for (Service service : new Service[]{bluetoothService, usbService}) {
            if (service == null) continue;
            ((IOHelper) ReflectionHelpers.getField(service, "ioHelper")).cancelScalesTimer();
            Thread worker = ReflectionHelpers.getField(service, "workerThread");
            if (worker != null) worker.interrupt();
        }
        if (bluetoothService != null) ReflectionHelpers.setField(bluetoothService, "stopListeningForData", true);
    }

    private static <T extends Service> T bind(Application app, Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Runs the main looper as time passes, and lets background work (Volley, AsyncTask, timers) post to it, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            // The app's clock moves on with the real one, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** The texts of the dialogs showing, list items included. */
    public static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            collect(dialog.getWindow().getDecorView(), sb);
            android.widget.ListView list = dialog.getWindow().getDecorView().findViewById(android.R.id.list);
            if (list == null && dialog instanceof android.support.v7.app.AlertDialog) list = ((android.support.v7.app.AlertDialog) dialog).getListView();
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                sb.append(list.getAdapter().getItem(i)).append('\n');
            }
        }
        return sb.toString();
    }

    /** The first view of this type under `view`. */
    public static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the activity's window to target/screens/NAME.png (needs native graphics). */
    public static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown TextViews (buttons and fields included), one a line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString() : textView.getHint() == null ? "" : "[" + textView.getHint() + "]";
            if (!text.isEmpty()) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
