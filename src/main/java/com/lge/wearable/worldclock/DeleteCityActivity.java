/*
 * Deletes the world clock at the card index passed in the intent. It then tells WorldClockService
 * either to redisplay the remaining cards or, when none remain, to handle the emptied list through
 * DELETE_ALL.
 */
package com.lge.wearable.worldclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class DeleteCityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WorldClockApplication app = (WorldClockApplication) getApplicationContext();
        // A missing extra gives -1, which deleteWorldClock rejects by returning false, so the list
        // stays unchanged.
        int idx = getIntent().getIntExtra("cardIndex", -1);
        boolean result = app.deleteWorldClock(idx);
        Log.d("DeleteCityActivity", "Delete world clock. (index=" + idx + ", success=" + result
                + ")");
        ArrayList<WorldClockInfo> list = app.getWorldClockList();
        int size = list.size();
        if (size > 0) {
            Intent i = new Intent("com.lge.wearable.worldclock.SHOW");
            i.setClass(this, WorldClockService.class);
            startService(i);
        } else {
            Intent i = new Intent("com.lge.wearable.worldclock.DELETE_ALL");
            i.setClass(this, WorldClockService.class);
            startService(i);
        }
        finish();
    }
}
