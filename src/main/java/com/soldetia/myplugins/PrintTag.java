/*
 * Cordova plugin that lets JavaScript find Bluetooth devices, connect a label printer and print
 * label layouts described as XML. execute stores the caller's CallbackContext and dispatches to
 * one of three actions. Every reply arrives later from an asynchronous source: the discovery
 * receiver, the printer callback, the download callbacks or the handler. A scan registers a
 * broadcast receiver and runs discovery for 5 s, after the user enables Bluetooth if needed, then
 * replies with the devices found. A print call without images parses the layout and prints at
 * once. With images it first downloads each URL, and the handler starts printing once every
 * download has finished. The layout is split into one chunk per designer item, and each chunk is
 * passed by element type to a draw method that reads its geometry with a pull parser.
 */
package com.soldetia.myplugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dothantech.lpapi.IAtBitmap;
import com.dothantech.printer.IDzPrinter;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Cordova plugin that scans for Bluetooth label printers, connects to one and prints label layouts.
 */
public class PrintTag extends CordovaPlugin {
    /**
     * Replaced on every execute call. All asynchronous replies (scan results, connection state,
     * print progress, download failure) go through this field, so a newer call takes over the
     * replies that earlier calls are still waiting for.
     */
    public CallbackContext callbackContext;
    public CordovaPlugin cordovaPlugin;
    /**
     * Read again by searchDevice and its delayed cancel, so it must be set by openAndScan before
     * discovery starts.
     */
    private BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器
    /**
     * Filled by mReceiver during a scan and serialized when discovery finishes. Because each add
     * first drops entries with the same address, it holds at most one entry per MAC address.
     */
    private ArrayList<BluetoothDevice> mBluetoothDevicesDatas;//蓝牙集合
    /**
     * Guards registerReceiver and unregisterReceiver so that neither runs twice in a row. Android
     * throws IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered;//搜索广播是否已注册
    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Maps a download's URL index, as a string ("0", "1", ...), to the local path of the
     * downloaded file. print reads it in the same index order.
     */
    Map<String, String> imgList;
    /**
     * Number of image URLs expected for the current job, or 0 when the job has no images.
     */
    int imgsize = 0;
    /**
     * Count of finished downloads for the current job, compared with imgsize in handleMessage.
     */
    private int downimgsize = 0;
    /**
     * Cursor into imgList during one print pass. It advances once per image item drawn.
     */
    int printindeximg = 0;
    public String text = "";
    public String text2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayList\n  Capacity=\"8\" xmlns=\"clr-namespace:System.Collections;assembly=mscorlib\" xmlns:kmlms=\"clr-namespace:KMLMS;assembly=LMS\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" xmlns:kmlmso=\"clr-namespace:KMLMS.Objects;assembly=LMS\" xmlns:gqcnewwpf=\"clr-namespace:Gma.QrCodeNet.Encoding.Windows.WPF;assembly=Gma.QrCodeNet.Encoding\" xmlns:av=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:dbdewwpf=\"clr-namespace:Dz.Barcode1D.Encoding.Windows.WPF;assembly=Dz.Barcode1D.Encoding\">\n  <kmlms:LabelProperty\n    LabelType=\"{x:Null}\"\n    PrinterName=\"B50 Label Printer\"\n    LabelWidth=\"45\"\n    LabelHeight=\"68\" />\n  <kmlms:DataManager />\n  <kmlms:DesignerItem\n    Width=\"49.6551724137931\"\n    Height=\"49.6551724137931\"\n    av:Canvas.Left=\"13.960104516716\"\n    av:Canvas.Top=\"42.5687227967977\">\n    <kmlmso:Barcode2DQrCode\n      Text=\"11\">\n      <kmlmso:Barcode2DQrCode.ItemData>\n        <kmlms:DataProperty\n          DataValue=\"11\"\n          ShownValue=\"11\" />\n      </kmlmso:Barcode2DQrCode.ItemData>\n    </kmlmso:Barcode2DQrCode>\n  </kmlms:DesignerItem>\n  <kmlms:DesignerItem\n    Width=\"73.7733990147783\"\n    Height=\"32.6897637795276\"\n    av:Canvas.Left=\"11.285078393414\"\n    av:Canvas.Top=\"117.851600838297\">\n    <kmlmso:Barcode1DEncoding\n      Text=\"44\"\n      FontFamily=\"SimHei\">\n      <kmlmso:Barcode1DEncoding.ItemData>\n        <kmlms:DataProperty\n          DataValue=\"44\"\n          ShownValue=\"44\" />\n      </kmlmso:Barcode1DEncoding.ItemData>\n    </kmlmso:Barcode1DEncoding>\n  </kmlms:DesignerItem>\n  <kmlms:DesignerItem\n    Width=\"49.6551724137931\"\n    Height=\"49.6551724137931\"\n    av:Canvas.Left=\"109.723463250479\"\n    av:Canvas.Top=\"28.4292990022015\">\n    <kmlmso:Barcode2DQrCode\n      Text=\"22\">\n      <kmlmso:Barcode2DQrCode.ItemData>\n        <kmlms:DataProperty\n          DataValue=\"22\"\n          ShownValue=\"22\" />\n      </kmlmso:Barcode2DQrCode.ItemData>\n    </kmlmso:Barcode2DQrCode>\n  </kmlms:DesignerItem>\n  <kmlms:DesignerItem\n    Width=\"73.7733990147783\"\n    Height=\"32.6897637795276\"\n    av:Canvas.Left=\"88.2802627727961\"\n    av:Canvas.Top=\"89.1906066600609\">\n    <kmlmso:Barcode1DEncoding\n      Text=\"33\"\n      FontFamily=\"SimHei\">\n      <kmlmso:Barcode1DEncoding.ItemData>\n        <kmlms:DataProperty\n          DataValue=\"33\"\n          ShownValue=\"33\" />\n      </kmlmso:Barcode1DEncoding.ItemData>\n    </kmlmso:Barcode1DEncoding>\n  </kmlms:DesignerItem>\n  <kmlms:DesignerItem\n    Width=\"103.906666666667\"\n    Height=\"10.2666666666667\"\n    av:Canvas.Left=\"21.2208897085357\"\n    av:Canvas.Top=\"11.2327024952606\">\n    <kmlmso:FullTextBlock\n      Text=\"55\"\n      FontFamily=\"SimHei\">\n      <kmlmso:FullTextBlock.ItemData>\n        <kmlms:DataProperty\n          DataValue=\"55\"\n          ShownValue=\"55\" />\n      </kmlmso:FullTextBlock.ItemData>\n    </kmlmso:FullTextBlock>\n  </kmlms:DesignerItem>\n  <kmlms:DesignerItem\n    Width=\"121.98119122257\"\n    Height=\"87.6644275264956\"\n    av:Canvas.Left=\"14.9037169726826\"\n    av:Canvas.Top=\"150.565756082997\">\n    <kmlmso:ObjectImage\n      ColorMode=\"TrueColor\">\n      <kmlmso:ObjectImage.FileName>\n        <kmlms:SuperFileName\n          AbsoluteName=\"C:\\Users\\Administrator\\Desktop\\10749703.jpg\"\n          RelativeName=\"\\10749703.jpg\" />\n      </kmlmso:ObjectImage.FileName>\n    </kmlmso:ObjectImage>\n  </kmlms:DesignerItem>\n</ArrayList>";

    /**
     * Returns true for every action, including unrecognized ones, and those get no callback.
     * Results never come back from this method itself, only later through callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch because each action answers asynchronously through this field
        // rather than through a return value.
        this.callbackContext = callbackContext;
        this.cordovaPlugin = this;
        if ("scanBluetooth".equals(action)) {//搜索蓝牙
            openAndScan();
        } else if ("connect".equals(action)) {//连接
            // Args are the printer name and its MAC address. A missing index makes getString throw
            // JSONException, which leaves execute.
            connect(args.getString(0), args.getString(1));
        } else if ("print".equals(action)) {//打印
            // Args are the layout XML, a comma-separated list of image URLs ("" for none) and the
            // number of copies.
            printByText(args.getString(0), args.getString(1), args.getInt(2));
        }
        return true;
    }

    /**
     * 开启蓝牙
     */
    private void openAndScan() {
        mBluetoothDevicesDatas = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);  //蓝牙扫描完成广播
        // The receiver is registered before discovery can start, so no ACTION_FOUND broadcast from
        // this scan is missed. The list is recreated so each scan reports only the devices found
        // in it. A scan asked for again before the last one ends keeps the one registration.
        if (!receiverRegistered) {
            cordova.getActivity().registerReceiver(mReceiver, filter);
            receiverRegistered = true;
        }
        // On a device without Bluetooth the adapter is null, so neither discovery nor the enable
        // prompt starts, and the scan call gets no reply.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                // When Bluetooth is off the user is asked to enable it. onActivityResult then
                // starts discovery on acceptance, or drops the receiver on refusal.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 20);
                cordova.startActivityForResult(this, intent, REQUEST_ENABLE_BT);
            } else {
                searchDevice();
            }
        }
    }


    /**
     * 连接蓝牙
     *
     * @param name
     * @param macaddress
     */
    private void connect(String name, String macaddress) {
        // init is repeated on every connect. It binds the printer singleton to the activity and to
        // mCallback, so connection and print events for this printer arrive in mCallback.
        IDzPrinter.Factory.getInstance().init(cordova.getActivity(), mCallback);
        IDzPrinter.PrinterAddress printerAddress = new IDzPrinter.PrinterAddress(name, macaddress, IDzPrinter.AddressType.BLE);
        // The outcome is not known here. onStateChange reports it later through callbackContext.
        IDzPrinter.Factory.getInstance().connect(printerAddress);

    }


    /**
     * Translates printer events into integer replies, 0 for connected or printed and 1 for
     * disconnected or failed. Failures are also sent with success(), so JavaScript must check the
     * value rather than rely on the error callback.
     */
    private final IDzPrinter.IDzPrinterCallback mCallback = new IDzPrinter.IDzPrinterCallback() {
        @Override
        public void onStateChange(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState) {
            // Connected and Connected2 both count as a successful connection. Any state other than
            // these and Disconnected sends nothing. A Cordova CallbackContext accepts only one
            // result unless keepCallback is set, so a later state change on a context that has
            // already answered is dropped.
            switch (printerState) {
                case Connected:
                case Connected2:
                    Log.d("text", "连接成功");
                    callbackContext.success(0);
                    break;
                case Disconnected:
                    callbackContext.success(1);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterInfo printerInfo) {

        }

        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {

        }

        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object o, IDzPrinter.PrintProgress printProgress, Object o1) {
            switch (printProgress) {
                case Success:
                    Log.d("text", "打印成功");
                    callbackContext.success(0);
                    break;
                case Failed:
                    callbackContext.success(1);
                    break;
                default:
                    break;
            }
        }

    } ;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acceptance continues the scan that openAndScan began. Refusal unregisters the receiver
        // so the next scanBluetooth registers it again, and sends no reply to JavaScript.
        if (resultCode == cordova.getActivity().RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            Log.d("text", "开启蓝牙");
            searchDevice();
        } else if (resultCode == cordova.getActivity().RESULT_CANCELED && requestCode == REQUEST_ENABLE_BT) {
            Log.d("text", "没有开启蓝牙");
            unregisterScanReceiver();
        }
    }

    /**
     * Both the refused-enable path and the end of discovery call this, and the flag lets either
     * run without a prior registration.
     */
    private void unregisterScanReceiver() {
        if (receiverRegistered) {
            cordova.getActivity().unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
    }

    //搜索5s
    private void searchDevice() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.cancelDiscovery();
            }
        }, 5000);
        mBluetoothAdapter.startDiscovery();
    }

    //  搜索广播
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //找到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Duplicates are matched by MAC address. The older entry is removed and the new
                // one appended, so the latest broadcast's device object is kept.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //判断是否是打印的蓝牙，未做
                for (int i = 0; i < mBluetoothDevicesDatas.size(); i++) {
                    if (device.getAddress().equals(mBluetoothDevicesDatas.get(i).getAddress())) {
                        mBluetoothDevicesDatas.remove(i);
                    }
                }
                mBluetoothDevicesDatas.add(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("text", "搜索完成");
                // Each element is an object with "name" and "mac". A device that reported no name
                // gets a fixed placeholder name instead of null.
                JSONArray json = new JSONArray();
                try {

                    for (int i = 0; i < mBluetoothDevicesDatas.size(); i++) {
                        JSONObject jo = new JSONObject();
                        jo.put("name", mBluetoothDevicesDatas.get(i).getName() == null ? "未知的名字" : mBluetoothDevicesDatas.get(i).getName());
                        jo.put("mac", mBluetoothDevicesDatas.get(i).getAddress());
                        json.put(jo);
                    }
                } catch (Exception e) {

                }
                // If building an entry throws, the catch block keeps the entries already added,
                // and the partial array is still sent.
                Log.d("text", json.toString());
                // The array is sent as a JSON string, not as a JSONArray result, so JavaScript has
                // to parse it.
                callbackContext.success(json.toString());
                // 搜索完成或拒绝开启蓝牙后注销
                unregisterScanReceiver();
            }
        }
    };

    //获取图片的异步通信
    Handler handler = new Handler() {
        // Messages are handled one at a time on this handler's looper, so the download count and
        // imgList are updated from one thread even though the downloads complete on their own
        // callbacks.
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is used, and only downPic's onResponse posts it.
            switch (msg.what) {
                case 0:
                    downimgsize++;
                    Bundle bundle = msg.getData();
                    // Every message of a job carries the same layout text and copy count. So
                    // whichever download finishes last can start printing with them.
                    int index = bundle.getInt("index");
                    Log.d("text", index + "/////" + bundle.getString("imgurl"));
                    // Downloads finish in any order, so each file is stored under its URL index
                    // rather than by arrival order. Printing starts only when the count of
                    // finished downloads equals the number of URLs. onError posts no message, so
                    // one failed download keeps the count short and that job is never printed;
                    // onError reports it as a failed print instead.
                    imgList.put(index + "", bundle.getString("imgurl"));
                    if (downimgsize == imgsize) {

                        printByText2(bundle.getString("xmltext"), bundle.getInt("copy"));
                    }
                    break;
            }
        }
    };

    //执行打印的主方法
    public void printByText(String sprintext, String imgurl, int copy) {
        // These reset the per-job image state, so image indexes, counts and the print cursor from
        // an earlier job do not carry over.
        imgsize = 0;
        imgList = new HashMap<>();
        downimgsize = 0;
        printindeximg = 0;
        // An empty URL string means the layout has no images to fetch, so it is parsed and printed
        // right away. Otherwise printing waits for the downloads.
        if (imgurl.equals("")) {
            String width = "";
            String height = "";

            //拆分文字
            String[] items = sprintext.split("<kmlms:DesignerItem");
            //每个项
            List<String> designitems = new ArrayList<>();
            // Splitting on the item tag removes the tag itself. For
            // "<ArrayList><kmlms:LabelProperty …/><kmlms:DesignerItem A/><kmlms:DesignerItem
            // B/></ArrayList>", items[0] is the header with LabelProperty, items[1] is " A/>" and
            // items[2] is " B/></ArrayList>".
            for (int i = 0; i < items.length; i++) {
                if (i == 0) {
                    Log.d("hello", items[i]);
                    try {
                        // The header chunk leaves the root element unclosed. The parser reads the
                        // LabelProperty start tag before it fails at the end of input, and the
                        // empty catch keeps the width and height already read. The default factory
                        // is not namespace-aware, so names keep their prefix, such as
                        // "kmlms:LabelProperty".
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(items[i]));
                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            String nodeName = parser.getName();
                            switch (eventType) {
                                case XmlPullParser.START_TAG: {
                                    if ("kmlms:LabelProperty".equals(nodeName)) {
                                        width = parser.getAttributeValue(null, "LabelWidth");
                                        height = parser.getAttributeValue(null, "LabelHeight");
                                    }
                                    break;
                                }
                                case XmlPullParser.END_TAG:

                                    break;
                            }
                            eventType = parser.next();
                        }
                    } catch (Exception e) {

                    }

                } else {
                    // The last chunk still holds the root's closing tag. It is removed so each
                    // item chunk is a single element the draw methods can parse.
                    if (i == items.length - 1) {
                        designitems.add("<kmlms:DesignerItem" + items[i].replaceAll("</ArrayList>", ""));
                        break;
                    }
                    // The tag removed by split is put back so the chunk starts with its own
                    // DesignerItem start tag.
                    designitems.add("<kmlms:DesignerItem" + items[i]);
                }
            }
            // width and height stay "" when the header has no LabelProperty, and print then falls
            // back to its default page size.
            print(designitems, width, height, copy);
        } else {
            // One download per comma-separated part. "a.png,b.png" gives 2, and a trailing comma
            // adds no part because String.split drops trailing empty strings.
            imgsize = imgurl.split(",").length;
            downPic(sprintext, imgurl, copy);
        }


    }

    /**
     * Performs the same header and item splitting as the no-image branch of printByText, but is
     * called from handleMessage once all downloads are done. It leaves imgList and the counters
     * untouched, so print can still read the downloaded paths.
     */
    public void printByText2(String sprintext, int copy
    ) {
        String width = "";
        String height = "";

        //拆分文字
        String[] items = sprintext.split("<kmlms:DesignerItem");
        //每个项
        List<String> designitems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (i == 0) {
                Log.d("hello", items[i]);
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(items[i]));
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String nodeName = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG: {
                                if ("kmlms:LabelProperty".equals(nodeName)) {
                                    width = parser.getAttributeValue(null, "LabelWidth");
                                    height = parser.getAttributeValue(null, "LabelHeight");
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG:

                                break;
                        }
                        eventType = parser.next();
                    }
                } catch (Exception e) {

                }

            } else {
                if (i == items.length - 1) {
                    designitems.add("<kmlms:DesignerItem" + items[i].replaceAll("</ArrayList>", ""));
                    break;
                }
                designitems.add("<kmlms:DesignerItem" + items[i]);
            }
        }
        print(designitems, width, height, copy
        );
    }

    //开始下载图片，成功后进入打印
    private void downPic(final String sprintext, String imgurl, final int copy) {
        // All downloads start at once and may finish in any order. The index goes into the file
        // name and the message, so URL i always maps to imgList key i.
        String[] imgurls = imgurl.split(",");
        for (int i = 0; i < imgurls.length; i++) {
            // Effectively final copy of the loop index for the anonymous callback. The loop
            // variable itself cannot be captured.
            final int finalI = i;
            OkHttpUtils
                    .get()
                    .url(imgurls[i])
                    .build()
                    .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), "imgfeixun-" + i + ".png") {
                        @Override
                        public void onError(Call call, Exception e) {
                            // 图片下载失败，本次打印作废：与打印失败同样回 1
                            callbackContext.success(1);
                        }

                        @Override
                        public void onResponse(File response) {
                            Message message = Message.obtain();
                            message.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putString("xmltext", sprintext);
                            bundle.putInt("index", finalI);
                            bundle.putInt("copy", copy);
                            bundle.putString("imgurl", response.getAbsolutePath());
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }

                        @Override
                        public void inProgress(float progress, long total) {
                        }
                    });
        }

    }


    //打印主方法
    public void print(List<String> designitems, String pagewidth, String pageheight, int copy
    ) {
        // The copy count travels to the printer as the PRINT_COPIES entry of the print parameters.
        Bundle paramMap = new Bundle();
        paramMap.putInt("PRINT_COPIES", copy);
        // A new drawing job is made per print. Everything drawn between startJob and endJob
        // becomes this label.
        IAtBitmap api = IAtBitmap.Factory.createInstance();
        if (pagewidth == null || pagewidth.equals("")) {
            //未设置宽高的默认
            api.startJob(10000, 6000);//直接设置为10000，6000
        } else {
            // Label sizes are millimetres, multiplied by 100 and rounded, so "45" by "68.5"
            // opens a 4500 by 6850 job. Only the width is checked for emptiness, so a present
            // width with a missing height still reaches parseDouble.
            api.startJob((int) Math.round(Double.parseDouble(pagewidth) * 100), (int) Math.round(Double.parseDouble(pageheight) * 100));
        }

        //对每项进行处理
        for (int i = 0; i < designitems.size(); i++) {
            // The type is found by substring, and the checks run in this order. An item whose text
            // contains several type names goes to the first branch that matches, and an item that
            // matches none is not drawn.
            if (designitems.get(i).contains("FullTextBlock")) {//文字
                drawText(designitems.get(i), api);
            } else if (designitems.get(i).contains("Barcode2DQrCode")) {//二维码
                draw2Code(designitems.get(i), api);
            } else if (designitems.get(i).contains("Barcode2DPDF417")) {//PDF417
                drawPDF417(designitems.get(i), api);
            } else if (designitems.get(i).contains("Barcode1DEncoding")) {//1维码
                draw1Code(designitems.get(i), api);
            } else if (designitems.get(i).contains("ObjectLine")) {//线条
                drawLine(designitems.get(i), api);
            } else if (designitems.get(i).contains("ObjectRectangle")) {//直角
                drawRectangle(designitems.get(i), api);
            } else if (designitems.get(i).contains("ObjectImage")) {//图片，没有下载的图片时不打印这个项
                // With no downloaded images, image items are skipped without advancing
                // printindeximg.
                if (imgList.isEmpty()) {

                } else {
                    // Image items take files in layout order, so the first ObjectImage gets the
                    // file from URL 0 and the second the file from URL 1.
                    drawImage(designitems.get(i), imgList.get(printindeximg + ""), api);
                    printindeximg++;
                }
            }
        }
        // The job is closed before it goes to the printer. The result arrives later through
        // mCallback.onPrintProgress.
        api.endJob();
        IDzPrinter.Factory.getInstance().print(api, paramMap);
    }

    //文字处理
    public void drawText(String item, IAtBitmap api) {
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";//旋转角度
        String fontsize = "";//字体大小

        String textdata = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        } else if ("kmlmso:FullTextBlock".equals(nodeName)) {//文字大小

                            fontsize = parser.getAttributeValue(null, "FontSize");
                        } else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        } else if ("kmlms:DataProperty".equals(nodeName)) {

                            textdata = parser.getAttributeValue(null, "DataValue");
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        // A missing or empty DataValue prints the digits 1234567890 instead of leaving the item
        // blank.
        if (textdata == null || textdata.equals("")) {
            textdata = "1234567890";
        }
        // Angle must be an integer string. A value such as "90.5" makes Integer.parseInt throw
        // NumberFormatException, which leaves print before the job reaches the printer.
        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }

        if (fontsize == null || fontsize.equals("")) {
            // Without FontSize the text is drawn with the fixed size 317.
            api.drawText(textdata, strToInt(left), strToInt(top), strToInt(width), strToInt(height), 317, 0);
        } else {
            // FontSize is in points. Multiplying by 25.4/72 gives millimetres, and by 100
            // hundredths, so 12 pt gives 12 × 25.4 / 72 × 100 = 423.33, truncated to 423.
            api.drawText(textdata, strToInt(left), strToInt(top), strToInt(width), strToInt(height), (int) (Double.parseDouble(fontsize) * 25.4 / 72 * 100), 0);
        }
    }

    //2维码处理
    public void draw2Code(String item, IAtBitmap api) {
        // Uses the same geometry and data extraction as drawText, but without a font size. The
        // whole box is passed as the QR code's area.
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";

        String textdata = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        }
                        else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        } else if ("kmlms:DataProperty".equals(nodeName)) {
                            textdata = parser.getAttributeValue(null, "DataValue");
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        // angle stays "" when the item has no RotateTransform and is null when its RotateTransform
        // has no Angle; both skip setItemOrientation. The Angle value must be an integer string.
        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }
        // A missing value prints a QR code of the placeholder digits.
        if (textdata == null || textdata.equals("")) {
            textdata = "1234567890";
        }
        api.draw2DQRCode(textdata, strToInt(left), strToInt(top), strToInt(width), strToInt(height));
    }

    //pdf417处理
    public void drawPDF417(String item, IAtBitmap api) {
        // Same extraction as draw2Code. The box and text are drawn as a PDF417 symbol.
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";

        String textdata = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        }
                        else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        } else if ("kmlms:DataProperty".equals(nodeName)) {

                            textdata = parser.getAttributeValue(null, "DataValue");
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }
        if (textdata == null || textdata.equals("")) {
            textdata = "1234567890";
        }

        api.draw2DPdf417(textdata, strToInt(left), strToInt(top), strToInt(width), strToInt(height));
    }

    //1维码
    public void draw1Code(String item, IAtBitmap api) {
        // Same extraction as draw2Code. The box and text are drawn as a one-dimensional barcode.
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";

        String textdata = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        }
                        else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        } else if ("kmlms:DataProperty".equals(nodeName)) {
                            textdata = parser.getAttributeValue(null, "DataValue");
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }
        if (textdata == null || textdata.equals("")) {
            textdata = "1234567890";
        }
        api.draw1DBarcode(textdata, strToInt(left), strToInt(top), strToInt(width), strToInt(height));
    }

    //画线
    public void drawLine(String item, IAtBitmap api) {
        // A line item has no data text, only its box and optional rotation.
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        }
                        else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }

        // The first stroke runs horizontally from left to left + width at the item's top with
        // thickness 20. With left 10 and width 37.789 the end is strToInt("47.789") = 1264 and the
        // start is strToInt("10") = 264.
        api.drawLine(strToInt(left), strToInt(top), strToInt("" + (Double.parseDouble(left) + Double.parseDouble(width))), strToInt(top), 20);
        //非90/270度旋转时按高度画斜线，否则再画一条水平线
        if (angle != null && !angle.equals("") && Integer.parseInt(angle) != 90 && Integer.parseInt(angle) != 270) {
            // The stroke runs from the top-left point to (left − width, top + height), with the
            // width subtracted after both values are converted.
            api.drawLine(strToInt(left), strToInt(top), strToInt(left) - strToInt(width), strToInt("" + (Double.parseDouble(top) + Double.parseDouble(height))), 20);
        } else {
            api.drawLine(strToInt(left), strToInt(top), strToInt("" + (Double.parseDouble(left) + Double.parseDouble(width))), strToInt(top), 20);
        }


    }

    //画直角
    public void drawRectangle(String item, IAtBitmap api) {
        // The rectangle's outline is drawn with thickness 20, using the item's converted box as
        // position and size.
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        }
                        else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }
        api.drawRectangle(strToInt(left), strToInt(top), strToInt(width), strToInt(height), 20);

    }

    //画图片
    public void drawImage(String item, String imgurl, IAtBitmap api) {
        // The layout's own file reference is not read. The picture drawn is the downloaded file
        // chosen by print.
        String width = "";
        String height = "";
        String left = "";
        String top = "";
        String angle = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(item));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("kmlms:DesignerItem".equals(nodeName)) {
                            width = parser.getAttributeValue(null, "Width");
                            height = parser.getAttributeValue(null, "Height");
                            left = parser.getAttributeValue(null, "av:Canvas.Left");
                            top = parser.getAttributeValue(null, "av:Canvas.Top");
                        }
                        else if ("av:RotateTransform".equals(nodeName)) {
                            angle = parser.getAttributeValue(null, "Angle");
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }

        if (angle != null && !angle.equals("")) {
            api.setItemOrientation(Integer.parseInt(angle));
        }
        //imgurl是已下载图片的本地路径
        api.drawImage(imgurl, strToInt(left), strToInt(top), strToInt(width), strToInt(height));
    }


    //把设计器中的长度换算为打印机画布单位
    private int strToInt(String data) {
        // Divides by 3.7789, scales by 100 and truncates toward zero, so "49.6551724137931" gives
        // 49.655 / 3.7789 = 13.1401, then 1314. A null attribute makes parseDouble throw
        // NullPointerException and "" throws NumberFormatException, and either one leaves print
        // before the job reaches the printer.
        return (int) (Double.parseDouble(data) / (3.7789) * 100);
    }
}
