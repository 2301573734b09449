/*
 * Posts or clears one notification for the game running now. It scans the singleton's game list
 * for started games and titles the notification with the last one found. The text is the donation
 * total stored in preferences by the donation receiver, so the notification shows whatever total
 * was last written there. With no started game it cancels the notification under the same id.
 */
package com.privino.agdq2016.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privino.agdq2016.AppSingleton;
import com.privino.agdq2016.R;
import com.privino.agdq2016.objects.GameSchedule;

public class CurrentGameNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        updateNotification(context, intent);
    }

    public void updateNotification(Context context, Intent intent) {
        // The game on now is the last one whose start has passed.
        GameSchedule currentGame = null;
        // Keeps the last match in list order, so this is the latest started game only while the
        // list is sorted by start; with starts at 16:30 and 17:00 and now 17:10, the 17:00 game
        // wins.
        for (GameSchedule gameSchedule : AppSingleton.getInstance(context.getApplicationContext()).getGameList()) {
            // Using <= means a game starting at this very millisecond already counts as on now.
            if (gameSchedule.getDate().getTimeInMillis() <= System.currentTimeMillis()) {
                currentGame = gameSchedule;
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (currentGame == null) {
            // Reached with an empty list or when every game starts in the future.
            manager.cancel(AppSingleton.NOTIF_CURRENT_GAME);
        } else {
            // Until a total has been stored, getString returns null and the text is left empty.
            manager.notify(AppSingleton.NOTIF_CURRENT_GAME, new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(currentGame.getName())
                    .setContentText(context.getSharedPreferences(AppSingleton.SHARED_PREF_AGDQ, Context.MODE_PRIVATE).getString(AppSingleton.PREF_DONATION_TOTAL, null))
                    .build());
        }
    }
}
