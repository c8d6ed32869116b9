/*
 * Runs the records page of SettingsActivity. sendRecords switches to the sending layout and hands
 * off to its dataSender. deleteRecords resets the "Record" table. A self-rescheduling Handler task
 * refreshes the unsent-record count and a countdown roughly every second. removeCallbacks is what
 * stops that refresh.
 */
package com.cyrorix.tablet.under_body.settings;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;

import java.util.Calendar;

public class Records {

    private Handler unsentRecordsHandler;
    private Runnable unsentRecordsRunnable;
    private SettingsActivity settingsActivity;

    public Records(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public void sendRecords () {
        settingsActivity.findViewById(R.id.records_main_layout).setVisibility(View.INVISIBLE);
        settingsActivity.findViewById(R.id.sending_records_layout).setVisibility(View.VISIBLE);

        settingsActivity.dataSender.sendRecords();
    }

    public void deleteRecords() {
        settingsActivity.sqliteHelper.resetSQLiteTable("Record");
    }

    /**
     * Each call cancels the pending task before posting a new one, so repeated calls keep exactly
     * one refresh queued. new Handler() binds to the looper of the first calling thread.
     */
    public void scheduleUpdateUnsentRecords() {
        if (unsentRecordsHandler == null) {
            unsentRecordsHandler = new Handler();
        } else {
            //remove it for now
            unsentRecordsHandler.removeCallbacks(unsentRecordsRunnable);
        }

        final TextView unsentLoadRecordsView = (TextView) settingsActivity.findViewById(R.id.unsent_load_records);
        final TextView timeRemaining = (TextView) settingsActivity.findViewById(R.id.time_remaining);
        unsentRecordsRunnable = () -> {
            //reschedule
            scheduleUpdateUnsentRecords();

            //now check the database and update
            int count = settingsActivity.sqliteHelper.getRowsCount("Record");
            String countStr = "" + count;
            unsentLoadRecordsView.setText(countStr);

            // The countdown shows only while records are waiting. With a count of 0 it reads
            // "0:00".
            String timeRemain = "0:00";
            if (count > 0) {
                //seconds left until the next full minute
                Calendar calendar = Calendar.getInstance();
                // SECOND runs from 0 to 59, so secondsLeft runs from 1 to 60. At :53 it is 7 and
                // shows "0:07". At :00 it is 60 and shows "1:00". At :15 it is 45 and shows
                // "0:45".
                int secondsLeft = 60 - calendar.get(Calendar.SECOND);
                if (secondsLeft < 10) {
                    timeRemain = "0:0" + secondsLeft;
                } else if (secondsLeft == 60) {
                    timeRemain = "1:00";
                } else {
                    timeRemain = "0:" + secondsLeft;
                }
            }
            timeRemaining.setText(timeRemain);
        };
        unsentRecordsHandler.postDelayed(unsentRecordsRunnable, 1000);
    }

    public void removeCallbacks() {
        if (unsentRecordsHandler != null) {
            unsentRecordsHandler.removeCallbacks(unsentRecordsRunnable);
        }
    }
}
