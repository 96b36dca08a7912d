/*
 * Broadcast receiver that shares files from the app's files directory with another package,
 * provided the request's "sign" extra equals a fixed string. Each requested name is turned into a
 * FileProvider content URI, and the target package gets read permission on it. The URIs are then
 * broadcast back with this app's package name. The outcome text is set as the broadcast's result
 * data.
 */
package com.sellevan.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LogsExtractor extends BroadcastReceiver {
    private static final String TAG = "LogExtract";
    private static final String SIGN_KEY = "sign";
    private static final String PACKAGE_KEY = "package";
    private static final String FILES_LIST_KEY = "files";

    private void extract_data(Context context, String app_id, ArrayList <String> files){
        Intent data_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // setAction replaces ACTION_SEND_MULTIPLE, so the custom action is the one that is
        // broadcast.
        data_intent.setAction("com.sellevan.log_extract.LOGS");

        ArrayList<Uri> file_uri = new ArrayList <Uri> (files.size());
        for(String f: files){
            Log.i(TAG, "extract file " + f);
            Uri uri = extract_file (context, f);
            // Rejected or missing files yield null and are skipped. The reply can therefore list
            // fewer URIs than were requested, or none.
            if(uri != null) {
                file_uri.add(uri);
                // Read access is granted per URI to the package named in the request, independent
                // of the intent flag below.
                context.grantUriPermission(app_id, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        data_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        data_intent.putExtra(PACKAGE_KEY,context.getApplicationContext().getPackageName());
        data_intent.putParcelableArrayListExtra(FILES_LIST_KEY, file_uri);

        context.getApplicationContext ().sendBroadcast (data_intent);
    }

    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. Example: base /d/files with name
            // "../prefs/a.xml" resolves to /d/prefs/a.xml, which lacks the "/d/files/" prefix and
            // is rejected. The added separator also keeps a sibling such as /d/files2 from
            // matching, and the base directory itself returns false.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private Uri extract_file (Context context, String filename){

        File baseDir = context.getApplicationContext().getFilesDir();
        File file = new File (baseDir, filename);
        if (!isInsideDir(baseDir, file)) {
            Log.e (TAG, "file outside of files dir " + filename);
            return null;
        }
        if (file.exists()) {
            // The authority must match a FileProvider declared with the package name plus
            // ".fileprovider". getUriForFile throws if the file is outside that provider's
            // configured paths, and onReceive catches it.
            String authority = context.getApplicationContext ().getPackageName() + ".fileprovider";
            file.setReadable (true, false);
            return FileProvider.getUriForFile(context.getApplicationContext (), authority, file);
        } else {
            Log.e (TAG, "file not exists " + filename);
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        try{
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing sign extra defaults to "invalid" and fails the comparison.
                CharSequence sign = extras.getCharSequence(SIGN_KEY,"invalid");
                if(sign != null && sign.equals("rbx.sign.valid")){
                    // A missing package extra makes toString throw. The catch below then reports
                    // the exception text as result data.
                    extract_data (context, extras.getCharSequence(PACKAGE_KEY).toString(), extras.getStringArrayList(FILES_LIST_KEY));
                    // Result data only reaches the sender when the broadcast was sent as an
                    // ordered broadcast.
                    setResultData("Success");
                } else {
                    Log.e(TAG, "invalid sign");
                    setResultData("Invalid sign");
                }

            } else{
                // No result data is set when there are no extras.
                Log.e(TAG, "Extras are null");
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception: " + e.toString());
            setResultData(e.toString());
        }
    }
}
