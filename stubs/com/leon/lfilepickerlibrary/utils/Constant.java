package com.leon.lfilepickerlibrary.utils;

/**
 * Stand-in for the file-picker library's constants (not served): the result key and the keys of
 * the picker's settings.
 */
public class Constant {
    public static final String RESULT_INFO = "paths";
    public static final String TITLE = "title";
    public static final String FILE_TYPES = "fileTypes";
    public static final String IS_GREATER = "isGreater";
    public static final String FILE_SIZE = "fileSize";
    public static final String MAX_NUM = "maxNum";
}
