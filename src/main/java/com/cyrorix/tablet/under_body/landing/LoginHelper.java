/*
 * Logs a driver in from the landing screen. It reads the organization and location from the
 * LicenseData table, takes the user name from the driver picked earlier or from the name field,
 * and checks that both name and password are filled in. It then swaps the login controls for a
 * loading view and calls dataRequester.logIn. On success the server reply is stored locally with
 * the name and SHA-256 password hash. On a network error, the stored Driver rows are searched
 * instead. Either way a match sets the driver ID and starts the truck download; a failed fallback
 * brings the login controls back with an error.
 */
package com.cyrorix.tablet.under_body.landing;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.interfaces.VolleyCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginHelper {

    /**
     * Every read and write here goes through this activity's public fields and views, so the
     * helper keeps no login state of its own.
     */
    private LandingActivity landingActivity;

    public LoginHelper(LandingActivity landingActivity) {
        this.landingActivity = landingActivity;
    }

    public void login() {
        // Takes the first value of each LicenseData column; appending "" turns that value into a
        // String before it is sent with the login request.
        String organization =  landingActivity.sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Organization").get(0) + "";
        String location = landingActivity.sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Location").get(0) + "";
        String userName;

        // A driver picked from the list keeps driverUserName exactly as stored, while a typed name
        // is lowercased, so only typed names are case-normalised; the password is never changed.
        if (landingActivity.clickedOnDriverName) {
            userName = landingActivity.driverUserName;
        } else {
            final EditText userNameEdit = landingActivity.findViewById(R.id.driver);
            userName = userNameEdit.getText().toString().toLowerCase();
        }

        final String finalUserName = userName;
        final EditText passwordEdit = landingActivity.findViewById(R.id.password);
        final String password = passwordEdit.getText().toString();

        // The name is checked before the password, so when both are empty only the name message is
        // shown.
        if (finalUserName.equals("")) {
            landingActivity.setErrorMessage("Please Enter a Name");
        } else if (password.equals("")) {
            landingActivity.setErrorMessage("Please Enter a Password");
        } else {
            // show loading image
            landingActivity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            // These controls stay hidden until the error path below shows them again; the success
            // path does not restore them.
            landingActivity.findViewById(R.id.login).setVisibility(View.INVISIBLE);
            landingActivity.findViewById(R.id.go_back_login_button).setVisibility(View.INVISIBLE);
            landingActivity.findViewById(R.id.login_icons).setVisibility(View.INVISIBLE);

            TextView loginStatus =  landingActivity.findViewById(R.id.login_status);
            loginStatus.setText(landingActivity.getResources().getString(R.string.logging_in));

            landingActivity.dataRequester.logIn(new VolleyCallback() {
                @Override
                public void onVolleySuccess(JSONArray result) {
                    try {
                        // Only the first element of the reply is used. Any exception in this block
                        // is just printed, so the loading view stays up and no driver ID is set.
                        JSONObject loginData = (JSONObject) result.get(0);
                        String hashedPassword = landingActivity.dataRequester.SHA256(password);
                        // The ID lookup runs before writeLoginDataToSQLite, so it sees only rows
                        // stored before this reply, and its result is passed into that write.
                        String newDriverID = landingActivity.sqliteUtil.getDriverID(finalUserName, hashedPassword);

                        // Add username and password to login data
                        loginData.put("Username", finalUserName);
                        loginData.put("Password", hashedPassword);

                        landingActivity.dataRequester.writeLoginDataToSQLite(loginData, newDriverID);

                        // An empty ID leaves driverID unchanged and starts no truck download, even
                        // though the login data was still written above.
                        if (!newDriverID.equals("")) {
                            landingActivity.driverID = newDriverID;
                            landingActivity.dataRequester.setDriverID(landingActivity.driverID);
                            landingActivity.downloadingTrucksFromScaleApi = true;
                            landingActivity.dataRequester.getAllTrucks();

                            landingActivity.downloadingTrucksBeforeScanning = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onVolleyError(VolleyError error) {

                    boolean driverIsPastDriver = false;

                    // Any exception while reading or comparing the stored rows is printed, and the
                    // code falls through to the error display below with driverIsPastDriver still
                    // false.
                    try {
                        // Fall back to drivers stored locally when the server can't be reached
                        JSONArray pastDrivers = landingActivity.sqliteUtil.getDataFromSQLiteTable("Driver", true);

                        final String hashedPassword = landingActivity.dataRequester.SHA256(password);

                        // The loop does not break, so each matching row sets driverID and calls
                        // getAllTrucks again, and the last match's _id is the one kept.
                        for (int i = 0; i < pastDrivers.length(); i++) {
                            // The typed name and a fresh hash of the typed password must both
                            // equal a stored row's values, the same hash form written on a
                            // successful online login.
                            if (((JSONObject) pastDrivers.get(i)).get("Username").equals(finalUserName) &&
                                    ((JSONObject) pastDrivers.get(i)).get("Password").equals(hashedPassword)) {
                                landingActivity.driverID =  ((JSONObject) pastDrivers.get(i)).get("_id").toString();
                                landingActivity.dataRequester.setDriverID(landingActivity.driverID);
                                landingActivity.downloadingTrucksFromScaleApi = true;
                                landingActivity.dataRequester.getAllTrucks();

                                landingActivity.downloadingTrucksBeforeScanning = true;
                                driverIsPastDriver = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!driverIsPastDriver) {
                        landingActivity.setErrorMessage("ERROR #105: Check your internet connection");
                        landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        landingActivity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
                        landingActivity.findViewById(R.id.login).setVisibility(View.VISIBLE);
                        // The go-back button is shown again only when there is a driver list to go
                        // back to.
                        if (landingActivity.drivers.size() > 0) {
                            landingActivity.findViewById(R.id.go_back_login_button).setVisibility(View.VISIBLE);
                        }
                        landingActivity.findViewById(R.id.login_icons).setVisibility(View.VISIBLE);
                    }
                }
            }, userName, password, organization, location);
        }
    }
}
