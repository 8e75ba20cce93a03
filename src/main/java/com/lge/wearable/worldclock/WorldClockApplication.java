/*
 * Holds the app-wide city tables and the user's world clock list, which every activity reads
 * through getApplicationContext. City IDs, names and time zones come from three parallel
 * string-array resources. Names are also indexed by a normalized key so free-text input can be
 * matched. The list is loaded from SharedPreferences at startup and written back on every add,
 * delete or clear. A locale change reloads the names and tells WorldClockService to refresh.
 */
package com.lge.wearable.worldclock;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class WorldClockApplication extends Application {
    private String[] mCityNameArray;
    /**
     * Maps a normalized name (accents removed, spaces dropped, lower case) to its city ID for
     * getCityIDFromCityName.
     */
    private HashMap<String, String> mCityIDs = new HashMap<String, String>();
    private HashMap<String, String> mCitiesNames = new HashMap<String, String>();
    private HashMap<String, String> mCitiesTimeZone = new HashMap<String, String>();
    private ArrayList<WorldClockInfo> mWorldClockList = new ArrayList<WorldClockInfo>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WorldClockApplication", "Created.");
        Resources res = getResources();
        String[] cityID = res.getStringArray(R.array.cities_id);
        String[] cityName = res.getStringArray(R.array.cities_names);
        String[] cityTimeZone = res.getStringArray(R.array.cities_tz);
        int size = cityID.length;
        for (int i = 0; i < size; i++) {
            // Normalization turns, for example, "São Paulo" into "saopaulo", so differences in
            // accents, spacing and case in the input do not block a match.
            mCityIDs.put(Normalizer.normalize(cityName[i], Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll(" ", "")
                    .toLowerCase(), cityID[i]);
            mCitiesNames.put(cityID[i], cityName[i]);
            mCitiesTimeZone.put(cityID[i], cityTimeZone[i]);
        }

        mCityNameArray = cityName;
        // Sorting comes after the loop because it reorders cityName in place; sorting first would
        // pair names with the wrong IDs and time zones.
        Arrays.sort(mCityNameArray);

        SharedPreferences pref = getSharedPreferences("WorldClock", MODE_PRIVATE);
        // The stored value is a comma-separated list of city IDs. An empty or absent value splits
        // into a single empty string, which the check below skips.
        String[] list = pref.getString("cityList", "").split("\\,");
        for (int i = 0; i < list.length; i++) {
            if (!"".equals(list[i])) {
                mWorldClockList.add(new WorldClockInfo(this, list[i], mCitiesNames.get(list[i]),
                        mCitiesTimeZone.get(list[i])));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("WorldClockApplication", "Configuration changed.");
        Resources res = getResources();
        String[] cityID = res.getStringArray(R.array.cities_id);
        String[] cityName = res.getStringArray(R.array.cities_names);
        int size = cityID.length;
        mCityIDs.clear();
        mCitiesNames.clear();
        for (int i = 0; i < size; i++) {
            mCityIDs.put(Normalizer.normalize(cityName[i], Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll(" ", "")
                    .toLowerCase(), cityID[i]);
            mCitiesNames.put(cityID[i], cityName[i]);
        }

        mCityNameArray = cityName;
        Arrays.sort(mCityNameArray);

        // Existing entries keep their ID and time zone; only their display name is replaced with
        // the one for the new locale.
        for (WorldClockInfo info : mWorldClockList) {
            info.setCityName(mCitiesNames.get(info.getCityID()));
        }

        Intent i = new Intent("com.lge.wearable.worldclock.LOCALE_CHANGED");
        i.setClass(this, WorldClockService.class);
        startService(i);
    }

    /**
     * Returns the live list, so callers' changes affect app state directly but are saved only by
     * the next add, delete or clear.
     */
    public ArrayList<WorldClockInfo> getWorldClockList() {
        return mWorldClockList;
    }

    public String[] getSortedCityList() {
        return mCityNameArray;
    }

    /**
     * Picks the longest key found anywhere inside the normalized input, so extra words around a
     * city name still match. For example, with keys "york" and "newyork", the input "New York
     * City" becomes "newyorkcity" and the 7-character key beats the 4-character one. Ties keep the
     * first key in HashMap order, no match returns null, and a null name throws from Normalizer.
     */
    public String getCityIDFromCityName(String cityName) {
        String name = Normalizer.normalize(cityName, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll(" ", "")
                .toLowerCase();
        String bestMatch = null;
        int bestLength = 0;
        Set<String> keys = mCityIDs.keySet();
        for (String key : keys) {
            int length = key.length();
            if (name.contains(key) && length > bestLength) {
                bestMatch = mCityIDs.get(key);
                bestLength = length;
            }
        }

        return bestMatch;
    }

    public void addWorldClock(String cityID) {
        WorldClockInfo info = new WorldClockInfo(this, cityID, mCitiesNames.get(cityID),
                mCitiesTimeZone.get(cityID));
        mWorldClockList.add(info);
        storeWorldClockInfos();
    }

    /**
     * Out-of-range indexes, including -1, return false without touching the list or the
     * preferences.
     */
    public boolean deleteWorldClock(int index) {
        if (index >= 0 && index < mWorldClockList.size()) {
            mWorldClockList.remove(index);
            storeWorldClockInfos();
            return true;
        } else {
            return false;
        }
    }

    public void deleteAll() {
        mWorldClockList.clear();
        storeWorldClockInfos();
    }

    /**
     * Joins the IDs with commas in list order to match the split in onCreate, so IDs must not
     * contain commas; apply() saves asynchronously.
     */
    private void storeWorldClockInfos() {
        int size = mWorldClockList.size();
        String list = "";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                list += ",";
            }
            list += mWorldClockList.get(i).getCityID();
        }

        SharedPreferences pref = getSharedPreferences("WorldClock", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cityList", list);
        editor.apply();
    }

}
