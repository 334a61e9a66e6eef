/*
 * Parses "yyyy-MM-dd HH:mm:ss" text into epoch milliseconds, reading it in the device's default
 * time zone.
 */
package com.welnoza.qrhunter.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateToMilliSec {
    /**
     * The field keeps the last parsed result between calls, so a failed parse returns the previous
     * value, or 0 before any parse has succeeded.
     */
    long timeInMilliseconds = 0L;
    public long transform(String input) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = f.parse(input);
            timeInMilliseconds =  d.getTime();
            Log.d("******time",String.valueOf(timeInMilliseconds));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInMilliseconds;
    }

}
