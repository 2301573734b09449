/*
 * Keeps one process-wide instance that holds the game schedule list and the reminder map, and
 * saves each as a JSON string in private shared preferences. The first getInstance call stores the
 * context, loads both collections and schedules three repeating five-minute alarm broadcasts, then
 * updates the ongoing-game notification at once. Each mutator rewrites its whole collection to
 * preferences. While no context is stored, the save and load methods do nothing and return false.
 */
package com.privino.agdq2016;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privino.agdq2016.alarms.CurrentGameNotification;
import com.privino.agdq2016.objects.GameSchedule;
import com.privino.agdq2016.receivers.RefreshBroadcastReceiver;
import com.privino.agdq2016.receivers.RefreshDonationBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * AppSingleton is a singleton that keeps the schedule and the reminders in a single location.
 */
public class AppSingleton {
    public final static String SHARED_PREF_AGDQ = "SHARED_PREF_AGDQ";
    public final static String PREF_SCHEDULE = "PREF_SCHEDULE";
    public final static String PREF_REMINDERS = "PREF_REMINDERS";
    public final static String PREF_CURRENT_GAME_NOTIFICATION = "PREF_CURRENT_GAME_NOTIFICATION";
    public final static String PREF_TRACKER_URL = "PREF_TRACKER_URL";
    public final static String PREF_DONATION_TOTAL = "PREF_DONATION_TOTAL";

    public final static int NOTIF_CURRENT_GAME = 1001;

    /**
     * Created eagerly; a null mContext marks an instance that has not been set up yet.
     */
    private static AppSingleton ourInstance = new AppSingleton();

    private Context mContext = null;
    /**
     * Keyed by game name, so adding a reminder for a name already present replaces the earlier
     * one.
     */
    private HashMap<String, GameSchedule> mReminders = new HashMap<>();
    private ArrayList<GameSchedule> mGameList = new ArrayList<>();

    private AppSingleton() {

    }

    /**
     * Setup runs only while no context is stored; later calls ignore their context and return the
     * same instance.
     */
    public static AppSingleton getInstance(Context context) {
        if(ourInstance.mContext == null) {
            ourInstance.mContext = context;
            ourInstance.loadGameList();
            ourInstance.loadReminders();

            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, RefreshBroadcastReceiver.class);
            // Request codes 1, 0 and NOTIF_CURRENT_GAME keep the three PendingIntents distinct,
            // and FLAG_UPDATE_CURRENT reuses a matching one, so scheduling it again replaces its
            // alarm instead of adding a second.
            PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // 300*1000 ms is five minutes; starting at the current time makes the first broadcast
            // fire immediately, and RTC_WAKEUP wakes the device for it.
            mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300*1000, sender);

            Intent intentDonation = new Intent(context, RefreshDonationBroadcastReceiver.class);
            PendingIntent senderDonation = PendingIntent.getBroadcast(context, 0, intentDonation, PendingIntent.FLAG_UPDATE_CURRENT);
            // Inexact RTC lets the system batch this alarm and never wakes the device for it.
            mgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 300*1000, senderDonation);

            Intent intentOngoingGame = new Intent(context, CurrentGameNotification.class);
            PendingIntent senderOngoingGame = PendingIntent.getBroadcast(context, NOTIF_CURRENT_GAME, intentOngoingGame, PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 300*1000, senderOngoingGame);

            // Updates the notification now instead of waiting for the first alarm.
            new CurrentGameNotification().updateNotification(context, intentOngoingGame);

        }

        return ourInstance;
    }

    public boolean addReminder(GameSchedule gameSchedule) {
        mReminders.put(gameSchedule.getName(), gameSchedule);
        // Returns false only when no context is stored, in which case the change stays in memory
        // only.
        return saveReminders();
    }

    public boolean removeReminder(String gameName) {
        mReminders.remove(gameName);
        return saveReminders();
    }

    public void clearReminders() {
        mReminders.clear();
        saveReminders();
    }

    /**
     * Returns the live list, so changes made through it are not persisted until saveGameList runs.
     */
    public ArrayList<GameSchedule> getGameList() {
        return mGameList;
    }

    public void clearGames() {
        mGameList.clear();
        saveGameList();
    }

    public void addGame(GameSchedule gameSchedule) {
        mGameList.add(gameSchedule);
        saveGameList();
    }

    public void addAllGames(ArrayList<GameSchedule> gameSchedules) {
        mGameList.addAll(gameSchedules);
        saveGameList();
    }

    public HashMap<String, GameSchedule> getReminders() {
        return mReminders;
    }

    public boolean saveGameList() {
        boolean result = false;

        if(mContext != null) {
            Gson gson = new Gson();
            // commit writes synchronously on the calling thread and serializes the full list each
            // time.
            mContext.getSharedPreferences(SHARED_PREF_AGDQ, Context.MODE_PRIVATE).edit().putString(PREF_SCHEDULE, gson.toJson(mGameList)).commit();

            result = true;
        }
        return result;
    }

    public boolean loadGameList() {
        boolean result = false;

        if(mContext != null) {
            Gson gson = new Gson();
            // With no stored value the default empty string makes Gson return null, which the next
            // check turns into an empty list.
            mGameList = gson.fromJson(mContext.getSharedPreferences(SHARED_PREF_AGDQ, Context.MODE_PRIVATE).getString(PREF_SCHEDULE, ""), new TypeToken<ArrayList<GameSchedule>>(){}.getType());
            if(mGameList == null) {
                mGameList = new ArrayList<>();
            }
            result = true;
        }
        return result;
    }

    public boolean saveReminders() {
        boolean result = false;

        if(mContext != null) {
            Gson gson = new Gson();
            mContext.getSharedPreferences(SHARED_PREF_AGDQ, Context.MODE_PRIVATE).edit().putString(PREF_REMINDERS, gson.toJson(mReminders)).commit();

            result = true;
        }
        return result;
    }

    public boolean loadReminders() {
        boolean result = false;

        if(mContext != null) {
            Gson gson = new Gson();
            mReminders = gson.fromJson(mContext.getSharedPreferences(SHARED_PREF_AGDQ, Context.MODE_PRIVATE).getString(PREF_REMINDERS, ""), new TypeToken<HashMap<String, GameSchedule>>(){}.getType());
            if(mReminders == null) {
                mReminders = new HashMap<>();
            }

            // Drop any reminders whose date has already passed.
            Iterator<GameSchedule> iter = mReminders.values().iterator();
            while(iter.hasNext()) {
                // Strict comparison keeps a reminder timed exactly now; one dated a second ago is
                // removed. The pruned map is only written back on the next saveReminders.
                if (System.currentTimeMillis() > iter.next().getDate().getTimeInMillis()) {
                    iter.remove();
                }
            }

            result = true;
        }
        return result;
    }
}
