/*
 * Opens a serial port through SerialHelper and turns incoming bytes into decimal numbers passed to
 * a page script. open reads the script, port, baud rate and frame type from the arguments, closes
 * any earlier helper and builds a new one. Received bytes are appended as hex to the static buffer
 * str on the UI thread until it ends in "03"; then a fixed slice is decoded and put in place of
 * [val]. close and onDestroy close the helper, and sendTxt writes the fifth argument as hex.
 */
package com.soldetia.myplugins;

import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPortFinder;

import com.bjw.bean.ComBean;
import com.bjw.utils.FuncUtil;
import com.bjw.utils.SerialHelper;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Serialport extends CordovaPlugin {
    private CallbackContext cbctext;
    private SerialPortFinder serialPortFinder;// 串口信息类，可以列举出所有串口
    private SerialHelper serialHelper;
    private String jsstr,ports,botes,type,atstr;
    /**
     * Static, so every instance shares the partial frame; open clears it so leftover bytes from an
     * earlier port do not prefix the first new frame.
     */
    public static String str="";
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        cbctext = callbackContext;
        // A non-empty argument list must hold at least four entries or getString throws
        // JSONException, so sendTxt needs five, the fifth being the hex text.
        if (args.length() > 0)
        {
            jsstr=args.getString(0);
            ports=args.getString(1);
            botes=args.getString(2);
            type=args.getString(3);
        }else{
            jsstr=null;
        }
        if(args.length()>4)
        {
            atstr=args.getString(4);
        }else{
            atstr=null;
        }

        if(action.equals("open")) {
            str="";
            // 再次打开前先关闭上一个串口
            if (serialHelper != null) {
                serialHelper.close();
            }
            iniview();

        } else if(action.equals("close")) {
            Toast.makeText(cordova.getActivity().getBaseContext(), "关闭串口", Toast.LENGTH_SHORT).show();
            this.onDestroy(); // 关闭串口
            Log.i("ssss", "22222222222222");
        } else if(action.equals("sendTxt")) {
            if (serialHelper != null && serialHelper.isOpen()) {
                // Nothing is written or reported when no port is open.
                serialHelper.sendHex(atstr);
            }
        }else{
            cbctext.error("未找到方法");
        }

        return true;
    }
    // 关闭串口
    @Override
    public void onDestroy() {
        if (serialHelper != null) {
            serialHelper.close();
        }
        super.onDestroy();
    }

    private  void iniview(){
        serialPortFinder = new SerialPortFinder();
        // 打开串口
        serialHelper = new SerialHelper() {
            @Override
            protected void onDataReceived(final ComBean comBean) {
                // Data arrives on the helper's reader thread; appending and the webView call run
                // on the UI thread, which also keeps updates to str in sequence.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        str+=FuncUtil.ByteArrToHex(comBean.bRec);
                        // A frame counts as complete when its hex ends in "03"; until then bytes
                        // just accumulate across reads.
                        if(str.substring(str.length()-2,str.length()).equals("03")) {
                            if (type.equals("1")) {
                                if (str.length() < 9) {
                                    return; // 帧未收全，等后续数据
                                }
                                // Type 1 keeps the 9 hex digits ending at the terminator and
                                // decodes the first 5; for example "02012345AB03" gives
                                // "12345AB03", then "12345", then 74565.
                                str = str.substring(str.length() - 9, str.length());
                                str = str.substring(0, 5);
                                // 转为10进制
                                int decimal = hex2decimal(str);
                                // 转为字符串
                                str = String.valueOf(decimal);

                            } else if (type.equals("2")) {
                                if (str.length() < 10) {
                                    return; // 帧未收全，等后续数据
                                }
                                // Type 2 does the same with 10 digits and decodes the first 6; any
                                // other type passes the whole hex buffer to the script without
                                // decoding.
                                str = str.substring(str.length() - 10, str.length());
                                str = str.substring(0, 6);
                                // 转为10进制
                                int decimal = hex2decimal(str);
                                // 转为字符串
                                str = String.valueOf(decimal);
                            }
                            if (jsstr != null) {
                                // The value is not escaped here; after type 1 or 2 decoding it
                                // contains only digits.
                                webView.loadUrl("javascript:eval(" + jsstr.replace("[val]", str) + ")");
                            } else {
                                webView.loadUrl("javascript:mylert('未找到回调方法')");
                            }
                            // Clearing after each delivered frame starts the next one from an
                            // empty buffer; the early returns above keep a partial buffer instead.
                            str = "";
                        }

                    }
                });
            }
        };
        try {
            serialHelper.setPort(ports);
            serialHelper.setBaudRate(botes);

            serialHelper.open();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(cordova.getActivity().getBaseContext(), "打开串口失败", Toast.LENGTH_SHORT).show();
            cbctext.error("打开串口失败");
        }
    }

    /**
     * Parses base 16 into an int; six digits fit easily (0xFFFFFF is 16777215), but values above
     * 0x7FFFFFFF throw NumberFormatException.
     */
    public static int hex2decimal(String s) {
        return Integer.parseInt(s, 16);
    }
}
