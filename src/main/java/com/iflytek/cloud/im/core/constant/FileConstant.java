package com.iflytek.cloud.im.core.constant;

import android.content.Context;

import java.io.File;

/**
 * Folders for the image, audio and video files of messages: im/img, im/audio and im/video under
 * the app's files dir. init creates them; the getters return null before init.
 */
public class FileConstant {

    private static String pathImg;
    private static String pathAudio;
    private static String pathVideo;

    private FileConstant() {
    }

    public static void init(Context context) {
        File base = new File(context.getFilesDir(), "im");
        pathImg = makeDir(new File(base, "img"));
        pathAudio = makeDir(new File(base, "audio"));
        pathVideo = makeDir(new File(base, "video"));
    }

    private static String makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getPathImg() {
        return pathImg;
    }

    public static String getPathAudio() {
        return pathAudio;
    }

    public static String getPathVideo() {
        return pathVideo;
    }
}
