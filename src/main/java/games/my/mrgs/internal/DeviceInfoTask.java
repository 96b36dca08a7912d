/*
 * Runs one device probe on the caller's thread and writes the result straight into the given
 * DeviceImpl's fields. The root check sets isRooted, and the memory read sets _memoryMax and
 * _memoryMaxRunning; nothing is returned.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGSLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DeviceInfoTask implements Runnable {

    public final int mode;
    public final DeviceImpl device;

    public DeviceInfoTask(DeviceImpl device, int mode) {
        super();
        this.mode = mode;
        this.device = device;
    }

    @Override
    public void run() {
        // mode 0 checks for root access, any other mode reads the total memory
        switch (mode) {
            default:
                RandomAccessFile reader = null;
                String line = null;
                long total = 0;
                long free = 0;
                try {
                    // Parses the first four lines as "Name: value kB". A missing line or any other
                    // format throws, is logged, and leaves total at 0, so _memoryMax becomes "0".
                    reader = new RandomAccessFile("/proc/meminfo", "r");
                    final long[] data = new long[4];
                    for (int i = 0; i < 4; i++) {
                        line = reader.readLine();
                        data[i] = Long.parseLong((line.split(":"))[1].replace("kB", "").trim());
                    }
                    // The first line of /proc/meminfo is MemTotal, in kB. Integer division by 1024
                    // gives whole megabytes, for example 3906250 kB gives 3814.
                    total = data[0] / 1024;
                    free = (data[1] + data[2] + data[3]) / 1024;
                    MRGSLog.d("total " + total + " free " + free + " rate " + (int) (((total - free) / (float) total) * 100.0f));

                } catch (Exception ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MRGService", e.getMessage(), e);
                        }
                    }
                    // This runs in finally, so _memoryMaxRunning is cleared on success and failure
                    // alike.
                    device._memoryMax = "" + total;
                    device._memoryMaxRunning = false;
                }

                break;

            case 0:

                // Checks stop at the first hit: the Superuser.apk file, then DeviceImpl.isSuExists
                // over the PATH entries, then over the fixed list. The fixed list is tried only
                // when PATH is set and the PATH check returns false.
                boolean rooted = false;
                File su = new File("/system/app/Superuser.apk");
                if (su.exists()) {
                    rooted = true;
                } else {
                    String path = System.getenv("PATH");
                    if (path != null) {
                        String[] pathArray = path.split(":");
                        if (DeviceImpl.isSuExists(pathArray)) {
                            rooted = true;
                        } else {
                            String[] additionalPaths = {
                                    "/sbin/",
                                    "/system/bin/",
                                    "/system/xbin/",
                                    "/data/local/xbin/",
                                    "/data/local/bin/",
                                    "/system/sd/xbin/",
                                    "/system/bin/failsafe/",
                                    "/data/local/"
                            };
                            if (DeviceImpl.isSuExists(additionalPaths)) {
                                rooted = true;
                            }
                        }
                    }
                }
                // This only ever sets isRooted to true; a negative result leaves whatever value
                // the field already held.
                if (rooted) {

                    device.isRooted = true;
                }

                break;
        }
    }
}
