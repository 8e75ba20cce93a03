/*
 * Keeps a set of wearable notifications that show the current time in each saved city. There is
 * one summary card with id 1 and one grouped card per city, with ids 5 through 14. The action of
 * each incoming intent picks the work: SHOW rebuilds every card, UPDATE_TIME redraws the city
 * cards, DELETE_ALL empties the list and cancels the cards, and DISMISS stops refreshing.
 * startUpdate sets the static mIsShown flag and registers the static tick receiver, whose ticks
 * send UPDATE_TIME back here; stopUpdate undoes both. The city list and the sorted city names come
 * from the application object.
 */
package com.lge.wearable.worldclock;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.util.ArrayList;

public class WorldClockService extends IntentService {

	/**
	 * Static, so it outlives each service instance. It is true from startUpdate until stopUpdate,
	 * and LOCALE_CHANGED and UPDATE_TIME do nothing while it is false.
	 */
	private static boolean mIsShown = false;
	/**
	 * Static, so any later service instance can unregister the same object it registered. Every
	 * tick, clock change or timezone change is turned into an UPDATE_TIME request to this service.
	 */
	private static BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Send request to update time
			intent = new Intent("com.lge.wearable.worldclock.UPDATE_TIME");
			intent.setClass(context, WorldClockService.class);
			context.startService(intent);
		}
	};

	public WorldClockService() {
		// IntentService handles intents one at a time on a worker thread with this name, so the
		// handlers below never run concurrently.
		super("WorldClockService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		WorldClockApplication app = (WorldClockApplication) getApplicationContext();
		// Actions not matched below are logged and otherwise ignored.
		String action = intent.getAction();

		Log.i("WorldClockService", "intent = " + intent);

		if ("com.lge.wearable.worldclock.SHOW".equals(action)) {
			showNotifications();
		} else if ("com.lge.wearable.worldclock.LOCALE_CHANGED".equals(action)) {
			// Rebuilds the cards so their text follows the new locale, but only if they are
			// showing; dismissed cards are not reopened.
			if (mIsShown)
				showNotifications();
		} else if ("com.lge.wearable.worldclock.UPDATE_TIME".equals(action)) {
			ArrayList<WorldClockInfo> list = app.getWorldClockList();
			int size = list.size();
			if (mIsShown && (size > 0)) {
				// The list is read again inside updateWorldClock, and an index that is no longer
				// in range posts nothing.
				for (int i = size - 1; i >= 0; --i) {
					updateWorldClock(i);
				}
			}
		} else if ("com.lge.wearable.worldclock.DELETE_ALL".equals(action)) {
			// The data is deleted first, then the cards are cancelled; clearAllNotifications also
			// stops the tick updates.
			app.deleteAll();
			clearAllNotifications();
		} else if ("com.lge.wearable.worldclock.DISMISS".equals(action)) {
			stopUpdate();
		}
	}
	
	/**
	 * A single zero entry: no delay and no vibration segment. It is set only on the summary card.
	 */
	private static final long[] FORCE_TOP_PATTERN = new long[] { 0 };

	private void showNotifications() {
		Resources res = getResources();
		
		String[] sortedCityArray = ((WorldClockApplication) getApplicationContext()).getSortedCityList();
		ArrayList<WorldClockInfo> list = ((WorldClockApplication) getApplicationContext()).getWorldClockList();
		int size = list.size();

		// Id 1 is the summary card; it is cancelled before being posted again with fresh content.
		NotificationManagerCompat.from(this).cancel(1);
		
		NotificationCompat.Builder builder_page = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.worldclock_small)
				.setVibrate(FORCE_TOP_PATTERN)
				.setLocalOnly(true);
		
		Intent deleteIntent = new Intent("com.lge.wearable.worldclock.DISMISS").setClass(this, WorldClockService.class);
		// Swiping the summary away sends DISMISS to this service, which stops the tick updates.
		PendingIntent deletePendingIntent = PendingIntent.getService(this, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder_page.setDeleteIntent(deletePendingIntent);
		
		if (size == 0) { // handling when there is no item
			builder_page.setContentTitle(res.getString(R.string.worldclock_empty_message));
			builder_page.setContentText(res.getString(R.string.worldclock_add_guide));

			NotificationCompat.WearableExtender wearableBuilder = new NotificationCompat.WearableExtender();

			// offer the add action while there is room for more cities
			if (size < 10) {
				// Request codes 1, 2, 3 and 4 are kept apart, so FLAG_CANCEL_CURRENT on one action
				// never cancels another.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
						new Intent(this, AddCityActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
				// The chosen city comes back under the key "cityName", picked from the sorted city
				// names.
				RemoteInput remoteInput = new RemoteInput.Builder("cityName")
						.setLabel(res.getString(R.string.worldclock_which_city))
						.setChoices(sortedCityArray).build();
				NotificationCompat.Action addAction = new NotificationCompat.Action.Builder(
						R.drawable.world_clock_add_btn_plus,
						res.getString(R.string.sp_add_NORMAL), pendingIntent)
						.addRemoteInput(remoteInput).build();
				wearableBuilder.addAction(addAction);
			}

			builder_page.extend(wearableBuilder);
		} else { // handling when there are items
			// Makes this card the summary of the "worldClocks" group, the same key the city cards
			// use.
			builder_page.setGroup("worldClocks");
			builder_page.setGroupSummary(true);

			NotificationCompat.WearableExtender wearableBuilder = new NotificationCompat.WearableExtender();

			// offer the add action while there is room for more cities
			if (size < 10) {
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 2,
						new Intent(this, AddCityActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
				RemoteInput remoteInput = new RemoteInput.Builder("cityName")
						.setLabel(res.getString(R.string.worldclock_which_city))
						.setChoices(sortedCityArray).build();
				NotificationCompat.Action addAction = new NotificationCompat.Action.Builder(
						R.drawable.world_clock_add_btn_plus,
						res.getString(R.string.sp_add_NORMAL), pendingIntent)
						.addRemoteInput(remoteInput).build();
				wearableBuilder.addAction(addAction);
			}
			
			// With one city the action reads as a plain delete; with more it reads as delete all.
			// Both send DELETE_ALL.
			int deleteAllStrId = R.string.action_delete_all;
			if (size == 1) {
				deleteAllStrId = R.string.button_delete;
			}
			Intent deleteAllActionIntent = new Intent("com.lge.wearable.worldclock.DELETE_ALL").setClass(this, WorldClockService.class);
			NotificationCompat.Action deleteAllAction = new NotificationCompat.Action.Builder(
					R.drawable.world_clock_delete_btn_delete,
					res.getString(deleteAllStrId),
					PendingIntent.getService(this, 3,
							deleteAllActionIntent, PendingIntent.FLAG_CANCEL_CURRENT)).build();
			wearableBuilder.addAction(deleteAllAction);

			builder_page.extend(wearableBuilder);
		}

		NotificationManagerCompat.from(this).notify(1, builder_page.build());
		updateGroupItems();

		// The receiver is registered only after the cards are posted, so the first tick finds them
		// in place.
		startUpdate();
	}

	private void updateGroupItems() {
		ArrayList<WorldClockInfo> list = ((WorldClockApplication) getApplicationContext()).getWorldClockList();
		int size = list.size();

		// Walks all ten slots. With 3 cities, ids 5 to 7 are posted again and ids 8 to 14 are
		// cancelled, which clears cards left from deleted cities.
		for (int i = 0; i < 10; ++i) {
			if (i >= size) {
				NotificationManagerCompat.from(this).cancel(i + 5);
			} else {
				updateWorldClock(i);
			}
		}
	}

	/**
	 * Builds and posts the card for list index idx under id idx + 5. It returns false and posts
	 * nothing when idx is outside the list.
	 */
	private boolean updateWorldClock(int idx) {
        Resources res = getResources();
		int cardWidth = res.getDimensionPixelSize(R.dimen.worldclock_card_width);
		String[] sortedCityArray = ((WorldClockApplication) getApplicationContext()).getSortedCityList();
		ArrayList<WorldClockInfo> list = ((WorldClockApplication) getApplicationContext()).getWorldClockList();
		int size = list.size();

		if ((size > 0) && (idx >= 0) && (idx < size)) {
			WorldClockInfo info = list.get(idx);
			info.refreshTime();

			String prefixAmPm = info.getPreAmPmText();
			String postfixAmPm = info.getPostAmPmText();
			String time = info.getTimeText();
			// A space is added between the time and the am/pm text only when that text is present.
			if (!"".equals(prefixAmPm)) {
				time = " " + time;
			}
			if (!"".equals(postfixAmPm)) {
				time = time + " ";
			}

			TextPaint txt_paint = new TextPaint();
			txt_paint.setTextSize(21.0F);
			// The am/pm text is measured at 21 px and the time at 30 px. Whatever card width
			// remains goes to " - city", cut with an ellipsis. With a 280 px card, 100 px of time
			// and 40 px of am/pm, the city gets 140 px; Math.max keeps the width from going
			// negative.
			int ampmLength = (int) txt_paint.measureText(prefixAmPm + postfixAmPm);
			txt_paint = new TextPaint();
			txt_paint.setTextSize(30.0F);
			int timeLength = (int) txt_paint.measureText(time);
			String ellip = " - " + info.getCityName();
			ellip = (String) TextUtils.ellipsize(ellip, txt_paint, Math.max(0, cardWidth - timeLength - ampmLength),
					TextUtils.TruncateAt.END);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			// AbsoluteSizeSpan sizes are in pixels, matching the sizes used in the measurements
			// above.
			appendStyled(sb, prefixAmPm, new AbsoluteSizeSpan(21),
					new ForegroundColorSpan(Color.rgb(0x42, 0x42, 0x42)));
			appendStyled(sb, time, new AbsoluteSizeSpan(30),
					new ForegroundColorSpan(Color.rgb(0x42, 0x42, 0x42)));
			appendStyled(sb, postfixAmPm, new AbsoluteSizeSpan(21),
					new ForegroundColorSpan(Color.rgb(0x42, 0x42, 0x42)));
			appendStyled(sb, ellip, new AbsoluteSizeSpan(30),
					new ForegroundColorSpan(Color.rgb(0x42, 0x42, 0x42)));

			// The second field shows the day difference and the offset text on two lines, in a
			// lighter gray.
			String contentText = info.getDayDiff() + "\n" + info.getDiffText();
			SpannableStringBuilder contentSb = new SpannableStringBuilder();
			appendStyled(contentSb, contentText, new AbsoluteSizeSpan(26),
					new ForegroundColorSpan(Color.rgb(0xA2, 0xA2, 0xA2)));
			String groupId = "worldClocks";
			
			NotificationCompat.Builder builder_page = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.worldclock_small)
					.setContentTitle(sb)
					.setContentText(contentSb)
					.setLocalOnly(true)
					.setGroup(groupId)
					.setSortKey(String.valueOf(size - idx));

			NotificationCompat.WearableExtender wearableBuilder = new NotificationCompat.WearableExtender();

			Intent newIntent = new Intent(this, WorldClockCard.class);
			newIntent.putExtra("cardIndex", idx);
			// Request code idx gives each card its own display intent, and FLAG_UPDATE_CURRENT
			// refreshes its cardIndex extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, idx, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			wearableBuilder.setDisplayIntent(pendingIntent);
			
            
			// If the city name is wider than 232 pixels, use the taller card height.
			Paint cityNamePaint = new Paint();
	        cityNamePaint.setTextSize(30.0F);
			String cityName = info.getCityName();
			int contentHeight;
			if (cityNamePaint.measureText(cityName, 0, cityName.length()) > 232.0F) { 
				contentHeight = 156;
			} else {
				contentHeight = 112;
			}
			wearableBuilder.setCustomContentHeight(contentHeight);

			if (size == 1) { // If item count is 1, the add action is shown on the item card
				// Request code 4 keeps this action apart from the summary card's add actions,
				// which use codes 1 and 2.
				PendingIntent newAddPendingIntent = PendingIntent.getActivity(this, 4,
						new Intent(this, AddCityActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
				RemoteInput remoteInput = new RemoteInput.Builder("cityName")
						.setLabel(res.getString(R.string.worldclock_which_city))
						.setChoices(sortedCityArray).build();
				NotificationCompat.Action addAction = new NotificationCompat.Action.Builder(
						R.drawable.world_clock_add_btn_plus,
						res.getString(R.string.sp_add_NORMAL), newAddPendingIntent)
						.addRemoteInput(remoteInput).build();
				wearableBuilder.addAction(addAction);
			}

			// delete city item
			Intent deleteIntent = new Intent(this, DeleteCityActivity.class).putExtra("cardIndex", idx);
			NotificationCompat.Action deleteAction = new NotificationCompat.Action.Builder(
					R.drawable.world_clock_delete_btn_delete,
					res.getString(R.string.button_delete),
					PendingIntent.getActivity(this, idx + 5,
							deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT)).build();
			wearableBuilder.addAction(deleteAction);

			builder_page.extend(wearableBuilder);

			// Notification id idx + 5 must match the ids cancelled in updateGroupItems and
			// clearAllNotifications.
			NotificationManagerCompat.from(this).notify(idx + 5, builder_page.build());

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends the string, then gives each span exactly the appended range. If the builder holds
	 * "AM" and " 10:30" is appended, every span covers positions 2 to 8.
	 */
	private void appendStyled(SpannableStringBuilder stringBuilder, String string, Object... spans) {
		int start, end;
		stringBuilder.append(string);
		for (Object span : spans) {
			end = stringBuilder.length();
			start = end - string.length();
			stringBuilder.setSpan(span, start, end, 0);
		}
	}

	private void clearAllNotifications() {
		// Cancels the summary and all ten card ids, whatever the list size.
		NotificationManagerCompat.from(this).cancel(1);
		for (int i = 0; i < 10; ++i)
			NotificationManagerCompat.from(this).cancel(i + 5);
		stopUpdate();
	}

	private void startUpdate() {
		mIsShown = true;
		Context context = getApplicationContext();
		try {
			// Unregistering first stops a repeated SHOW from registering the receiver twice. The
			// exception thrown when it was not registered is ignored.
			context.unregisterReceiver(mTimeTickReceiver);
		} catch (Exception e) {
		}
		IntentFilter filter = new IntentFilter();
		// The receiver listens for the wearable home tick as well as the system tick and the clock
		// and timezone changes.
		filter.addAction("com.google.android.wearable.home.action.WEARABLE_TIME_TICK");
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		context.registerReceiver(mTimeTickReceiver, filter);
	}

	private void stopUpdate() {
		// Clearing the flag makes any UPDATE_TIME that is already queued do nothing.
		mIsShown = false;
		Context context = getApplicationContext();
		try {
			context.unregisterReceiver(mTimeTickReceiver);
		} catch (Exception e) {
		}
	}

}
