/*
 * Receives the result of an asynchronous Volley request: a JSON array on success, otherwise the
 * error.
 */
package com.cyrorix.tablet.under_body.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface VolleyCallback {

    void onVolleySuccess(JSONArray jsonArray);

    void onVolleyError(VolleyError error);
}
