/*
 * Checks the rules the cards are built on: how city names are matched, how offset and day-label
 * texts are worded, and which hours count as night. Each helper builds a WorldClockInfo for a
 * given zone id and refreshes it at once. The tests that set the default zone restore it in
 * tearDown.
 */
package com.lge.wearable.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The rules the cards rest on: name matching, offset text, day label and night hours. */
@RunWith(RobolectricTestRunner.class)
public class WorldClockRulesTest {
    private WorldClockApplication app;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        app = (WorldClockApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void cityNamesMatchWithoutAccentsSpacesOrCaseAndInsideOtherWords() {
        // Accents, spaces and case are ignored, and the name may appear inside a longer phrase.
        assertEquals("sao_paulo", app.getCityIDFromCityName("SAOPAULO"));
        assertEquals("sao_paulo", app.getCityIDFromCityName("são  paulo"));
        assertEquals("hong_kong", app.getCityIDFromCityName("flights to Hong Kong tonight"));
        assertNull(app.getCityIDFromCityName("Atlantis"));
    }

    @Test
    public void offsetTextCoversHoursAndMinutesBothWays() {
        // With GMT as the local zone, each city's offset equals its own zone offset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        assertEquals("9 h ahead", city("GMT+09:00").getDiffText());
        assertEquals("5 h 30 min ahead", city("GMT+05:30").getDiffText());
        assertEquals("30 min ahead", city("GMT+00:30").getDiffText());
        assertEquals("5 h 45 min ahead", city("Asia/Kathmandu").getDiffText());
        assertEquals("10 h behind", city("GMT-10:00").getDiffText());
        assertEquals("3 h 30 min behind", city("GMT-03:30").getDiffText());
        assertEquals("30 min behind", city("GMT-00:30").getDiffText());
        // A zero offset produces an empty text rather than "0 h".
        assertEquals("", city("GMT").getDiffText());
    }

    @Test
    public void dayLabelComparesTheCalendarDaysOfBothZones() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        // A GMT+14 city is 26 hours ahead of GMT-12, so it is always on the next calendar day; for
        // example, 10:00 local is 12:00 the following day.
        assertEquals("Tomorrow", city("GMT+14:00").getDayDiff());
        assertEquals("Today", city("GMT-12:00").getDayDiff());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        assertEquals("Yesterday", city("GMT-12:00").getDayDiff());
    }

    @Test
    public void nightRunsFromSixInTheEveningToSixInTheMorning() {
        assertEquals(true, cityAtHour(5).isNight());
        assertEquals(false, cityAtHour(6).isNight());
        assertEquals(false, cityAtHour(17).isNight());
        assertEquals(true, cityAtHour(18).isNight());
    }

    private WorldClockInfo city(String timeZone) {
        WorldClockInfo info = new WorldClockInfo(app, "test", "Test", timeZone);
        info.refreshTime();
        return info;
    }

    /** A city whose zone puts its clock in the given hour now. */
    private WorldClockInfo cityAtHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset in the range -12 to 11 that moves the current UTC hour to the wanted
        // hour. For hour 5 at UTC 20: 5 - 20 + 12 = -3, floorMod 24 gives 21, minus 12 gives 9,
        // and 20 + 9 = 29 wraps to 5.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, so 9 becomes "GMT+09:00" and -3 becomes
        // "GMT-03:00".
        return city(String.format("GMT%+03d:00", offset));
    }
}
