/*
 * Reuses the base receiver's fetch and async handling, overriding only the path and what is done
 * with the reply.
 */
package com.privino.agdq2016.receivers;

import android.content.Context;

import com.google.gson.JsonParser;
import com.privino.agdq2016.AppSingleton;

import java.text.NumberFormat;
import java.util.Locale;

// Reads the event's donation total from the tracker and stores it formatted as money.
public class RefreshDonationBroadcastReceiver extends RefreshBroadcastReceiver {
    @Override
    protected String getPage() {
        return "/event/19?json";
    }

    @Override
    protected void onPage(Context context, String page) {
        // The US currency format turns an amount of 1234.5 into $1,234.50; commit writes
        // synchronously, so the total is stored before the pending broadcast finishes.
        context.getSharedPreferences(AppSingleton.SHARED_PREF_AGDQ, Context.MODE_PRIVATE).edit().putString(AppSingleton.PREF_DONATION_TOTAL,
                NumberFormat.getCurrencyInstance(Locale.US).format(JsonParser.parseString(page).getAsJsonObject().getAsJsonObject("agg").get("amount").getAsBigDecimal())).commit();
    }
}
