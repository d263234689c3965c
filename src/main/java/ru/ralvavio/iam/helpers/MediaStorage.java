/*
 * Stores media files as timestamp-named copies in one directory given to init and serves them back
 * by name as paths, streams, sizes, deletions and renames. copyFile and getInputStream retry setup
 * when not yet initialized, while getFilePath and the methods built on it just join mMediaDir and
 * the name.
 */
package ru.ralvavio.iam.helpers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaStorage {

    /**
     * Set only once the directory exists or was created; a failed mkdirs leaves it false so the
     * next call tries again.
     */
    private static boolean initialized = false;

    private static String TAG = MediaStorage.class.getSimpleName();

    private static String mMediaDir;

    public static boolean init(String mediaDir) {
        mMediaDir = mediaDir;
        return init();
    }

    private static boolean init() {
        File dirFile = new File(mMediaDir);
        if (!dirFile.exists()) {
            initialized = dirFile.mkdirs();
        } else {
            initialized = true;
        }

        Log.d(TAG, "MediaStorage initialized = " + initialized);

        return initialized;
    }

    public static String copyFile(String srcFileName) {
        String result = null;

        if (initialized || init()) {
            try {
                FileInputStream fin = new FileInputStream(srcFileName);
                // The copy keeps the source's extension, taken after the last dot.
                result = copyFile(fin, FileHelper.getExtension(srcFileName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String copyFile(InputStream inputStream, String fileExt) {
        String result = null;

        if (initialized || init()) {
            // The stored name is the current time in milliseconds plus the extension, e.g.
            // "1000.jpg"; a null extension yields "1000.null", since Java concatenation writes
            // null as text. Callers get this name, not a path.
            result = System.currentTimeMillis() + "." + fileExt;
            String dest = mMediaDir + "/" + result;

            try {
                FileOutputStream fos = new FileOutputStream(dest);
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                try {
                    byte[] buffer = new byte[8192];
                    int len = bis.read(buffer);
                    while (len > 0) {
                        bos.write(buffer, 0, len);
                        len = bis.read(buffer);
                    }
                } finally {
                    // Closing the buffered output flushes it; the caller's input stream is closed
                    // here too, so it cannot be reused after the call.
                    bis.close();
                    bos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns an open stream the caller must close, or null when the file is missing or setup
     * failed.
     */
    public static InputStream getInputStream(String fileName) {
        InputStream result = null;

        if (initialized || init()) {
            String srcFile = getFilePath(fileName);
            try {
                result = new FileInputStream(srcFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    public static String getFilePath(String fileName) {
        String srcFile = mMediaDir + "/" + fileName;
        return srcFile;
    }

    public static boolean deleteFile(String fileName) {
        File file = new File(getFilePath(fileName));
        return file.delete();
    }

    public static long getFileSize(String fileName) {
        File file = new File(getFilePath(fileName));
        return file.length();
    }

    public static String rename(String fileName) {
        File file = new File(getFilePath(fileName));
        // Gives the file a fresh name from getUniqueFileName with the same extension, returning
        // it, or null if the rename fails.
        String newName = FileHelper.getUniqueFileName() + "." + FileHelper.getExtension(fileName);
        File newFile = new File(getFilePath(newName));
        boolean res = file.renameTo(newFile);
        if (!res)
            newName = null;

        return newName;
    }

}
