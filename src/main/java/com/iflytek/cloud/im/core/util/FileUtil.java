package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File helpers for message attachments, and the device facts collected at start.
 */
public class FileUtil {

    private static final Map<String, String> DEVICE_INFO = new HashMap<String, String>();

    private FileUtil() {
    }

    /**
     * The MD5 of the file's bytes as lowercase hex, or null when reading fails midway.
     */
    public static String getFileMd5(String filePath) throws FileNotFoundException {
        if (filePath == null) {
            throw new FileNotFoundException("null path");
        }
        InputStream in = new FileInputStream(filePath);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            LogDebug.e("FileUtil", "md5 failed for " + filePath, e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            LogDebug.e("FileUtil", "no MD5", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * The file's length in bytes, 0 when it does not exist.
     */
    public static int getFileSize(String filePath) {
        if (filePath == null) {
            return 0;
        }
        return (int) new File(filePath).length();
    }

    /**
     * The extension after the last '.', lowercase: "a.PNG" gives "png", "a" gives "".
     */
    public static String parseFileFormat(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The size of an image file in bytes (the file's length, not the decoded bitmap's).
     */
    public static int getBitmapSize(String filePath) {
        return getFileSize(filePath);
    }

    /**
     * Keeps the public static fields of android.os.Build (model, brand, version ...) by name.
     */
    public static synchronized void collectDeviceInfo(Context context) {
        for (Field field : Build.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(null);
                if (value instanceof Object[]) {
                    DEVICE_INFO.put(field.getName(), Arrays.toString((Object[]) value));
                } else {
                    DEVICE_INFO.put(field.getName(), String.valueOf(value));
                }
            } catch (Exception e) {
                LogDebug.w("FileUtil", "cannot read Build." + field.getName());
            }
        }
    }
}
