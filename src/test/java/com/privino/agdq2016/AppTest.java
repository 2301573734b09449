/*
 * Runs the app under Robolectric against a local HTTP server whose replies come from mPages, with
 * the tracker URL preference pointed at it. Tests drive the activity, the singleton and the alarms
 * it schedules. refresh fires both refresh alarms, waits until the donation total is stored, then
 * fires the notification alarm, so the notification reads both results. forgetContext runs before
 * each test so the singleton picks up that test's new Application.
 */
package com.privino.agdq2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.privino.agdq2016.objects.GameSchedule;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mContext.getSharedPreferences(AppSingleton.SHARED_PREF_AGDQ, Context.MODE_PRIVATE);
    private final ShadowAlarmManager mAlarms = shadowOf(mContext.getSystemService(AlarmManager.class));
    /**
     * Maps path plus query to a reply body; any unmapped path gets an empty body with status 500.
     */
    private final HashMap<String, String> mPages = new HashMap<>();
    private HttpServer mTracker;

    @Before
    public void setUp() throws Exception {
        forgetContext();
        // Port 0 lets the system pick a free port, read back below when building the URL.
        mTracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mTracker.createContext("/", exchange -> {
            // toString keeps the query, so keys such as /event/19?json match.
            String page = mPages.getOrDefault(exchange.getRequestURI().toString(), "");
            // A 500 makes the receiver's openStream throw, so it sees an empty page.
            exchange.sendResponseHeaders(page.isEmpty() ? 500 : 200, 0);
            // Single quotes become double quotes, so the JSON in tests needs no escaping.
            exchange.getResponseBody().write(page.replace('\'', '"').getBytes());
            exchange.close();
        });
        mTracker.start();
        mPrefs.edit().putString(AppSingleton.PREF_TRACKER_URL, "http://127.0.0.1:" + mTracker.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        mTracker.stop(0);
    }

    @Test
    public void startSetsTheAlarmsAndTheButtonsStartTheLinks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One alarm for each receiver that refresh fires.
        assertEquals(3, mAlarms.getScheduledAlarms().size());
        assertEquals("http://www.twitch.tv/gamesdonequick", click(activity, R.id.button_stream));
        assertEquals("https://gamesdonequick.com/tracker/donate/19", click(activity, R.id.button_donate));
        assertEquals("https://discord.gg/gamesdonequick", click(activity, R.id.button_chat));
        // With the app's package installed, the stream button switches to the app's own link
        // scheme.
        shadowOf(mContext.getPackageManager()).addPackage("tv.twitch.android.app");
        assertEquals("twitch://stream/gamesdonequick", click(activity, R.id.button_stream));
    }

    @Test
    public void remindersAndScheduleLoadBackOnTheNextStart() {
        AppSingleton appSingleton = AppSingleton.getInstance(mContext);
        // Expected after reload: only Kept, since Replaced was added again an hour in the past and
        // Removed was removed.
        appSingleton.addReminder(game("Kept", 1));
        appSingleton.addReminder(game("Replaced", 1));
        appSingleton.addReminder(game("Replaced", -1));
        appSingleton.addReminder(game("Removed", 1));
        appSingleton.removeReminder("Removed");
        appSingleton.addGame(game("Game", 1));
        // Simulates a new start, as in setUp, before reading reminders and games again.
        forgetContext();
        appSingleton = AppSingleton.getInstance(mContext);
        assertEquals(Set.of("Kept"), appSingleton.getReminders().keySet());
        assertEquals("Game", appSingleton.getGameList().get(0).getName());
    }

    @Test
    public void alarmsRefreshTheScheduleAndTotalAndShowTheGameOnNow() throws Exception {
        // Two runs start in 2016 and one in 2099, so On now is the latest started game at test
        // time.
        mPages.put("/search/?type=run&event=19", "[{'fields': {'name': 'Done', 'starttime': '2016-01-03T16:30:00Z'}},"
                + "{'fields': {'name': 'On now', 'starttime': '2016-01-03T17:00:00Z'}},"
                + "{'fields': {'name': 'Next', 'starttime': '2099-01-03T17:00:00Z'}}]");
        AppSingleton appSingleton = AppSingleton.getInstance(mContext);
        refresh("1234.5");
        // Index 2 shows the tracker's order is kept.
        assertEquals("Next", appSingleton.getGameList().get(2).getName());
        assertEquals("On now", shadowOf(notification()).getContentTitle());
        assertEquals("$1,234.50", shadowOf(notification()).getContentText());
    }

    @Test
    public void badReplyKeepsTheScheduleAndNoGameStartedShowsNoNotification() throws Exception {
        AppSingleton.getInstance(mContext).addGame(game("Next", 1));
        // No run list is mapped, so the schedule request gets a 500 and the future game stays;
        // with no started game, no notification is posted.
        refresh("10");
        assertEquals(1, AppSingleton.getInstance(mContext).getGameList().size());
        assertNull(notification());
    }

    private void refresh(String amount) throws Exception {
        mPages.put("/event/19?json", "{'agg': {'amount': '" + amount + "'}}");
        fire("RefreshBroadcastReceiver");
        fire("RefreshDonationBroadcastReceiver");
        // AsyncTask runs one task at a time: with the total stored, the schedule is too.
        for (int i = 0; i < 500 && !mPrefs.contains(AppSingleton.PREF_DONATION_TOTAL); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fire("CurrentGameNotification");
    }

    private void fire(String receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            // Matches on the end of the class name; RefreshBroadcastReceiver does not match
            // RefreshDonationBroadcastReceiver, because the letter before BroadcastReceiver
            // differs.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith(receiver)) {
                mAlarms.fireAlarm(alarm);
            }
        }
        // Idling delivers the fired broadcasts before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf(mContext.getSystemService(NotificationManager.class)).getNotification(AppSingleton.NOTIF_CURRENT_GAME);
    }

    private static String click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the data URI of the activity that the click started.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static GameSchedule game(String name, int hoursFromNow) {
        Calendar date = Calendar.getInstance();
        // Negative hours give a time in the past.
        date.add(Calendar.HOUR, hoursFromNow);
        return new GameSchedule(name, date);
    }

    // The singleton keeps its first context, while each test has a new Application.
    private static void forgetContext() {
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(AppSingleton.class, "ourInstance"), "mContext", null);
    }
}
