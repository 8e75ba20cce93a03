/*
 * Runs each user-facing job of the world clock from start to finish under Robolectric. Activities,
 * broadcasts and send() start service intents. runStartedServices pops those intents from the
 * application's started-service queue and hands them, in order, to onHandleIntent of a fresh
 * WorldClockService. Results are then read back from the shadow NotificationManager, the
 * "WorldClock" preferences and the application's in-memory list. The summary card is posted under
 * id 1 and each city card under 5 plus its list index, so the first city is 5 and the tenth is 14.
 */
package com.lge.wearable.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Each job as the app runs it: intents the app starts are handed to the real service. */
@RunWith(RobolectricTestRunner.class)
public class WorldClockJobsTest {
    /**
     * Taken from Robolectric's runtime for each test, so its list and preferences start empty for
     * every test method.
     */
    private WorldClockApplication app;
    private NotificationManager nm;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Pinning the default zone to UTC makes offset texts fixed: São Paulo reads "3 h behind"
        // and Tokyo "9 h ahead".
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = (WorldClockApplication) RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Restores the zone saved in setUp so the UTC setting does not leak into other test
        // classes.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void openingTheAppPostsTheEmptySummaryWithAnAddAction() {
        Activity launcher = Robolectric.buildActivity(WorldClockActivity.class).create().get();
        // The launcher only starts the service and closes itself, so it is already finishing right
        // after create.
        assertTrue(launcher.isFinishing());
        // The launcher's SHOW intent is only queued, so nothing is posted until it is delivered
        // here.
        runStartedServices();

        assertEquals(app.getString(R.string.worldclock_empty_message), title(1));
        assertEquals(app.getString(R.string.worldclock_add_guide),
                card(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationCompat.Action add = actions(1).get(0);
        assertEquals(app.getString(R.string.sp_add_NORMAL), add.getTitle());
        // A wearable reply is read back under this result key, which reply() also uses.
        assertEquals("cityName", add.getRemoteInputs()[0].getResultKey());
        String[] names = app.getResources().getStringArray(R.array.cities_names);
        // The offered choices must be the full city-name array in sorted order, so the expected
        // copy is sorted before comparing.
        Arrays.sort(names);
        assertEquals(Arrays.asList(names), Arrays.asList(add.getRemoteInputs()[0].getChoices()));
    }

    @Test
    public void replyAddsTheCitySavesItAndPostsItsCard() {
        reply("São Paulo");

        assertEquals("sao_paulo", savedList());
        // The new city is the first list entry, so its card is id 5, and the title ends with the
        // localized city name.
        assertTrue(title(5).endsWith(" - São Paulo"));
        CharSequence text = card(5).extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(text.toString().endsWith("\n3 h behind"));
    }

    @Test
    public void replyWithUnknownCityAddsNothingAndRepeatedCityMovesToTheEnd() {
        reply("Atlantis");
        assertEquals(app.getString(R.string.worldclock_no_match_found),
                ShadowToast.getTextOfLatestToast());
        assertTrue(app.getWorldClockList().isEmpty());
        // An unknown name posts no card at all, not even the summary.
        assertEquals(0, shadowOf(nm).size());

        reply("Tokyo");
        reply("Paris");
        // Matching ignores case, so "tokyo" hits the existing Tokyo. It shows the toast, but the
        // entry is re-added at the end, which turns "tokyo,paris" into "paris,tokyo".
        reply("tokyo");
        assertEquals(app.getString(R.string.worldclock_already_added),
                ShadowToast.getTextOfLatestToast());
        assertEquals("paris,tokyo", savedList());
    }

    @Test
    public void summaryAndCityCardsCarryTheirActions() {
        String add = app.getString(R.string.sp_add_NORMAL);
        String delete = app.getString(R.string.button_delete);
        app.addWorldClock("tokyo");
        show();
        assertTrue(NotificationCompat.isGroupSummary(card(1)));
        assertEquals("worldClocks", NotificationCompat.getGroup(card(5)));
        // With a single city, both the summary and the city card offer add and delete.
        assertEquals(Arrays.asList(add, delete), titles(1));
        assertEquals(Arrays.asList(add, delete), titles(5));

        app.addWorldClock("paris");
        show();
        // From two cities on, the summary swaps single delete for delete-all, and each city card
        // keeps only delete.
        assertEquals(Arrays.asList(add, app.getString(R.string.action_delete_all)), titles(1));
        assertEquals(Arrays.asList(delete), titles(6));
        Intent display = shadowOf(new NotificationCompat.WearableExtender(card(6)).getDisplayIntent())
                .getSavedIntent();
        assertEquals(WorldClockCard.class.getName(), display.getComponent().getClassName());
        // The display intent and the delete action both carry the entry's list index, here 1 for
        // Paris, which lives at id 6.
        assertEquals(1, display.getIntExtra("cardIndex", -1));
        Intent deleteIntent = shadowOf(actions(6).get(0).getActionIntent()).getSavedIntent();
        assertEquals(DeleteCityActivity.class.getName(), deleteIntent.getComponent().getClassName());
        assertEquals(1, deleteIntent.getIntExtra("cardIndex", -1));

        for (String id : new String[] { "seoul", "london", "cairo", "dubai", "moscow", "sydney",
                "berlin", "chicago" }) {
            app.addWorldClock(id);
        }
        show();
        // With ten cities the summary drops the add action. The tenth card sits at id 5 + 9 = 14.
        assertEquals(Arrays.asList(app.getString(R.string.action_delete_all)), titles(1));
        assertNotNull(card(14));
    }

    @Test
    public void cardShowsTheTimeCityOffsetAndDayOrNightOfItsEntry() {
        app.addWorldClock("paris");
        app.addWorldClock("tokyo");
        Activity card = openCard(1);
        WorldClockInfo tokyo = app.getWorldClockList().get(1);

        assertEquals("Tokyo", text(card, R.id.text_city));
        assertEquals("9 h ahead", text(card, R.id.text_time_diff));
        assertEquals(tokyo.getTimeText(), text(card, R.id.text_time));
        // Expected values come from the same list entry, so the check does not depend on the
        // current clock time.
        assertEquals(tokyo.getDayDiff(), text(card, R.id.text_date));
        assertEquals(tokyo.getPostAmPmText(), text(card, R.id.text_post_ampm));
        // Under the test's hour format the am/pm marker is shown after the time, and the view
        // before it stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.text_pre_ampm).getVisibility());
        ImageView dayNight = card.findViewById(R.id.image_daynight);
        assertEquals(tokyo.isNight() ? R.drawable.worldclock_night : R.drawable.worldclock_day,
                shadowOf(dayNight.getDrawable()).getCreatedFromResId());

        // Index 2 is past the end of a two-entry list, and the card then leaves its texts empty
        // rather than failing.
        Activity missing = openCard(2);
        assertEquals("", text(missing, R.id.text_city));
        assertEquals("", text(missing, R.id.text_time));
    }

    @Test
    public void cardTakesTheHourFormatOfItsOwnRefresh() {
        ShadowSettings.set24HourTimeFormat(false);
        app.addWorldClock("tokyo");
        // The entry is refreshed while the 12-hour format is set, and only after that is the
        // setting switched to 24-hour.
        app.getWorldClockList().get(0).refreshTime();
        ShadowSettings.set24HourTimeFormat(true);

        Activity card = openCard(0);
        // The card follows the 24-hour setting in force when it opens, so neither am/pm view shows
        // even though the entry was refreshed under 12-hour.
        assertEquals(View.GONE, card.findViewById(R.id.text_post_ampm).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.text_pre_ampm).getVisibility());
    }

    @Test
    public void deletingACityDropsItAndShowsTheCardsAgain() {
        app.addWorldClock("tokyo");
        app.addWorldClock("paris");
        show();

        // Deletion saves the list right away, but the cards are only rebuilt once the queued
        // intent is delivered.
        deleteCity(new Intent().putExtra("cardIndex", 0));
        assertEquals("paris", savedList());
        runStartedServices();
        assertTrue(title(5).endsWith(" - Paris"));
        // After the rebuild the remaining city moves down to id 5, and the old id 6 is left
        // cancelled.
        assertNull(card(6));
    }

    @Test
    public void deleteWithoutIndexKeepsTheListAndDeletingTheLastCitySendsDeleteAll() {
        app.addWorldClock("tokyo");

        // Without a cardIndex extra nothing is removed, but the activity still queues SHOW.
        deleteCity(new Intent());
        assertEquals(1, app.getWorldClockList().size());
        assertEquals("com.lge.wearable.worldclock.SHOW",
                shadowOf(app).getNextStartedService().getAction());

        // Removing the last city queues DELETE_ALL instead of SHOW, so the empty state is handled
        // by the service.
        deleteCity(new Intent().putExtra("cardIndex", 0));
        assertEquals("com.lge.wearable.worldclock.DELETE_ALL",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void deleteAllEmptiesTheListCancelsEveryCardAndStopsUpdates() {
        app.addWorldClock("tokyo");
        app.addWorldClock("paris");
        show();

        send("com.lge.wearable.worldclock.DELETE_ALL");
        assertTrue(app.getWorldClockList().isEmpty());
        // After delete-all the saved value is an empty string, not null.
        assertEquals("", savedList());
        assertEquals(0, shadowOf(nm).size());
        tick();
        // No service is started on a tick, which shows the tick listener was removed along with
        // the cards.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dismissStopsUpdatesSoLaterTicksAndLocaleChangesPostNothing() {
        app.addWorldClock("tokyo");
        show();
        send("com.lge.wearable.worldclock.DISMISS");
        // Existing cards are cleared by hand, so the later size check sees only what the ticks and
        // intents post.
        nm.cancelAll();

        tick();
        assertNull(shadowOf(app).getNextStartedService());
        send("com.lge.wearable.worldclock.UPDATE_TIME");
        send("com.lge.wearable.worldclock.LOCALE_CHANGED");
        // Neither a direct UPDATE_TIME nor a LOCALE_CHANGED reposts cards once the app has been
        // dismissed.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void timeTickAfterShowPostsTheCityCardsAgain() {
        app.addWorldClock("tokyo");
        show();
        // The city card is removed first, so its return proves the tick reposted it.
        nm.cancel(5);

        tick();
        assertEquals("com.lge.wearable.worldclock.UPDATE_TIME",
                shadowOf(app).peekNextStartedService().getAction());
        runStartedServices();
        assertNotNull(card(5));
    }

    @Test
    public void localeChangeRenamesListedCitiesAndRebuildsTheShownCards() {
        app.addWorldClock("beijing");
        show();

        // Switching the resource qualifiers to French and then calling onConfigurationChanged is
        // how the test makes the app see a locale change.
        RuntimeEnvironment.setQualifiers("fr");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        // The listed entry is renamed in place, before any service intent has been run.
        assertEquals("Pékin", app.getWorldClockList().get(0).getCityName());
        runStartedServices();
        assertTrue(title(5).endsWith(" - Pékin"));
    }

    @Test
    public void restartLoadsTheSavedList() {
        app.addWorldClock("tokyo");
        app.addWorldClock("sao_paulo");

        // A second application instance is attached to the same base context, so it reads the same
        // preferences file.
        WorldClockApplication restarted = new WorldClockApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        List<String> names = new ArrayList<String>();
        for (WorldClockInfo info : restarted.getWorldClockList()) {
            names.add(info.getCityName());
        }
        // Names come back in the saved order, and the accented name survives the round trip
        // through the saved id.
        assertEquals(Arrays.asList("Tokyo", "São Paulo"), names);
    }

    private void reply(String cityName) {
        Bundle results = new Bundle();
        results.putCharSequence("cityName", cityName);
        Intent intent = new Intent();
        // Stores the bundle in the intent the same way a wearable reply arrives, under the key
        // AddCityActivity reads.
        RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("cityName").build() },
                intent, results);
        // The activity is only created. Any service intent it starts is then delivered by the next
        // line.
        Robolectric.buildActivity(AddCityActivity.class, intent).create();
        runStartedServices();
    }

    private void deleteCity(Intent intent) {
        // Queued intents are left in place so that callers can inspect them before delivery.
        Robolectric.buildActivity(DeleteCityActivity.class, intent).create();
    }

    private Activity openCard(int index) {
        Intent intent = new Intent(app, WorldClockCard.class).putExtra("cardIndex", index);
        // setup runs the full create, start and resume sequence, so the views are filled before
        // they are read.
        return Robolectric.buildActivity(WorldClockCard.class, intent).setup().get();
    }

    private void show() {
        send("com.lge.wearable.worldclock.SHOW");
    }

    private void send(String action) {
        // setClass makes the intent explicit, so only WorldClockService receives it.
        app.startService(new Intent(action).setClass(app, WorldClockService.class));
        runStartedServices();
    }

    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The broadcast is dispatched on the main looper, so the looper has to be idled before
        // registered receivers run.
        ShadowLooper.idleMainLooper();
    }

    /** Delivers what the app started to the service, in order, as the host would. */
    private void runStartedServices() {
        // The service is created but not started; each intent is handed straight to onHandleIntent
        // on the test thread, one at a time.
        WorldClockService service = Robolectric.buildService(WorldClockService.class).create().get();
        Intent intent;
        // getNextStartedService removes the head of the queue, so the loop stops once the queue is
        // empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onHandleIntent(intent);
        }
    }

    private String savedList() {
        // Returns the comma-separated list of city ids, or null if the list was never saved.
        return app.getSharedPreferences("WorldClock", Context.MODE_PRIVATE).getString("cityList", null);
    }

    private Notification card(int id) {
        // Returns null when no notification is currently posted under that id.
        return shadowOf(nm).getNotification(id);
    }

    private String title(int id) {
        return card(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<NotificationCompat.Action> actions(int id) {
        // The actions under test are the wearable ones, read from the WearableExtender rather than
        // from the notification's standard action list.
        return new NotificationCompat.WearableExtender(card(id)).getActions();
    }

    private List<String> titles(int id) {
        List<String> titles = new ArrayList<String>();
        for (NotificationCompat.Action action : actions(id)) {
            titles.add(action.getTitle().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
