/*
 * Static helpers that write, read and delete String entries in one private SharedPreferences file
 * named "pref". A value written by putSharedPreference is seen by GetShared and removePreferences
 * under the same name.
 */
package com.welnoza.qrhunter.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CustomSharedPre {
    public static void putSharedPreference(Context c, String name, String value){
        SharedPreferences pref = c.getSharedPreferences("pref", c.MODE_PRIVATE);
        SharedPreferences.Editor editPref = pref.edit();

        editPref.putString(name, value);
        // commit writes synchronously, and its boolean result is ignored.
        editPref.commit();
    }

    public static String GetShared(Context c, String name){
        SharedPreferences pref = c.getSharedPreferences("pref", c.MODE_PRIVATE);
        // A missing key returns "fail", so a stored value of "fail" looks the same as an absent
        // one.
        return pref.getString(name, "fail");
    }

    public static void removePreferences(Context c, String name){
        SharedPreferences pref = c.getSharedPreferences("pref", c.MODE_PRIVATE);
        SharedPreferences.Editor editPref = pref.edit();
        editPref.remove(name);
        editPref.commit();
    }
}
