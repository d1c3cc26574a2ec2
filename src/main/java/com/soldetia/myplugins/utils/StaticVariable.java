/*
 * Holds the printer connection state shared by the whole process, plus fixed request codes. The
 * codes are distinct integers so a result or permission callback can tell which request, Bluetooth
 * enable or a permission group, returned.
 */
package com.soldetia.myplugins.utils;

public class StaticVariable {

    //static 代表静态变量
    //是否连接被打印
    public static boolean isConnected = false;
    //被打印机的名称
    public static String PrintName = "";
    //被打印机的MAC地址
    public static String PrintMacAddress = "";
    //代表打开蓝牙请求码
    public static final int REQUEST_BLUETOOTH_CODE = 1;
    //代表定位权限请求码
    public static final int GET_TARGETING_PERMISSIONS = 100;
    //代表相机权限请求码
    public static final int GET_CAMERA_PERMISSIONS = 101;
    //代表SD卡读写权限请求码
    public static final int SD_CARD_READ_AND_WRITE_PERMISSIONS = 102;
    //代表GPS定位与SD卡读写权限请求码
    public static final int POSITIONING_AND_SD_CARD_READ_AND_WRITE_PERMISSIONS = 103;
}
