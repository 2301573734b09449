/*
 * Fetches one tracker page when its broadcast arrives and hands the text to onPage on the main
 * thread. The base URL comes from preferences, with a built-in tracker address as default, and
 * getPage supplies the path. Subclasses change which page is read and what is done with it by
 * overriding just those two methods. Here onPage turns the run list into GameSchedule objects and
 * puts them in place of the singleton's game list.
 */
package com.privino.agdq2016.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privino.agdq2016.AppSingleton;
import com.privino.agdq2016.objects.GameSchedule;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

// Reads a tracker page off the main thread: here the runs, which replace the schedule.
public class RefreshBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String url = appContext.getSharedPreferences(AppSingleton.SHARED_PREF_AGDQ, Context.MODE_PRIVATE).getString(AppSingleton.PREF_TRACKER_URL, "https://gamesdonequick.com/tracker") + getPage();
        // goAsync lets onReceive return while the download runs; the broadcast stays pending until
        // finish is called.
        PendingResult pendingResult = goAsync();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try (Scanner scanner = new Scanner(new URL(url).openStream())) {
                    // The \A delimiter makes next return the whole stream as one token; an empty
                    // stream throws, which also yields an empty page.
                    return scanner.useDelimiter("\\A").next();
                } catch (Exception e) {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String page) {
                // A page that can't be read (so empty) or parsed changes nothing.
                try {
                    onPage(appContext, page);
                } catch (Exception e) {
                }
                // Runs after onPage whether it succeeded or threw, so the pending broadcast is
                // always finished.
                pendingResult.finish();
            }
        }.execute();
    }

    protected String getPage() {
        return "/search/?type=run&event=19";
    }

    protected void onPage(Context context, String page) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing Z is matched as a literal, so the zone must be set to UTC by hand or the
        // times would be read as device-local.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ArrayList<GameSchedule> games = new ArrayList<>();
        // A reply that is not an array, or a run without name or starttime, throws here, before
        // the list is cleared, so the old schedule stays.
        for (JsonElement run : JsonParser.parseString(page).getAsJsonArray()) {
            JsonObject fields = run.getAsJsonObject().getAsJsonObject("fields");
            Calendar date = Calendar.getInstance();
            date.setTime(format.parse(fields.get("starttime").getAsString()));
            games.add(new GameSchedule(fields.get("name").getAsString(), date));
        }
        AppSingleton appSingleton = AppSingleton.getInstance(context);
        // Clears and refills the list in place, without sorting, so it keeps the tracker's order.
        appSingleton.getGameList().clear();
        appSingleton.addAllGames(games);
    }
}
