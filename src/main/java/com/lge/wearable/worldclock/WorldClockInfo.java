/*
 * Holds one city's time zone and formats its current time for a card: a localized day label, the
 * time with separate AM/PM text, the offset from the device's zone and a day/night state. Two
 * calendars, one in the city's zone and one in the default zone, are set together by refreshTime.
 * The getters read those stored instants, so callers must refresh before reading. The time pattern
 * is rebuilt from the locale and the 24-hour setting on every refresh or rename, so setting
 * changes appear at the next update.
 */
package com.lge.wearable.worldclock;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WorldClockInfo {
    private Context mContext;
    private Resources mResources;
    private String mCityID;
    private String mCityName;
    private String mTimeZoneID;
    private TimeZone mTimeZone;
    private Calendar mCalendar;
    private Calendar mDefaultCalendar;
    private String mTimePattern, mDayPattern;
    private boolean mPreAmPm = false, mPostAmPm = false, mIs24HourFormat = false;

    public WorldClockInfo(Context context, String cityID, String name, String tzID) {
        mContext = context;
        mResources = context.getResources();
        mCityID = cityID;
        mCityName = name;
        mTimeZoneID = tzID;
        mTimeZone = TimeZone.getTimeZone(tzID);
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(mTimeZone);
        mDefaultCalendar = Calendar.getInstance();
        mDefaultCalendar.setTimeZone(TimeZone.getDefault());
        updateHourFormat();
    }

    private void updateHourFormat() {
        Locale l = Locale.getDefault();
        mIs24HourFormat = DateFormat.is24HourFormat(mContext);
        mTimePattern = DateFormat.getBestDateTimePattern(l, mIs24HourFormat ? "Hm" : "hm");
        mDayPattern = DateFormat.getBestDateTimePattern(l, "MMMd");

        // The AM/PM marker is detected at either end and stripped so the card can show it in its
        // own view. For example, the pattern "h:mm a" sets mPostAmPm to true and leaves the time
        // pattern "h:mm".
        mPreAmPm = (mTimePattern.charAt(0) == 'a');
        mPostAmPm = (mTimePattern.charAt(mTimePattern.length() - 1) == 'a');
        mTimePattern = mTimePattern.replace("a", "").trim();
    }

    public String getCityID() {
        return mCityID;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String name) {
        mCityName = name;
        updateHourFormat();
    }

    public void refreshTime() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mDefaultCalendar.setTimeInMillis(System.currentTimeMillis());
        updateHourFormat();
    }

    public String getDayDiff() {
        String dayDiff = null;
        // Fixed-width year-month-day digit strings compare lexicographically in date order, so a
        // negative result means the city is on an earlier calendar day than the device.
        String local = (String) DateFormat.format("yyyyMMdd", mDefaultCalendar);
        String city = (String) DateFormat.format("yyyyMMdd", mCalendar);
        int ret = city.compareTo(local);
        if (ret < 0) {
            dayDiff = mResources.getString(R.string.DiffDate_X01);
        } else if (ret > 0) {
            dayDiff = mResources.getString(R.string.tomorrow);
        } else {
            dayDiff = mResources.getString(R.string.today);
        }
        return dayDiff;
    }

    public String getPreAmPmText() {
        // Returns "" in 24-hour format or when the marker is not at the start, which makes the
        // card hide the view.
        return (mPreAmPm && !mIs24HourFormat) ? (String) DateFormat.format("a", mCalendar) : "";
    }

    public String getPostAmPmText() {
        return (mPostAmPm && !mIs24HourFormat) ? (String) DateFormat.format("a", mCalendar) : "";
    }

    public String getTimeText() {
        return (String) DateFormat.format(mTimePattern, mCalendar);
    }

    public String getDiffText() {
        String diff = "";
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Both offsets are taken at the current instant, so daylight saving in either zone is
        // included.
        long diffTime = mTimeZone.getOffset(now) - tz.getOffset(now);
        boolean back = diffTime < 0;
        // number of whole minutes between the two zones
        int minutes = (int) Math.abs(diffTime / (60 * 1000));
        int h = minutes / 60;
        int m = minutes % 60;
        if (back) {
            if (h == 0) { // behind
                if (m != 0) {
                    diff = mResources.getString(R.string.worldclock_minutes_behind, m);
                }
            } else {
                if (m == 0) {
                    diff = mResources.getString(R.string.worldclock_hours_behind, h);
                } else {
                    // Both the hour count and the leftover minutes are passed to the format.
                    diff = mResources.getString(R.string.worldclock_hours_minutes_behind, h, m);
                }
            }
        } else { // ahead
            if (h == 0) {
                if (m != 0) {
                    diff = mResources.getString(R.string.worldclock_minutes_ahead, m);
                }
            } else {
                if (m == 0) {
                    diff = mResources.getString(R.string.worldclock_hours_ahead, h);
                } else {
                    diff = mResources.getString(R.string.worldclock_hours_minutes_ahead, h, m);
                }
            }
        }
        return diff;
    }

    public boolean isNight() {
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        // Hours 6 through 17 in the city's zone count as day.
        if (hour < 6 || hour >= 18) {
            return true;
        } else {
            return false;
        }
    }

}
