/*
 * Shows the main screen and, when one of its buttons is tapped, starts the stream, donation page
 * or chat link that ExternalIntents builds for this activity.
 */
package com.privino.agdq2016;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.privino.agdq2016.intents.ExternalIntents;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the application context rather than this activity, so whatever the singleton
        // keeps does not hold on to this screen.
        AppSingleton.getInstance(getApplicationContext());
        setContentView(R.layout.activity_main);
    }

    /**
     * Each open method takes a View so it can serve as a button's click handler.
     */
    public void openStream(View view) {
        startActivity(new ExternalIntents(this).getTwitchIntent());
    }

    public void openDonation(View view) {
        startActivity(new ExternalIntents(this).getDonationIntent());
    }

    public void openChat(View view) {
        startActivity(new ExternalIntents(this).getDiscordIntent());
    }
}
