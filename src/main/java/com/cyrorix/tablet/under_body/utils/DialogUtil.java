/*
 * Builds, shows and styles AlertDialogs for one Activity: plain alerts, timed messages, yes/no
 * questions, three-button questions, pick lists, a loading spinner and a numeric entry box. Each
 * method builds a dialog, shows it, then resizes its window to a fraction of the screen width, and
 * most use 72% on large screens and 90% otherwise. Answers are routed by an action string plus
 * activityId: the handlers in showAlertQuestion and dialogClickHandler call back into MainActivity
 * or SettingsActivity, and often open the next question, so one dialog can lead to another. The
 * alertDialog field is shared with hideAlertTask, which closes timed messages.
 */
package com.cyrorix.tablet.under_body.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.services.BluetoothService;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the app's styled dialogs for one Activity. activityId picks which Activity's fields and
 * callbacks are used: MAIN_ACTIVITY_ID casts to MainActivity and SETTINGS_ACTIVITY_ID casts to
 * SettingsActivity. The id must match the actual Activity, or the casts throw ClassCastException.
 * Theme colors are read once, in the constructor.
 */
public class DialogUtil {

    private Activity activity;
    private int activityId;
    /**
     * Last dialog from showAlert. hideAlertTask copies this value when it is created, so the field
     * must be set before the task is scheduled.
     */
    private AlertDialog alertDialog;
    private String assetAction;
    /**
     * Theme colors set in the constructor. getDialogTitle compares a title color against
     * selectDialogColor or colorPrimary to pick the highlighted border.
     */
    private int selectDialogColor;
    private int colorPrimary;
    private int buttonTextColor;

    /**
     * Alert ids that can be used as action strings. In the code here, DELETE_RECORDS_ALERT_ID is
     * the one matched, in showAlertQuestion's SettingsActivity branch.
     */
    public static final String ZERO_FRAME_ANGLE_ALERT_ID = "zero-frame-angle-alert";
    public static final String ZERO_FORK_ANGLE_ALERT_ID = "zero-fork-angle-alert";
    public static final String ZERO_ARM_ANGLE_ALERT_ID = "zero-arm-angle-alert";
    public static final String LEARN_ZERO_ABORT_ALERT_ID = "learn-zero-abort";
    public static final String LEARN_ZERO_DONE_ALERT_ID = "learn-zero-done";
    public static final String DONT_SERVICE_ACCOUNT_ALERT_ID = "dont-service-account";
    public static final String DELETE_RECORDS_ALERT_ID = "delete-records";
    public static final String REMOVE_CART_ALERT_ID = "remove-cart";

    public DialogUtil (Activity activity, int activityId) {
        this.activity = activity;
        this.activityId = activityId;
        // One TypedValue is reused, so each data value is copied to its field before the next
        // attribute is resolved. Reordering these lines would store the wrong color.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.selectDialogColor, typedValue, true);
        selectDialogColor = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        colorPrimary = typedValue.data;
        theme.resolveAttribute(R.attr.buttonTextColor, typedValue, true);
        buttonTextColor = typedValue.data;
    }

    /**
     * Shows a message in a colorAccent title. With tempMessage there is no button and
     * hideAlertTask closes the dialog after four seconds. Otherwise a single centred button just
     * closes it.
     */
    public void showAlert(String message, String buttonText, float textSize, final String action, boolean tempMessage) {
        double screenWidthModifier;
        // On a large screen the window is 72% of the width, otherwise 90%. For a 1280 px wide
        // screen that is (int)921.6 = 921 px, or 1152 px.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenWidthModifier = 0.72;
        }
        else {
            screenWidthModifier = 0.9;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(getDialogTitle(message, textSize, activity.getResources().getColor(R.color.colorAccent), tempMessage, false));
        if (!tempMessage) {
            // An empty listener is enough, because a standard dialog button dismisses the dialog
            // after its listener runs.
            builder.setPositiveButton(buttonText, (dialog, id) -> { });
        }

        // The dialog is stored in the field before the timer below is scheduled, which lets
        // hideAlertTask capture this instance.
        alertDialog = builder.create();
        alertDialog.show();
        // getButton returns a button only once the dialog has been shown, so button styling comes
        // after show().
        if (!tempMessage) {
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
            // The button is 35% of the screen width, e.g. (int)(1280*0.35) = 448 px.
            positiveButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*0.35));
            positiveButton.setTextColor(Color.WHITE);
            positiveButton.setBackgroundResource(R.drawable.button_enabled_positive);

            // The button row is centred and its second child hidden, so the single button sits in
            // the middle.
            LinearLayout parent = (LinearLayout) positiveButton.getParent();
            parent.setGravity(Gravity.CENTER_HORIZONTAL);
            parent.getChildAt(1).setVisibility(View.GONE);
        }
        // Window width is changed after show(). Copying the current attributes first keeps every
        // value except the width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(alertDialog.getWindow()).getAttributes());
        lp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels*screenWidthModifier);
        alertDialog.getWindow().setAttributes(lp);

        // Each temporary message starts its own Timer, which fires once after 4000 ms.
        if (tempMessage) {
            final Timer alertTimer = new Timer();
            alertTimer.schedule(new hideAlertTask(), 4000);
        }
    }

    /**
     * Builds the custom title TextView used by the dialogs: text, size, 20 px padding, color, and
     * a bottom border. tempMessage only centres the text horizontally, and only for
     * LandingActivity. centeredTitle is applied last, so it replaces that gravity with full
     * CENTER.
     */
    private TextView getDialogTitle(String title, float titleSize, int color, boolean tempMessage, boolean centeredTitle) {
        TextView titleView = new TextView(activity);
        titleView.setTextSize(titleSize);
        titleView.setText(title);
        titleView.setPadding(20,20,20,20);
        // The bottom border depends on activityId: MainActivity compares against the theme's
        // selectDialogColor, and LandingActivity against colorPrimary. Any other id gets no border.
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            if (color == selectDialogColor) {
                titleView.setBackground(activity.getDrawable(R.drawable.border_bottom_select));
            }
            else {
                titleView.setBackground(activity.getDrawable(R.drawable.border_bottom_black));
            }
        }
        else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
            if (tempMessage) {
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            if (color == colorPrimary) {
                titleView.setBackground(activity.getDrawable(R.drawable.border_bottom_select));
            }
            else {
                titleView.setBackground(activity.getDrawable(R.drawable.border_bottom_black));
            }
        }
        titleView.setTextColor(color);
        if (centeredTitle) {
            titleView.setGravity(Gravity.CENTER);
        }
        return titleView;
    }

    /**
     * Asks a question and acts on the answer by action. The label in 'positive' goes on the
     * NEGATIVE button and the one in 'negative' on the NEUTRAL button, while the real positive
     * button, 'Verify', has an empty listener. Answers can chain, e.g. record-event asks about a
     * photo, event-take-photo may ask camera or gallery, and event-tablet-or-phone starts the
     * camera.
     */
    public void showAlertQuestion(String question, String positive, String negative, final String action) {
        double screenWidthModifier;
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenWidthModifier = 0.72;
        }
        else {
            screenWidthModifier = 0.9;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton("Verify", (dialog, which) -> { });
        builder.setNegativeButton(positive, (dialog, which) -> {
            // Dismissed first, because several branches open a new dialog right away.
            dialog.dismiss();
            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                switch (action) {
                    case "event-take-photo":
                        try {
                            // When askDriverToTakePictures is true, a second question picks camera
                            // or gallery. Otherwise the gallery opens directly. Any exception from
                            // these calls is only logged.
                            if (((MainActivity)activity).truckState.getBoolean("askDriverToTakePictures")) {
                                showAlertQuestion("Take Photo or Select From Gallery?", "Take Photo", "Gallery", "event-tablet-or-phone");
                            }
                            else {
                                ((MainActivity)activity).photoHelper.dispatchGalleryIntent();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "event-tablet-or-phone":
                        ((MainActivity)activity).photoHelper.dispatchTakePictureIntent();
                        break;
                    case "event-done-taking-pictures":
                        break;
                    case "record-event":
                        showAlertQuestion("Do You Want To Include A Photo?", "Yes", "No", "event-take-photo");
                        break;
                    case "disconnect":
                        ((MainActivity)activity).bluetoothConnectionUtil.disconnectFromMeter();
                        break;
                    case "reconnect":
                        ((MainActivity)activity).bluetoothConnectionUtil.scanForTrucks(true);
                        break;
                    case "no_signal":
                        // When USB is connected, a yes answer only sends KEEP_LISTENING to the
                        // services instead of disconnecting.
                        if (!((MainActivity)activity).usbConnected) {
                            String serialNumber = ((MainActivity)activity).meterSerialNumber;
                            // Over Bluetooth, DISCONNECT_FROM_METER goes to the service before
                            // the reconnect question is asked. A RemoteException is only logged.
                            Message btMessage = Message.obtain(null, BluetoothService.DISCONNECT_FROM_METER, "");
                            try {
                                ((MainActivity)activity).bluetoothService.send(btMessage);
                            }
                            catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            // An empty currentTruckName makes the question name the meter serial
                            // number instead, e.g. "RECONNECT TO TRUCK #" followed by the serial.
                            if (((MainActivity)activity).currentTruckName.equals("")) {
                                showAlertQuestion("RECONNECT TO TRUCK #" + serialNumber + "?", "Yes", "No", "reconnect");
                            }
                            else {
                                showAlertQuestion("RECONNECT TO " + ((MainActivity)activity).currentTruckName + "?", "Yes", "No", "reconnect");
                            }
                        }
                        else {
                            ((MainActivity)activity).sendMessageToServices(IOHelper.KEEP_LISTENING, "");
                        }
                        break;
                    case "zero-trailer":
                        // Shows the spinner, then zeroes the trailer whose index
                        // dialogClickHandler stored in selectedTrailerToZero. The spinner is
                        // closed one second later through a Handler on the thread running this
                        // click listener.
                        showLoadingDialog("Zeroing Trailer");
                        (((MainActivity)activity)).zeroTrailer(((MainActivity)activity).selectedTrailerToZero);
                        final Handler handler = new Handler();
                        handler.postDelayed(() -> ((MainActivity)activity).loadingDialog.dismiss(), 1000);
                        break;
                    case "zero-all-trailers":
                        ((MainActivity)activity).zeroAllTrailers();
                        break;
                    case "zero-load":
                        ((MainActivity)activity).initLoadMode();
                        break;
                }
            }
            else if (activityId == SettingsActivity.SETTINGS_ACTIVITY_ID) {
                switch (action) {
                    // DELETE_RECORDS_ALERT_ID is the only action handled for SettingsActivity.
                    case DELETE_RECORDS_ALERT_ID:
                        ((SettingsActivity)activity).records.deleteRecords();
                        break;
                }
            }
        });
        // The NEUTRAL button carries the 'negative' label. It acts only for no_signal, where
        // declining still tells the services to keep listening.
        builder.setNeutralButton(negative, (dialog, which) -> {
            dialog.dismiss();
            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                switch (action) {
                    default:
                        break;
                    case "no_signal":
                        ((MainActivity)activity).sendMessageToServices(IOHelper.KEEP_LISTENING, "");
                        break;
                }
            }
        });
        // Questions use a black title at alert_title_font_size with no centring.
        builder.setCustomTitle(getDialogTitle(question, activity.getResources().getDimension(R.dimen.alert_title_font_size), activity.getResources().getColor(R.color.black), false, false));

        final AlertDialog alert = builder.create();
        // Button layout is changed in the show listener, once the buttons exist. Each button gets
        // weight 1 and full width, and the two answer buttons are centred at full height.
        alert.setOnShowListener(dialog -> {
            Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neuButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);

            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams)posButton.getLayoutParams();
            positiveButtonLL.weight = 1;
            positiveButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
            positiveButtonLL.height = 0;

            LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams)negButton.getLayoutParams();
            negativeButtonLL.weight = 1;
            negativeButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
            negativeButtonLL.height = LinearLayout.LayoutParams.MATCH_PARENT;
            negativeButtonLL.gravity = Gravity.CENTER;

            LinearLayout.LayoutParams neutralButtonLL = (LinearLayout.LayoutParams)neuButton.getLayoutParams();
            neutralButtonLL.weight = 1;
            neutralButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
            neutralButtonLL.height = LinearLayout.LayoutParams.MATCH_PARENT;
            neutralButtonLL.gravity = Gravity.CENTER;

            posButton.setLayoutParams(positiveButtonLL);
            negButton.setLayoutParams(negativeButtonLL);
            neuButton.setLayoutParams(neutralButtonLL);
            neuButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
            negButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));

            // The first answer (in the negative slot) gets the positive style with white text. The
            // second (in the neutral slot) gets the negative style with the theme's
            // buttonTextColor.
            neuButton.setBackgroundResource(R.drawable.button_enabled_negative);
            negButton.setBackgroundResource(R.drawable.button_enabled_positive);

            neuButton.setTextColor(buttonTextColor);
            negButton.setTextColor(Color.WHITE);

            negButton.setPadding(0, 0, 0, 3);
            neuButton.setPadding(0, 0, 0, 3);
        });

        // Width is set after show(), using the same 72%/90% rule as above.
        alert.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(alert.getWindow()).getAttributes());
        lp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels*screenWidthModifier);
        Objects.requireNonNull(alert.getWindow()).setAttributes(lp);
    }

    /**
     * Shows a question with three buttons, each of which only dismisses the dialog. Each button is
     * 23% of the screen width and the dialog 75%, e.g. 294 px and 960 px on a 1280 px screen.
     */
    public void showAlertThreeButtons(String question, String positive, String negative, String neutral, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(getDialogTitle(question, activity.getResources().getDimension(R.dimen.alert_title_font_size), activity.getResources().getColor(R.color.black), false, false));
        builder.setNeutralButton(neutral, (dialog, id) -> dialog.dismiss());
        builder.setNegativeButton(negative, (dialog, id) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(positive, (dialog, id) -> {
            dialog.dismiss();
        });

        // This local variable hides the field of the same name, so hideAlertTask never captures
        // this dialog.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        positiveButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
        positiveButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*0.23));
        positiveButton.setTextColor(Color.WHITE);
        negativeButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
        negativeButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*0.23));
        negativeButton.setTextColor(Color.WHITE);
        neutralButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
        neutralButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*0.23));
        neutralButton.setTextColor(buttonTextColor);
        positiveButton.setBackgroundResource(R.drawable.button_enabled_confirm);
        negativeButton.setBackgroundResource(R.drawable.dialog_event_button);
        neutralButton.setBackgroundResource(R.drawable.button_enabled_negative);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(alertDialog.getWindow()).getAttributes());
        lp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels*.75);
        alertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows itemNames as a pick list. A click passes the item label and its index to
     * dialogClickHandler, with table as the category. Each element must be a CharSequence, or the
     * cast in the copy loop throws ClassCastException.
     */
    public void showSelectDialog(List itemNames, final String table, String title) {
        double screenWidthModifier;
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenWidthModifier = 0.72;
        }
        else {
            screenWidthModifier = 0.9;
        }

        // The names are copied into an array because setItems takes a CharSequence[].
        final CharSequence[] items = new CharSequence[itemNames.size()];
        for (int i = 0; i < itemNames.size(); i++) {
            items[i] = (CharSequence) itemNames.get(i);
        }

        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.AlertDialogCustom);
        final AlertDialog.Builder builder = new AlertDialog.Builder(cw);

        // For an empty list, only an alert such as "No Trucks Found" is shown, and this builder is
        // never shown.
        if (itemNames.size() == 0) {
            showAlert("No " + table + " Found", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        }
        else {
            // Only the Trailers list on MainActivity gets the ALL SCALES button, which asks for
            // confirmation before zeroing every trailer.
            if (table.equals("Trailers") && activityId == MainActivity.MAIN_ACTIVITY_ID) {
                builder.setPositiveButton("ALL SCALES", (dialog, id) -> {
                    showAlertQuestion("Zero All Scales?", "Yes", "No", "zero-all-trailers");
                    dialog.dismiss();
                });
            }
            TextView titleView = getDialogTitle(title, activity.getResources().getDimension(R.dimen.alert_title_font_size), selectDialogColor, false, false);
            builder.setCustomTitle(titleView);
        }

        // The dialog is dismissed first because the handler may open a question. A JSONException
        // from the handler is only logged.
        builder.setItems(items, (dialog, which) -> {
            dialog.dismiss();
            try {
                dialogClickHandler(items[which].toString(), table, which);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // The list is given 2 px light gray dividers and no footer divider before show().
        if (itemNames.size() > 0) {
            final AlertDialog alertDialog = builder.create();
            final ListView listView = alertDialog.getListView();
            listView.setDivider(new ColorDrawable(Color.LTGRAY));
            listView.setDividerHeight(2);
            listView.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
            listView.setFooterDividersEnabled(false);
            alertDialog.show();

            // The ALL SCALES button spans the dialog width, with a top border and 30 sp text. Its
            // row padding is cleared so the button reaches the edges.
            if (table.equals("Trailers")) {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setBackgroundResource(R.drawable.border_top_black);
                positiveButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*screenWidthModifier));
                positiveButton.setTextSize(30);
                LinearLayout linearLayout = (LinearLayout) positiveButton.getParent();
                linearLayout.setPadding(0, 0, 0, 0);
            }
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(Objects.requireNonNull(alertDialog.getWindow()).getAttributes());
            lp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels*screenWidthModifier);
            alertDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Reads one column of table through MainActivity's SQLite helper and offers it as a pick list
     * titled title. Other activities get no dialog.
     */
    public void showData(final String table, String colName, String title) {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            List names = ((MainActivity)activity).sqliteUtil.readSingleColumnFromSQLite(table, colName);
            showSelectDialog(names, table, title);
        }
    }

    /**
     * Handles a pick from showSelectDialog for MainActivity. A trailer pick stores its index and
     * asks whether to zero that trailer. A truck pick either connects to the truck or only sets
     * the truck id, depending on clickedOnConnect.
     */
    private void dialogClickHandler(String item, final String table, int index) throws JSONException {

        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            switch (table) {
                case "Trailers":
                    ((MainActivity)activity).selectedTrailerToZero = index;
                    showAlertQuestion("Zero " + item + "?", "Yes", "No", "zero-trailer");
                    break;
                case "Trucks":
                    try {
                        if (((MainActivity)activity).clickedOnConnect) {
                            // Starts as the clicked label. Each meter whose Name matches
                            // overwrites it, so the last match wins, and with no match the label
                            // itself is passed to connectToMeter.
                            String btName = item;
                            for (int i = 0; i < ((MainActivity)activity).currentMeterData.length(); i++) {
                                JSONObject meter = (JSONObject) ((MainActivity)activity).currentMeterData.get(i);
                                if (meter.get("Name").equals(item)) {
                                    // The Bluetooth name is read at the clicked list index, not
                                    // the meter's index i, so currentDeviceBTData must be in the
                                    // same order as the list shown.
                                    btName = ((MainActivity)activity).currentDeviceBTData.get(index);
                                    ((MainActivity)activity).currentTruckName = meter.get("Name").toString();
                                    ((MainActivity)activity).meterSerialNumber = meter.get("Meter").toString();
                                }
                            }
                            ((MainActivity)activity).bluetoothConnectionUtil.connectToMeter(btName);
                            showLoadingDialog("CONNECTING TO TRUCK");
                        }
                        else {
                            // With no matching meter, the label itself becomes the serial number.
                            // If several match, the last one's Meter value is kept.
                            String serialNumber = item;
                            for(int i = 0; i < ((MainActivity)activity).currentMeterData.length(); i++) {
                                JSONObject meter = (JSONObject) ((MainActivity)activity).currentMeterData.get(i);
                                if (meter.get("Name").equals(item)) {
                                    serialNumber = meter.get("Meter").toString();
                                }
                            }
                            ((MainActivity)activity).meterSerialNumber = serialNumber;
                            ((MainActivity)activity).setTruckName = false;
                            Toast.makeText(activity, "Truck ID Set To " + serialNumber, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Scheduled by showAlert only for temporary messages. It runs once, four seconds after
     * scheduling.
     */
    public class hideAlertTask extends TimerTask {
        // The temporary message this task closes, taken when it is scheduled, so a newer dialog
        // shown before it fires stays open.
        private final AlertDialog tempAlertDialog = alertDialog;

        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so the dismiss is posted to the UI thread.
            activity.runOnUiThread(() -> {
                // The dialog may already be closed by then, so dismiss is only called while it is
                // showing.
                if (tempAlertDialog.isShowing()) {
                    tempAlertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a centred black title above a spinning ProgressBar. Only on MainActivity is the
     * dialog shown, stored in its loadingDialog field so later code can dismiss it. For other ids
     * the dialog is built but never shown.
     */
    public void showLoadingDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView titleView = new TextView(activity);
        titleView.setTextSize(activity.getResources().getDimension(R.dimen.alert_title_font_size));
        titleView.setText(title);
        titleView.setPadding(20,20,20,20);
        titleView.setTextColor(activity.getResources().getColor(R.color.black));
        titleView.setGravity(Gravity.CENTER);
        builder.setCustomTitle(titleView);

        ProgressBar wheel = new ProgressBar(activity);
        wheel.setPadding(20, 20, 20, 20);
        builder.setView(wheel);

        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            (((MainActivity) activity)).loadingDialog = builder.create();
            (((MainActivity) activity)).loadingDialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(Objects.requireNonNull(((MainActivity) activity).loadingDialog.getWindow()).getAttributes());
            // The spinner dialog is 70% of the screen width, e.g. 896 px on a 1280 px screen,
            // drawn inside the loading_dialog_border background.
            lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.7);
            Window view = (((MainActivity) activity)).loadingDialog.getWindow();
            view.setBackgroundDrawableResource(R.drawable.loading_dialog_border);
            Objects.requireNonNull(((MainActivity) activity).loadingDialog.getWindow()).setAttributes(lp);
        }
    }

    /**
     * Asks for a whole number, prefilled with text. The negative button hides the keyboard and
     * closes. The positive button applies a span on SettingsActivity for set-span-ch1 or
     * set-span-ch2, then hides the keyboard and closes.
     */
    public void showEditTextDialog(String question, String positive, String negative, String text, String action) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        double screenWidthModifier;
        double buttonWidthModifier;
        // On large screens the dialog is 72% of the width and each button 30%; on others, 90% and
        // 37%. On a 1280 px screen each button is 384 or 473 px.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenWidthModifier = 0.72;
            buttonWidthModifier = 0.3;
        }
        else {
            screenWidthModifier = 0.9;
            buttonWidthModifier = 0.37;
        }

        builder.setCustomTitle(getDialogTitle(question, activity.getResources().getDimension(R.dimen.edit_text_alert_font_size), activity.getResources().getColor(R.color.colorAccent), false, true));

        final EditText input = new EditText(activity);

        final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        builder.setNegativeButton(negative, (dialog, id) -> {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            dialog.dismiss();
        });
        builder.setPositiveButton(positive, (dialog, id) -> {
            if (activityId == SettingsActivity.SETTINGS_ACTIVITY_ID) {
                switch (action) {
                    case "set-span-ch1":
                    case "set-span-ch2":
                        // Empty input applies no span. TYPE_CLASS_NUMBER limits entry to digits,
                        // and a value too large for an int is refused with an alert.
                        if(!input.getText().toString().equals("")) {
                            try {
                                int desiredGross = Integer.parseInt(input.getText().toString());
                                ((SettingsActivity)activity).applySpan(desiredGross, action);
                            } catch (NumberFormatException e) {
                                showAlert("Desired Gross Is Too Large", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
                            }
                        }
                        break;
                }
            }
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            dialog.dismiss();
        });

        input.setTextSize(activity.getResources().getDimension(R.dimen.alert_title_font_size));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Text, focus and layout params are set after show(), once the input is inside the dialog.
        // The 150 px margins inset it on both sides.
        input.setText(text);
        input.requestFocus();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 150;
        params.rightMargin = 150;
        input.setLayoutParams(params);
        // Toggles the soft keyboard so it appears for the focused input.
        imm.toggleSoftInput(2, InputMethodManager.HIDE_IMPLICIT_ONLY);

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
        positiveButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*buttonWidthModifier));
        positiveButton.setTextColor(Color.WHITE);
        negativeButton.setTextSize(activity.getResources().getDimension(R.dimen.alert_button_font_size));
        negativeButton.setWidth((int)(activity.getResources().getDisplayMetrics().widthPixels*buttonWidthModifier));
        negativeButton.setTextColor(buttonTextColor);
        positiveButton.setBackgroundResource(R.drawable.button_enabled_positive);
        negativeButton.setBackgroundResource(R.drawable.button_enabled_negative);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(alertDialog.getWindow()).getAttributes());
        lp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels*screenWidthModifier);
        alertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Hides the soft keyboard for act. With no focused view, a new View is created so that
     * getWindowToken has an object to be called on.
     */
    public static void hideKeyboard(Activity act){
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = act.getCurrentFocus();
        if (v == null) {
            v = new View(act);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
