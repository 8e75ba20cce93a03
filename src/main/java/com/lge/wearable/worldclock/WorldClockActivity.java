/*
 * Launcher entry with no UI of its own: it sends the SHOW action to WorldClockService and finishes
 * at once.
 */
package com.lge.wearable.worldclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WorldClockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent("com.lge.wearable.worldclock.SHOW");
        i.setClass(this, WorldClockService.class);
        startService(i);
        finish();
    }
}
