/*
 * Stores the extras of each received broadcast as one JSON string in the default SharedPreferences
 * under STORAGE_KEY. Every broadcast with extras overwrites the previous value. getData reads it
 * back and returns an empty string when nothing is stored or reading fails. clearData removes it.
 */
package com.sellevan.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReceiver extends BroadcastReceiver
{
    public static final String STORAGE_KEY = "InstallReceiver-data";
    private static final String TAG = "InstallReceiver";

    public static void clearData(Context  context)
    {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the key is gone when this returns.
            prefs.edit().remove(STORAGE_KEY).commit();
        }
        catch (Exception e){
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public static String getData(Context context)
    {
        String data_from_install = "";
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            data_from_install = prefs.getString(STORAGE_KEY, "");
        }
        catch (Exception e){
            Log.e(TAG, "Exception: " + e.toString());
        }
        return data_from_install;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        Log.i(TAG, "onReceive");
        try{
            if (bundle != null)
            {
                Log.i(TAG, "Extras:");
                Set<String> keys = bundle.keySet();
                for (String k : keys){
                    // Every extra's key and value is written to the log before being stored.
                    Log.e(TAG, k + " -> " + bundle.get(k));
                }
                JSONObject data = new JSONObject();
                Set<String> set = bundle.keySet();
                for(String key : set) {
                    try {
                        // getCharSequence returns null for values that are not CharSequence, so
                        // numbers and other non-text extras are left out of the JSON.
                        CharSequence value = bundle.getCharSequence(key);
                        if(value != null)
                            data.put(key, value);
                    } catch (JSONException e){
                        //ignore
                    }
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously, so the data is saved before onReceive returns.
                prefs.edit().putString(STORAGE_KEY, data.toString()).commit();
            }
            else{
                Log.e(TAG, "Extras are null");
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception: " + e.toString());
        }
    }
}
