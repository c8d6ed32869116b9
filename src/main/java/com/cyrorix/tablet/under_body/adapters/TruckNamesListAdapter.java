/*
 * Lists meters by their decimal ID, with a six-digit uppercase hex form and a display name. The
 * name is editable unless the adapter was built for data collection. On a view's first bind, the
 * name is looked up in allData by the "Meter" ID, falling back to the cursor's own "Name". In edit
 * mode, a watcher writes each name change back to allData through updateAllData. allData has to be
 * set before the first bind, because the name lookup reads it. Each row is its own view type, so a
 * view keeps its own meter.
 */
package com.cyrorix.tablet.under_body.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckNamesListAdapter extends CursorAdapter {

    public Cursor cursor;
    public JSONArray allData;
    /**
     * Chosen at construction: true shows names in a read-only text view, and false shows them in
     * an editable field with a watcher.
     */
    private boolean dataCollection;
    List<Integer> setPositions = new ArrayList<>();
    public TruckNamesListAdapter(Context context, Cursor c, boolean dataCollect) {
        super(context, c, 0);
        this.dataCollection = dataCollect;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The two layouts differ in which name view the row uses; bindView fills only the one that
        // matches this flag.
        if(dataCollection)
        {
            return LayoutInflater.from(context).inflate(R.layout.truck_name_data_collection_list_item, parent, false);
        }
        else {

            return LayoutInflater.from(context).inflate(R.layout.truck_name_list_item, parent, false);
        }
    }


    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        this.cursor = cursor;
        final TextView idText = (TextView) view.findViewById(R.id.list_license_id_text);
        final TextView hexIDText = (TextView) view.findViewById(R.id.list_hex_id_text);
        final EditText nameEdit = (EditText) view.findViewById(R.id.list_app_name_edit);
        final TextView nameText = (TextView) view.findViewById(R.id.list_app_name_text);

        //Populate Text Boxes once per view, which the tag marks, so a cleared name is not refilled.
        if(view.getTag() == null)
        {
            // The "Meter" column is the decimal ID; it must parse as an int for getHexID, and it
            // becomes the tag that marks this view as filled.
            String licenseID = cursor.getString(cursor.getColumnIndexOrThrow("Meter"));
            view.setTag(licenseID);
            // A name stored in allData wins over the cursor's name, so edits kept in allData show
            // again when a new view is bound.
            String BTAppName = getValueAtId(licenseID, "Name");
            if(BTAppName.equals(""))
            {
                BTAppName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            }
            idText.setText(licenseID);
            // 4660 shows as "Hex: 001234" and 700 as "Hex: 0002BC".
            hexIDText.setText("Hex: " + getHexID(licenseID));
            setPositions.add(cursor.getPosition());

            if(dataCollection)
            {
                nameText.setText(BTAppName);
            }
            else
            {


                nameEdit.setText(BTAppName);

                // Added only once per view, because it sits inside the first-bind block.
                nameEdit.addTextChangedListener (new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String updatedName = nameEdit.getText().toString();
                        // Two getParent steps reach the row layout that holds the ID label, so the
                        // layout must keep that nesting.
                        TextView licenseView = (TextView) ((View) nameEdit.getParent().getParent()).findViewById(R.id.list_license_id_text);
                        String licenseID = licenseView.getText().toString();
                        updateAllData("Name", ""+updatedName, licenseID);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }
                });
            }

        }
    }

    @Override
    public int getViewTypeCount() {
        // A list rejects a count below one, as an empty cursor would give.
        return Math.max(1, getCount());
    }
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Sets column on every allData object whose "Meter" equals licenseID, then replaces allData
     * with an array of the same objects, keeping their order.
     */
    public void updateAllData(String column, String newValue, String licenseID)
    {
        JSONArray newData = new JSONArray();
        for(int i = 0; i < allData.length(); i++)
        {
            try {
                JSONObject currentObject = (JSONObject) allData.get(i);
                if(currentObject.get("Meter").equals(licenseID)) {
                    currentObject.put(column,newValue);
                }
                newData.put(currentObject);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        allData = newData;
    }

    /**
     * Returns col from the first object whose "Meter" equals licenseID, or "" when none matches;
     * the value found must be a String, or the cast throws.
     */
    String getValueAtId(String licenseID, String col)
    {
        for(int i = 0; i < allData.length(); i++)
        {
            try {
                JSONObject currentObject = (JSONObject) allData.get(i);
                if(currentObject.get("Meter").equals(licenseID)) {
                    return (String)currentObject.get(col);
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        return "";
    }

    String getHexID(String licenseID)
    {
        // Converts the decimal ID to uppercase hex and right-aligns it into six zero characters,
        // so "2BC" becomes "0002BC".
        String hexID = Integer.toString(Integer.parseInt(licenseID), 16).toUpperCase();
        char[] emptyHex = new char[]{'0','0','0','0','0','0'};
        int startingIndex = emptyHex.length - hexID.length();
        if(startingIndex >= 0) {
            for (int i = startingIndex; i < emptyHex.length; i++) {
                emptyHex[i] = hexID.charAt(i - startingIndex);
            }
        }
        return new String(emptyHex);
    }


}
