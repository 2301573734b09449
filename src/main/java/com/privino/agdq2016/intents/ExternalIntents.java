/*
 * Builds ACTION_VIEW intents for a stream, a donation page and a chat invite; callers must start
 * them. Only the stream intent varies, choosing the app's own URI scheme when PACKAGE_TWITCH is
 * installed and the web URL otherwise.
 */
package com.privino.agdq2016.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ExternalIntents {
    private final static String URL_TWITCH_WEB_STREAM = "http://www.twitch.tv/gamesdonequick";
    private final static String URL_TWITCH_APP_STREAM = "twitch://stream/gamesdonequick";
    private final static String URL_GDQ_DONATION = "https://gamesdonequick.com/tracker/donate/19";
    private final static String URL_DISCORD = "https://discord.gg/gamesdonequick";

    private final static String PACKAGE_TWITCH = "tv.twitch.android.app";
    private final static String PACKAGE_DISCORD = "com.discord";

    private final Context mContext;

    public ExternalIntents(Context context) {
        mContext = context;
    }

    /**
     * Checks installation on every call, so the choice follows installs or removals made since
     * construction.
     */
    public Intent getTwitchIntent(){
        if(isPackageInstalled(PACKAGE_TWITCH, mContext)) {
            return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(URL_TWITCH_APP_STREAM));
        } else {
            return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(URL_TWITCH_WEB_STREAM));
        }
    }

    public Intent getDonationIntent(){
        return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(URL_GDQ_DONATION));
    }

    public Intent getDiscordIntent(){
        return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(URL_DISCORD));
    }

    /**
     * Asking PackageManager for the package info succeeds only for an installed package;
     * NameNotFoundException is the signal that it is absent.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try{
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        }catch (PackageManager.NameNotFoundException e){
            installed = false;
        }
        return installed;
    }
}
