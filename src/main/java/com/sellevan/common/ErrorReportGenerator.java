/*
 * Builds a timestamped zip name and packs the app's log, profile and profiler files into a zip
 * written to a content URI. writeArchive chooses the file list, opens the URI's output stream and
 * hands both to zipper, which skips files that do not exist.
 */
package com.sellevan.common;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import com.GHL.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

class ErrorReportGenerator
{
    private final static String TAG = "error_report";

    public ErrorReportGenerator() {}

    /**
     * The name is the profession, an underscore, the current local time as
     * year_month_day_hour_minute_second, and ".zip".
     */
    public static String generateFileName(final String profession) {
        Date d = new Date();
        CharSequence s = DateFormat.format("yyyy_MM_dd_HH_mm_ss", d.getTime());
        return  new StringBuilder(profession).append("_").append(s).append(".zip").toString();
    }

    /**
     * Returns false on any failure, including the URI stream failing to open or an IO error while
     * copying.
     */
    public static boolean writeArchive(Context context, Uri uri) {
        try {
            ArrayList<String> files = new ArrayList<String>(2);
            files.add("curr_log.txt");
            files.add("prev_log.txt");
            files.add("profile.json");
            files.add("profiler_results.txt");
            zipper(context, files, context.getContentResolver().openOutputStream(uri));
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "failed " + e.getMessage());
        }
        return false;
    }

    /**
     * Files are read from the app's files directory and stored under their bare names. A
     * ZipException is logged; other IOExceptions propagate to the caller. The stream is closed
     * either way.
     */
    public static void zipper(Context context, ArrayList<String> files, OutputStream output) throws IOException
    {
        ZipOutputStream zout = new ZipOutputStream(output);
        zout.setLevel(Deflater.DEFAULT_COMPRESSION);
        try {
            byte data[] = new byte[1024];
            int count;
            for (String filename : files) {
                File file = new File(context.getApplicationContext().getFilesDir(), filename);
                if (!file.exists()) {
                    continue;
                }
                // Only the bare name is stored, so the archive has no directories.
                ZipEntry ze = new ZipEntry(file.getName());
                zout.putNextEntry(ze);
                FileInputStream in =  new FileInputStream(file);
                try {
                    // read returns -1 at end of file; a zero count writes nothing and the loop
                    // goes on.
                    while ((count = in.read(data)) >= 0)
                        zout.write(data, 0, count);
                } finally {
                    in.close();
                }
                zout.closeEntry();
            }
        }catch (ZipException e) {
            Log.e(TAG, "ZipException: " + e.toString());
            e.printStackTrace();
        } finally {
            // Closing the zip stream also closes the caller's output stream and writes the
            // archive's central directory.
            zout.close();
        }
        Log.i(TAG, "finished");
    }
}
