/*
 * Connects to a network RFID reader through the ThingMagic API and runs timed tag reads, then
 * picks out the tag read most often. startConnectingToSargas launches ReaderConnectionThread,
 * which stores the reader in the static reader field and sets the static connected flag when the
 * reader's model string matches. startReadingTags can then set a two-antenna read plan, start a
 * ReadThread, and schedule StopReadingTask to clear the shared reading flag after the configured
 * number of seconds. Tag reads reach the static epcToReadDataMap through static listeners, and
 * ReadThread scans that map for the highest read count. The reader, the map and the current read
 * are static, so every instance shares them, and a connection must finish before reading starts.
 */
package com.cyrorix.tablet.under_body.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.main_activity_ui.MainUIHelper;
import com.thingmagic.ReadExceptionListener;
import com.thingmagic.ReadListener;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SimpleReadPlan;
import com.thingmagic.TagProtocol;
import com.thingmagic.TagReadData;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class RFIDUtil {

    private Activity activity;
    private int activityId;
    private static Reader reader;
    /**
     * Set in ReaderConnectionThread.onPostExecute from the reader's model string.
     * startConnectingToSargas reads it to skip reconnecting.
     */
    private static boolean connectedToSargas;
    private static ArrayList<String> addedEPCRecords = new ArrayList<>();
    /**
     * Maps each EPC string to a TagRecord whose readCount adds up every read of that tag. The
     * reader's listener callbacks write it, while onProgressUpdate reads it on the UI thread.
     */
    private static ConcurrentHashMap<String, TagRecord> epcToReadDataMap = new ConcurrentHashMap<>();
    /**
     * Holds the most recently started read. The static listeners and StopReadingTask reach the
     * running read through this field, so starting a new read redirects them.
     */
    private static ReadThread readThread;
    public RFIDUtil(Activity activity, int activityId) {
        this.activity = activity;
        this.activityId = activityId;
    }
    /**
     * Only MainActivity starts a connection, because the casts require MainActivity. The flag is
     * set only when the connection task completes, so calls made before then start another task.
     */
    public void startConnectingToSargas(){
        if(!connectedToSargas){
            String query = "tmr://10.0.0.9";
            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                ReaderConnectionThread readerConnectionThread = new ReaderConnectionThread(query, true,
                        ((MainActivity)activity).dialogUtil, ((MainActivity)activity).mainUIHelper);
                readerConnectionThread.execute();
            }
        }
    }
    public boolean isConnectedToSargas(){
        return connectedToSargas;
    }
    /**
     * Returns whatever instance it created. That is null if Reader.create threw, and otherwise the
     * instance, even if connect or the region setup failed, because every exception is caught and
     * only printed here.
     */
    private static Reader connect(String uriString) {
        Reader reader = null;
        try {
            // Create the reader and connect to it.
            reader = Reader.create(uriString);
            reader.connect();
            // Use the first supported region if none is set.
            if (Reader.Region.UNSPEC == (Reader.Region) reader.paramGet("/reader/region/id")) {
                Reader.Region[] supportedRegions = (Reader.Region[]) reader.paramGet("/reader/region/supportedRegions");
                // An empty region list throws inside this same try. The region is then left unset,
                // and the reader is still returned.
                if (supportedRegions.length < 1) {
                    throw new Exception("Reader doesn't support any regions");
                } else {
                    reader.paramSet("/reader/region/id", supportedRegions[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reader;
    }
    /**
     * Requires a connected reader. If reader is null, paramGet throws, the catch prints the error,
     * and no read starts. The read thread starts before the duration lookup, so a failure in that
     * lookup or cast leaves a read running with no stop timer.
     */
    public void startReadingTags() {
        try {
            String readerModel = (String) reader.paramGet("/reader/version/model");
            if (readerModel.equalsIgnoreCase("M6e Micro")
                    || readerModel.equalsIgnoreCase("sargas")) {
                /**Enable both the ports */
                SimpleReadPlan simplePlan = new SimpleReadPlan(new int[] { 1, 2 }, TagProtocol.GEN2);
                reader.paramSet("/reader/read/plan", simplePlan);
            }
            /** Start reading tags */
            readThread = new ReadThread(true, activity, activityId);
            readThread.execute();
            Timer stopReadingTimer = new Timer();
            int duration = ((MainActivity)activity).truckState.getInt("rfidReadDuration");
            // The stored value is in seconds and Timer wants milliseconds. For example, a
            // rfidReadDuration of 3 becomes 3000, so StopReadingTask runs 3 s after the read
            // starts.
            duration = duration * 1000;
            stopReadingTimer.schedule(new StopReadingTask(), duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Empties the current collections in place, which also empties any map reference handed out
     * earlier.
     */
    private static void clearTagRecords() {
        addedEPCRecords.clear();
        epcToReadDataMap.clear();
    }
    @SuppressLint("StaticFieldLeak")
    public static class ReadThread extends AsyncTask<Void, Integer, ConcurrentHashMap<String, TagRecord>> {
        private boolean async;
        private Activity activity;
        private int activityId;
        /**
         * Static, so every instance shares it. Either the catch in doInBackground or the exception
         * listener sets it, and onPostExecute checks it.
         */
        private static boolean exceptionOccur = false;
        // Reading flag.
        private static volatile boolean reading = true;
        /**
         * These listener objects are shared by every ReadThread. Each async read adds them and
         * removes them again.
         */
        static ReadExceptionListener exceptionListener = new TagReadExceptionReceiver();
        static ReadListener readListener = new PrintListener();
        ReadThread(boolean async, Activity activity, int activityId) {
            this.async = async;
            this.activity = activity;
            this.activityId = activityId;
        }
        @Override
        protected void onPreExecute() {
            // Because the old collections are cleared before new ones replace them, a map returned
            // by an earlier read is emptied too, and this read starts fresh.
            clearTagRecords();
            addedEPCRecords = new ArrayList<>();
            epcToReadDataMap = new ConcurrentHashMap<>();
            // Resets the flag, so a failure in a previous read does not send this read down the
            // disconnect path.
            exceptionOccur = false;
        }

        @Override
        protected ConcurrentHashMap<String, TagRecord> doInBackground(Void... params) {
            try {
                    // startReadingTags passes true, so reads started there take this branch.
                    if (async) {
                        // This must come before refreshReadRate and the wait loop. Otherwise a
                        // false left behind by the previous StopReadingTask would end both at
                        // once.
                        setReading(true);
                        // Register the read exception listener.
                        reader.addReadExceptionListener(exceptionListener);
                        // Before an asynchronous read, we need to register a listener to receive the tag data
                        reader.addReadListener(readListener);
                        // This begins an asynchronous read.
                        reader.startReading();
                        refreshReadRate();
                        // Polls every 5 ms until StopReadingTask or the exception listener clears
                        // the flag.
                        while (isReading()) {
                            Thread.sleep(5);
                        }
                        // Stopping and then unregistering keeps the next read's addReadListener
                        // from registering these listeners twice.
                        reader.stopReading();
                        reader.removeReadListener(readListener);
                        reader.removeReadExceptionListener(exceptionListener);
                    } else {
                        // This begins a synchronous read. Returns array of any tags read.
                        TagReadData[] tagReads = reader.read(((MainActivity)activity).truckState.getInt("rfidReadDuration"));
                        for (TagReadData tr : tagReads) {
                            parseTag(tr);
                        }
                        if (tagReads.length > 0) {
                            // Picks the first tag returned, not the one with the highest count.
                            setTagInMainActivity(tagReads[0].getTag().epcString());
                        }
                    }
            } catch (Exception e) {
                exceptionOccur = true;
                e.printStackTrace();
            }
            // Returns the static map, which AsyncTask passes to onPostExecute.
            return epcToReadDataMap;
        }
        /**
         * Calls publishProgress(0) every 900 ms on a separate thread while reading, so the top tag
         * is recomputed about once a second even when no new tags arrive. The thread exits after
         * the first sleep that follows the flag being cleared.
         */
        private void refreshReadRate() {
            new Thread(() -> {
                while (isReading()) {
                    try {
                        Thread.sleep(900);
                        publishProgress(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        /**
         * Adds up read counts per EPC. For example, a tag reported with count 3 and then with
         * count 2 ends with readCount 5. Each call publishes progress, so every tag read also
         * triggers a recompute on the UI thread.
         */
        private void parseTag(TagReadData tr) {
            String epcString = tr.getTag().epcString();
            if (epcToReadDataMap.keySet().contains(epcString)) {
                TagRecord tempTR = epcToReadDataMap.get(epcString);
                tempTR.readCount += tr.getReadCount();
            } else {
                TagRecord tagRecord = new TagRecord();
                tagRecord.setReadCount(tr.getReadCount());
                epcToReadDataMap.put(epcString, tagRecord);
            }
            publishProgress(0);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The value -1 comes from TagReadExceptionReceiver when a read fails, and it skips the
            // recompute. Any other value rescans the map.
            if (progress[0] != -1) {
                finishAsyncRead(epcToReadDataMap);
            }
        }
        @Override
        protected void onPostExecute(ConcurrentHashMap<String, TagRecord> epcToReadDataMap) {
            // After a failure, no tag is chosen from the partial results.
            if (exceptionOccur) {
                disconnectReader();
            } else {
                finishAsyncRead(epcToReadDataMap);
            }
        }
        private static void disconnectReader() {
        }
        /**
         * Scans for the strictly greatest readCount. Since maxCount starts at 0, tags with a count
         * of 0 are never chosen, and on a tie the EPC met first in the map's iteration wins. An
         * empty map leaves the result as "", so nothing is set.
         */
        private void finishAsyncRead(ConcurrentHashMap<String, TagRecord> epcToReadDataMap){
            try {
                Set<String> epcKeySet = epcToReadDataMap.keySet();
                String tagWithHighestCount = "";
                int maxCount = 0;
                for (String epcString : epcKeySet) {
                    TagRecord tagRecordData = epcToReadDataMap.get(epcString);
                    if (tagRecordData.readCount > maxCount){
                        maxCount = tagRecordData.readCount;
                        tagWithHighestCount = epcString;
                    }
                }
                if (!(tagWithHighestCount.equals(""))){
                    setTagInMainActivity(tagWithHighestCount);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        static boolean isReading() {
            return reading;
        }
        /**
         * Writes the static flag, so the change affects every instance and the polling loops of
         * the current read.
         */
        void setReading(boolean reading) {
            ReadThread.reading = reading;
        }
        private void setTagInMainActivity(String tag) {
            int activityId = this.activityId;
        }
        static class TagReadExceptionReceiver implements ReadExceptionListener {
            @Override
            public void tagReadException(Reader r, ReaderException re) {

                // The listed messages are tolerated and the read goes on. Any other error marks
                // the read as failed, stops the polling, and publishes -1.
                if (!(re.getMessage().equalsIgnoreCase("No connected antennas found") ||
                        re.getMessage().contains("The module has detected high return loss") ||
                        re.getMessage().contains("Tag ID buffer full") ||
                        re.getMessage().contains("No tags found"))) {
                    exceptionOccur = true;
                    readThread.setReading(false);
                    readThread.publishProgress(-1);
                }
            }
        }
        static class PrintListener implements ReadListener {
            @Override
            public void tagRead(Reader r, TagReadData tr) {
                readThread.parseTag(tr);
            }
        }
    }
    /**
     * Non-static inner class that the Timer runs once on its own thread. It clears the flag
     * through whichever ReadThread is current when it fires.
     */
    public class StopReadingTask extends TimerTask {
        @Override
        public void run() {
            // Set reading to false.
            readThread.setReading(false);
        }
    }

    /**
     * Connects to or destroys the shared reader off the UI thread. onPostExecute then checks the
     * model on the UI thread and sets the connected flag, or shows an alert if the check fails.
     */
    private static class ReaderConnectionThread extends AsyncTask<Void, Void, String> {

        private String uriString;
        private boolean connecting;
        private DialogUtil dialogUtil;
        private MainUIHelper mainUIHelper;

        ReaderConnectionThread(String requestedQuery, boolean connecting, DialogUtil dialogUtil, MainUIHelper mainUIHelper) {
            this.uriString = requestedQuery;
            this.connecting = connecting;
            this.dialogUtil = dialogUtil;
            this.mainUIHelper = mainUIHelper;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(Void... params) {
            // The returned text always starts with this prefix and gains the exception message
            // only on failure. onPostExecute does not use it.
            String exception = "Exception :";
            try {
                if (connecting) {
                    // connect catches its own exceptions, so a failed connection shows up here as
                    // null or an unconfigured reader rather than a thrown error.
                    reader = connect(uriString);
                } else {
                    reader.destroy();
                }
            } catch (Exception e) {
                exception += e.getMessage();
                e.printStackTrace();
            }
            return exception;
        }
        @Override
        protected void onPostExecute(String exception) {
            try {
                // A null reader or a failed query throws and leads to the alert. A reader whose
                // model does not match leaves the flag false without any alert.
                String readerModel = (String) reader.paramGet("/reader/version/model");
                connectedToSargas = readerModel.toLowerCase().contains("sargas");
            } catch (Exception e) {
                dialogUtil.showAlert("Could Not Connect To RFID Reader", "OK", 40, "", false);
            }

        }
    }
}
