/*
 * Sends messages to the USB service held by whichever of three activities the activityId names.
 * Each message carries the action as its what and the text as its obj. The message is dropped when
 * that activity's service is null or the id names none of the three.
 */
package com.cyrorix.tablet.under_body.utils;

import android.app.Activity;
import android.os.Message;

import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;

public class USBConnectionUtil {

    private Activity activity;
    private int activityId;

    public USBConnectionUtil(Activity activity, int activityId){
        this.activity = activity;
        this.activityId = activityId;
    }

    /**
     * Asks for the serial number with empty message text.
     */
    public void requestSerialNumber(){
        sendMessageToUSBService(IOHelper.REQUEST_SERIAL_NUMBER, "");
    }
    /**
     * The casts require the activity to be the type that activityId names. A mismatch throws
     * ClassCastException, which the catch prints.
     */
    public void sendMessageToUSBService(int action, String message){
        Message usbMessage = Message.obtain(null, action, message);
        try {
            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                if (((MainActivity)activity).usbService != null) {
                    ((MainActivity)activity).usbService.send(usbMessage);
                }
            } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                if (((LandingActivity)activity).usbService != null) {
                    ((LandingActivity)activity).usbService.send(usbMessage);
                }
            } else if (activityId == SettingsActivity.SETTINGS_ACTIVITY_ID) {
                if (((SettingsActivity)activity).usbService != null) {
                    ((SettingsActivity)activity).usbService.send(usbMessage);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
