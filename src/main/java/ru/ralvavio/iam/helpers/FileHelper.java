/*
 * Static file utilities rooted in a public app folder on external storage: copying files, creating
 * the app and temp folders, renaming, taking a file's extension, resolving per-type resource
 * folders and producing time-based names. Most methods work alone; getUniqueFileName shares
 * lastTime and fileNumber across calls under NAME_LOCK.
 */
package ru.ralvavio.iam.helpers;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

    /**
     * Computed once at class load from the external storage root, so both paths stay fixed for the
     * life of the process.
     */
    public final static String APP_PUBLIC_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iAm";
    public final static String APP_PUBLIC_TEMP_DIR = APP_PUBLIC_DIR + "/tmp";

    /**
     * Guards lastTime and fileNumber together, so the compare-and-update in getUniqueFileName
     * happens as one step.
     */
    private static final Object NAME_LOCK = new Object();
    private static volatile long lastTime = 0;
    private static volatile int fileNumber = 0;

    public static boolean copy(String src, String dest) {

        try {

            // Creates missing parent folders so the output stream below can open a file in a new
            // location.
            File destParent = new File(dest).getParentFile();
            if (!destParent.exists())
                destParent.mkdirs();

            boolean result = true;
            BufferedInputStream inStream = null;
            BufferedOutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(new FileInputStream(src));
                outStream = new BufferedOutputStream(new FileOutputStream(dest));
                byte[] buffer = new byte[8192];
                int len = inStream.read(buffer);
                // Copies in 8192-byte chunks until read reports the end of the stream.
                while (len > 0) {
                    outStream.write(buffer, 0, len);
                    len = inStream.read(buffer);
                }
            } catch (FileNotFoundException e) {
                result = false;
                e.printStackTrace();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            } finally {

                // Output is closed first so its buffer is flushed; a failure here makes the copy
                // report false, while a failure closing the input below is only logged.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        result = false;
                        e.printStackTrace();
                    }
                }

                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    public static String getUniqueFileName() {
        synchronized (NAME_LOCK) {
            String name;
            long _lastTime = System.currentTimeMillis();
            // Calls in the same millisecond bump a counter that is appended: at time 1000 the
            // first call returns "1000", the next "10001", then "10002"; a new millisecond resets
            // the counter and the bare time is returned.
            if (FileHelper.lastTime == _lastTime) {
                FileHelper.lastTime = _lastTime;
                FileHelper.fileNumber++;
            } else {
                FileHelper.lastTime = _lastTime;
                FileHelper.fileNumber = 0;
            }
            name = "" + FileHelper.lastTime;
            if (FileHelper.fileNumber > 0) {
                name += FileHelper.fileNumber;
            }
            return name;
        }
    }

    public static void mkDirs() {
        File f = new File(APP_PUBLIC_DIR);
        f.mkdirs();
        f = new File(APP_PUBLIC_TEMP_DIR);
        f.mkdirs();
    }

    public static boolean rename(String old, String newOne) {
        File f1 = new File(old);
        File f2 = new File(newOne);
        return f1.renameTo(f2);
    }

    public static String getExtension(String fileName) {
        String result = null;
        // Splitting on literal dots keeps the last piece: "photo.jpg" gives "jpg", "a.tar.gz"
        // gives "gz", and a name with no dot gives null.
        String[] parts = fileName.split("\\.");
        if (parts.length > 1) {
            result = parts[parts.length - 1];
        }
        return result;
    }

    public static String getResourceDir(String type) {
        // Only "image" and "audio" are accepted, giving APP_PUBLIC_DIR + "/iAm Images" or "/iAm
        // Audio"; any other type throws, and the folder is created before the path is returned.
        String result = APP_PUBLIC_DIR + "/iAm ";

        if ("image".equals(type)) {
            result += "Images";
        } else if ("audio".equals(type)) {
            result += "Audio";
        } else {
            throw new IllegalArgumentException();
        }

        new File(result).mkdirs();

        return result;
    }


}
