/*
 * Binds rows from a meter cursor into list items that show a display name, the Bluetooth address
 * with decimal and hex serial, the Bluetooth name and a signal-strength icon. bindView works out
 * both serial forms from whichever source the row offers, then looks up a display name in
 * currentMeterData by decimal serial. If no name matches, it shows the Bluetooth name instead.
 * setCurrentMeterData has to be called before rows bind, because bindView reads that array on
 * every row.
 */
package com.cyrorix.tablet.under_body.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeterListAdapter extends CursorAdapter {

    /**
     * Holds the last cursor handed to bindView, which must supply the meterBTName,
     * meterSerialNumber, meterAddress and meterStrength columns.
     */
    public Cursor cursor;
    /**
     * Objects whose "Meter" value is a decimal serial and whose "Name" value is the name to show
     * for that meter.
     */
    private JSONArray currentMeterData;

    public MeterListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    public void setCurrentMeterData(JSONArray currentMeterData) {
        this.currentMeterData = currentMeterData;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.meter_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any failure below, such as a missing column, a non-numeric strength or unset meter data,
        // is printed and ends the bind, so the row keeps whatever text it showed before.
        try {

            this.cursor = cursor;
            String meterBTName = cursor.getString(cursor.getColumnIndexOrThrow("meterBTName"));
            String meterSerialNumber;
            String meterHexSerialNumber;
            // A Bluetooth name holding "x" carries the serial in hex after the first "x":
            // "…x1A2B3C" gives hex "1A2B3C" and decimal "1715004".
            if(meterBTName.contains("x"))
            {
                meterHexSerialNumber = meterBTName.split("x")[1];
                meterSerialNumber = "" + Integer.parseInt(meterHexSerialNumber.trim(),16);
            }
            else {
                meterSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("meterSerialNumber"));
                // Without a hex part in the name, the decimal serial comes from its column: 4660
                // gives hex "001234".
                meterHexSerialNumber = getHexID(meterSerialNumber);
            }
            String meterAppName = "";
            // The loop does not stop at a match, so if several entries share a serial, the last
            // one's name is shown.
            for(int i = 0; i < currentMeterData.length(); i++)
            {
                JSONObject meter = (JSONObject)currentMeterData.get(i);
                String tempSerialNumber = meter.get("Meter").toString();
                if(tempSerialNumber.equals(meterSerialNumber))
                {
                    meterAppName = meter.get("Name").toString();
                }
            }
            if(meterAppName.equals(""))
            {
                meterAppName = meterBTName;
            }

            String meterAddress = cursor.getString(cursor.getColumnIndexOrThrow("meterAddress"));
            String meterStrength = cursor.getString(cursor.getColumnIndexOrThrow("meterStrength"));
            TextView appName = (TextView) view.findViewById(R.id.meterName);
            appName.setText(meterAppName);
            TextView mac = (TextView) view.findViewById(R.id.meterAddress);
            meterAddress+= " (SN: "+meterSerialNumber + ", Hex: " + meterHexSerialNumber + ")";
            mac.setText(meterAddress);
            TextView BTName = (TextView) view.findViewById(R.id.meterBTName);
            BTName.setText(meterBTName);
            // The strength column is stored as text and must parse as an int to pick an icon.
            setIconsForItems(Integer.parseInt(meterStrength), view);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void setIconsForItems(int i, View view)
    {

        ImageView strengthIcon = (ImageView) view.findViewById(R.id.strengthIcon);
        // Thresholds run from strongest to weakest, each exclusive: -50 falls to level 3, -65 to
        // level 2, and -80 or lower to level 0.
        if(i > -50)//4
        {
            strengthIcon.setImageResource(R.drawable.bluetooth_strength_4);
        } else if( i > -60)//3
        {
            strengthIcon.setImageResource(R.drawable.bluetooth_strength_3);
        } else if(i > -70)//2
        {
            strengthIcon.setImageResource(R.drawable.bluetooth_strength_2);
        } else if( i > -80)//1
        {
            strengthIcon.setImageResource(R.drawable.bluetooth_strength_1);
        } else//0
        {
            strengthIcon.setImageResource(R.drawable.bluetooth_strength_0);
        }
    }

    private String getHexID(String serialNumber)
    {
        String hexID = Integer.toHexString(Integer.parseInt(serialNumber));
        // The hex string is left-padded with zeros to six characters, so "2bc" (700) becomes
        // "0002bc", while six or more digits return unchanged in lowercase.
        if(hexID.length() < 6)
        {
            char[] emptyHex = new char[]{'0','0','0','0','0','0'};
            int startingIndex = emptyHex.length - hexID.length();
            for(int i = startingIndex; i < emptyHex.length; i++)
            {
                emptyHex[i] = hexID.charAt(i - startingIndex);
            }
            return new String(emptyHex);
        }
        return hexID;
    }
}
