/*
 * Pairs a run's name with its start time; the Calendar is stored and returned as given, not
 * copied.
 */
package com.privino.agdq2016.objects;

import java.util.Calendar;

public class GameSchedule {
    private String mName;
    private Calendar mDate;

    public GameSchedule(String name, Calendar date) {
        mName = name;
        mDate = date;
    }

    public String getName() {
        return mName;
    }

    public Calendar getDate() {
        return mDate;
    }
}
