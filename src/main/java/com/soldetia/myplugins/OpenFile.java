/*
 * Picks a MIME type for a file from its suffix through the MIME_TYPES table and returns an
 * ACTION_VIEW intent for the file's Uri with that type, for the caller to start. The first
 * matching row wins.
 */
package com.soldetia.myplugins;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 按文件后缀打开文件
 */
public class OpenFile {
    /**
     * Each row is {suffix, MIME type}; matching ignores case, so "PDF" finds "pdf".
     */
    private static final String[][] MIME_TYPES = {
            {"txt", "text/plain"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"pdf", "application/pdf"},
            {"jpg", "image/jpeg"},
            {"png", "image/png"},
            {"mp4", "video/mp4"},
    };

    /**
     * A view intent for the file, typed by its suffix; a name without a suffix takes
     * defaultSuffix. Null when no type fits.
     */
    public static Intent openFileBySuffix(File file, String defaultSuffix) {
        String name = file.getName();
        // Only the last suffix counts: "report.v2.pdf" gives "pdf". A name ending in '.' gives an
        // empty suffix, which matches nothing, and defaultSuffix is not used for it.
        int dot = name.lastIndexOf('.');
        String suffix = dot >= 0 ? name.substring(dot + 1) : defaultSuffix;
        for (String[] type : MIME_TYPES) {
            if (type[0].equalsIgnoreCase(suffix)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the caller start the intent from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), type[1]);
                return intent;
            }
        }
        // Also reached when defaultSuffix is null, since equalsIgnoreCase(null) is false.
        return null;
    }
}
