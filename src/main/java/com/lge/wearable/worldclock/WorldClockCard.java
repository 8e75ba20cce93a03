/*
 * Shows one world clock as a full-screen card, picked from the shared list in
 * WorldClockApplication by the cardIndex extra. A Handler runnable refreshes the date, time, AM/PM
 * labels, city name, offset text and day/night image. It then reschedules itself for the next
 * minute boundary. onResume starts the cycle at once and onPause cancels it, so updates run only
 * while the card is visible.
 */
package com.lge.wearable.worldclock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WorldClockCard extends Activity {
    private WorldClockInfo mWorldClockInfo = null;
    private TextView mDate, mTime, mCity, mDiff, mPreAmpm, mPostAmpm;
    private ImageView mDayNight;
    private Handler mHandler = new Handler();
    /**
     * When no entry was found for the index, the runnable does nothing and stops rescheduling,
     * leaving the layout's default content.
     */
    private Runnable mUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            if (null != mWorldClockInfo) {
                // The getters called after this line format the time stored here.
                mWorldClockInfo.refreshTime();
                String preAmPm = mWorldClockInfo.getPreAmPmText();
                String postAmPm = mWorldClockInfo.getPostAmPmText();
                mDate.setText(mWorldClockInfo.getDayDiff());
                mTime.setText(mWorldClockInfo.getTimeText());
                if (!"".equals(preAmPm)) {
                    mPreAmpm.setVisibility(View.VISIBLE);
                    mPreAmpm.setText(preAmPm);
                } else {
                    mPreAmpm.setVisibility(View.GONE);
                }
                if (!"".equals(postAmPm)) {
                    mPostAmpm.setVisibility(View.VISIBLE);
                    mPostAmpm.setText(postAmPm);
                } else {
                    mPostAmpm.setVisibility(View.GONE);
                }
                mCity.setText(mWorldClockInfo.getCityName());
                mDiff.setText(mWorldClockInfo.getDiffText());
                mDayNight.setImageResource(mWorldClockInfo.isNight() ? R.drawable.worldclock_night
                        : R.drawable.worldclock_day);

                // schedule the next update at the start of the next minute
                long now = System.currentTimeMillis();
                // Delays until the next whole minute. If 45,000 ms of the current minute have
                // passed, the next run comes 15,000 ms later; exactly on a boundary the delay is a
                // full 60,000 ms.
                mHandler.postDelayed(mUpdateRunnable, 60000 - now % 60000);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worldclock_card);
        mDate = (TextView) findViewById(R.id.text_date);
        mTime = (TextView) findViewById(R.id.text_time);
        mPreAmpm = (TextView) findViewById(R.id.text_pre_ampm);
        mPostAmpm = (TextView) findViewById(R.id.text_post_ampm);
        mCity = (TextView) findViewById(R.id.text_city);
        mDiff = (TextView) findViewById(R.id.text_time_diff);
        mDayNight = (ImageView) findViewById(R.id.image_daynight);

        Bundle extras = getIntent().getExtras();
        int idx = -1;
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without cardIndex show the
            // first entry; no extras at all leave -1.
            idx = extras.getInt("cardIndex");
        }

        ArrayList<WorldClockInfo> infos = ((WorldClockApplication)getApplicationContext()).getWorldClockList();
        // The index is checked against the list as it is now; an out-of-range index leaves
        // mWorldClockInfo null.
        if (idx >= 0 && idx < infos.size()) {
            mWorldClockInfo = infos.get(idx);
        }
        if (mWorldClockInfo == null) {
            Log.w("WorldClockCard", "WorldClockInfo doesn't exist. (idx=" + idx + ")");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.post(mUpdateRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateRunnable);
    }
}
