/*
 * Reads and deletes files at folder/fileName under the external storage root. Both methods resolve
 * that path through getFile, and a read returns the whole file decoded as UTF-8 text.
 */
package com.jalridor.guard;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 外部存储上的文件读写
 */
public class FileUtils {

    private static File getFile(String folder, String fileName) {
        return new File(new File(Environment.getExternalStorageDirectory(), folder), fileName);
    }

    /**
     * The text of folder/fileName under external storage, or null when there is no such file.
     */
    public static String readFromLocal(String folder, String fileName) {
        File file = getFile(folder, fileName);
        // A missing path and a directory both fail isFile, so both give null, the same as a read
        // error.
        if (!file.isFile()) {
            return null;
        }
        // The buffer is sized from the file's length, so readFully fills it exactly or throws.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void delFile(String folder, String fileName) {
        // The boolean result of delete is dropped, so deleting a file that is not there does
        // nothing.
        getFile(folder, fileName).delete();
    }
}
