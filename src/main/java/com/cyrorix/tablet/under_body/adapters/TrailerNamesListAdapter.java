/*
 * Shows one editable row per trailer, with its name, two axle values and their aliases, and copies
 * each edit into the allData JSON array. A row's fields are filled from the cursor only once, on
 * that view's first bind. The row's trailer ID label keeps the trailer alias it was bound with.
 * Every text watcher reads that label to find the trailer's object in allData, then updateAllData
 * writes the changed field there. allData has to be assigned before any text changes. Each row is
 * its own view type, so a view stays with its own trailer.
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

public class TrailerNamesListAdapter extends CursorAdapter {


    /**
     * Holds the last cursor handed to bindView; its rows need the Name, TrailerAlias, Axle1,
     * Axle2, Axle1Alias and Axle2Alias columns.
     */
    public Cursor cursor;
    /**
     * Set by each watcher to the trailer ID of the row being edited, just before that row's change
     * is written to allData.
     */
    private String currentTrailerInFocus;
    /**
     * Objects keyed by "TrailerAlias"; edits from the rows are written into them under the column
     * names the watchers pass.
     */
    public JSONArray allData;
    /**
     * Cursor positions whose views have been filled from the cursor, in the order they were first
     * bound.
     */
    List<Integer> setPositions = new ArrayList<>();
    public TrailerNamesListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.trailer_list_item, parent, false);
    }


    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        this.cursor = cursor;
        final EditText trailerAliasEdit = (EditText) view.findViewById(R.id.trailer_alias_edit);
        final EditText axle1AliasEdit = (EditText) view.findViewById(R.id.axle1_alias_edit);
        final EditText axle2AliasEdit = (EditText) view.findViewById(R.id.axle2_alias_edit);
        final EditText trailerNameEdit = (EditText) view.findViewById(R.id.trailer_name_edit);
        final EditText axle1Edit = (EditText) view.findViewById(R.id.axle1_edit);
        final EditText axle2Edit = (EditText) view.findViewById(R.id.axle2_edit);
        final TextView trailerID = (TextView) view.findViewById(R.id.trailer_id);

        String TrailerName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
        String TrailerAlias = cursor.getString(cursor.getColumnIndexOrThrow("TrailerAlias"));
        String axle1 = cursor.getString(cursor.getColumnIndexOrThrow("Axle1"));
        String axle2 = cursor.getString(cursor.getColumnIndexOrThrow("Axle2"));
        String axle1Alias = cursor.getString(cursor.getColumnIndexOrThrow("Axle1Alias"));
        String axle2Alias = cursor.getString(cursor.getColumnIndexOrThrow("Axle2Alias"));


            // Fields are filled and watchers attached only on a view's first bind, which the tag
            // marks. Because each position has its own view type, a recycled view comes back to
            // the same row, so typed or cleared text is not overwritten from the cursor.
            if(view.getTag() == null)
            {
                // The tag holds the trailer alias, which also marks this view as already filled
                // for later binds.
                view.setTag(TrailerAlias);
                trailerNameEdit.setText(TrailerName);
                axle1Edit.setText(axle1);
                axle2Edit.setText(axle2);
                // This label keeps the alias the row was bound with, even after the alias field is
                // edited, so the watchers always find the same object in allData.
                trailerID.setText(TrailerAlias);
                trailerAliasEdit.setText(TrailerAlias);
                axle1AliasEdit.setText(axle1Alias);
                axle2AliasEdit.setText(axle2Alias);



                // The watchers below are added inside this first-bind block, so each field gets
                // exactly one watcher however often the view is rebound.
                setPositions.add(cursor.getPosition());


            // Each of the six watchers fires after its field changes and writes the whole field
            // text to one key of the matching allData object.
            trailerNameEdit.addTextChangedListener (new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s) {
                    String updatedName = trailerNameEdit.getText().toString();
                    // Three getParent steps climb from the field to the row layout that holds the
                    // trailer ID label, so the layout must keep this nesting depth.
                    TextView trailerView = (TextView) ((View) trailerNameEdit.getParent().getParent().getParent()).findViewById(R.id.trailer_id);
                    currentTrailerInFocus = trailerView.getText().toString();
                    updateAllData("Name", ""+updatedName,currentTrailerInFocus);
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

        axle1Edit.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                String updatedName = axle1Edit.getText().toString();
                TextView trailerView = (TextView) ((View) axle1Edit.getParent().getParent().getParent()).findViewById(R.id.trailer_id);
                currentTrailerInFocus = trailerView.getText().toString();
                updateAllData("Axle1", ""+updatedName,currentTrailerInFocus);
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

        axle2Edit.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                String updatedName = axle2Edit.getText().toString();
                TextView trailerView = (TextView) ((View) axle2Edit.getParent().getParent().getParent()).findViewById(R.id.trailer_id);
                currentTrailerInFocus = trailerView.getText().toString();
                updateAllData("Axle2", ""+updatedName,currentTrailerInFocus);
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

        trailerAliasEdit.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                String updatedName = trailerAliasEdit.getText().toString();
                TextView trailerView = (TextView) ((View) trailerAliasEdit.getParent().getParent().getParent()).findViewById(R.id.trailer_id);
                currentTrailerInFocus = trailerView.getText().toString();
                // Alias edits go to "tempTrailerAlias", not "TrailerAlias", so the key that
                // updateAllData matches on stays the original alias.
                updateAllData("tempTrailerAlias", ""+updatedName,currentTrailerInFocus);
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

        axle1AliasEdit.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                String updatedName = axle1AliasEdit.getText().toString();
                TextView trailerView = (TextView) ((View) axle1AliasEdit.getParent().getParent().getParent()).findViewById(R.id.trailer_id);
                currentTrailerInFocus = trailerView.getText().toString();
                updateAllData("Axle1Alias", ""+updatedName,currentTrailerInFocus);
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

        axle2AliasEdit.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                String updatedName = axle2AliasEdit.getText().toString();
                TextView trailerView = (TextView) ((View) axle2AliasEdit.getParent().getParent().getParent()).findViewById(R.id.trailer_id);
                currentTrailerInFocus = trailerView.getText().toString();
                updateAllData("Axle2Alias", ""+updatedName,currentTrailerInFocus);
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
    @Override
    public int getViewTypeCount() {
        // A list rejects a count below one, as an empty cursor would give.
        return Math.max(1, getCount());
    }
    /**
     * Positions run from 0 to getCount()-1, which keeps every type below the count from
     * getViewTypeCount as the list requires.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Sets column to newValue on every allData object whose "TrailerAlias" equals trailerID, then
     * swaps in a rebuilt array of the same objects in the same order. Duplicate aliases all get
     * the change, and a trailer ID that matches nothing leaves the values unchanged.
     */
    public void updateAllData(String column, String newValue, String trailerID)
    {
        JSONArray newData = new JSONArray();
        for(int i = 0; i < allData.length(); i++)
        {
            try {
                JSONObject currentObject = (JSONObject) allData.get(i);
                if(currentObject.get("TrailerAlias").equals(trailerID)) {
                    // put overwrites an existing key or adds a new one, which is how
                    // "tempTrailerAlias" first appears on an object.
                    currentObject.put(column,newValue);
                }
                newData.put(currentObject);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        // The new array holds the same, now changed, objects, so anyone holding the old array
        // reference also sees the change.
        allData = newData;
    }


}
