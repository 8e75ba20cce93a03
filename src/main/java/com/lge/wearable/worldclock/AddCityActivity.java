/*
 * Turns a city name from a RemoteInput reply into a world clock entry, then asks WorldClockService
 * to redisplay the cards. WorldClockApplication matches the name to a city ID. An unmatched name
 * shows a toast and ends the activity without starting the service. A city that is already listed
 * is removed and re-added, so it ends up last in the list.
 */
package com.lge.wearable.worldclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class AddCityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The results are null when the activity is launched without a reply; then no city is
        // added and only the cards are shown again.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());

        String cityName = null;
        if (remoteInput != null) {
            cityName = (String) remoteInput.getCharSequence("cityName");
        }

        Log.d("AddCityActivity", "City name = " + cityName);

        if (cityName != null) {
            WorldClockApplication app = (WorldClockApplication) getApplicationContext();
            String cityID = app.getCityIDFromCityName(cityName);
            if (cityID == null) {
                Log.d("AddCityActivity", "No match found.");
                Toast.makeText(this, R.string.worldclock_no_match_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            ArrayList<WorldClockInfo> list = app.getWorldClockList();
            boolean alreadyAdded = false;
            // Removing during a for-each works here only because break follows at once; going on
            // with the loop after remove would throw ConcurrentModificationException.
            for (WorldClockInfo info : list) {
                if (cityID.equals(info.getCityID())) {
                    list.remove(info);
                    alreadyAdded = true;
                    break;
                }
            }

            if (alreadyAdded) {
                Log.d("AddCityActivity", "Already added.");
                Toast.makeText(this, R.string.worldclock_already_added, Toast.LENGTH_SHORT).show();
            }
            app.addWorldClock(cityID);
        }

        Intent i = new Intent("com.lge.wearable.worldclock.SHOW");
        i.setClass(this, WorldClockService.class);
        startService(i);
        finish();
    }
}
