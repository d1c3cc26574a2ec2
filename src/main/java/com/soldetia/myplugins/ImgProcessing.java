/*
 * Cordova plugin that takes an image path, optionally scales it down and stamps multi-line text on
 * it, re-encodes it as JPEG in the public Pictures directory, and returns the new path or its
 * Base64 text. execute parses all options into instance fields, checks storage permissions, then
 * Processing builds the output name and starts a background thread that reads, zooms, watermarks,
 * compresses and writes the image before answering the JavaScript callback. Results and errors go
 * through the CallbackContext captured for that call, while showError and showsuccess use the
 * shared static cbCtx. A separate multipart upload thread reports progress through mProgress and
 * stops when the dialog's cancel button clears isUP_LOAD_IMAGE.
 */
package com.soldetia.myplugins;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgProcessing extends CordovaPlugin {
    private static final int REQUEST_CODE = 100001;
    private static final int DIALOG_INDEX = 0;
    private static final int IMAGE_PICK = 0;
    private static final int IMAGE_CAMERA = 1;

    private int mProgress = 0;// 设置在100以内
    private boolean isUP_LOAD_IMAGE = false; // 如果放弃上传,将为false

    /**
     * Static, so every plugin instance shares it; each execute call replaces it, and
     * showError/showsuccess always report to the latest caller.
     */
    public static CallbackContext cbCtx = null;
    private ProgressDialog pgDialog = null;
    private AlertDialog.Builder mAlertDialog = null;

    /*外部传入-图片缩放的的宽度和高度*/
    private int needheight = 0;/*一定要初始化为 0*/
    private int needwidth = 0;/*一定要初始化为 0*/

    private File fileName = null;
    /**
     * Only the value 1 turns on the watermark; any other number leaves the image unmarked.
     */
    private int wmflg = 0;/*水印标识*/
    private int wmfz = 20;/*字体大小*/
    private String wmfc = "red";/*字体颜色*/
    private String wmtxt = "";/*水印文字*/
    /*在网页获取的-相机所返回表单的结果*/
    private String httpUrlPath = null;/*http上传地址*/
    private String ImgPath = null;/*原图路径*/
    private String groupno = "";/*相机拍摄返回base64字符串控制标识*/


    @Override
    public boolean execute(final String action, JSONArray args,final CallbackContext callbackContext) throws JSONException {
        // Options arrive as a JSON string in the first argument; missing "url" or "imgpath" makes
        // getString throw a JSONException out of execute before any callback is sent.
        cbCtx = callbackContext;
        JSONObject myJsonObject = new JSONObject(args.getString(0));
        this.httpUrlPath = myJsonObject.getString("url");
        this.ImgPath = myJsonObject.getString("imgpath");

        try {
            this.groupno = "";
            if( myJsonObject.has("groupno")){
                this.groupno = myJsonObject.getString("groupno");
            }

            // "zoom" must be "width,height", e.g. "800,600" gives needwidth 800 and needheight
            // 600; a missing key, a single number or non-digits all land in the catch below.
            String[] zoomarg = myJsonObject.getString("zoom").split(",");/*图片压缩必传参会*/
            this.needwidth = Integer.parseInt(zoomarg[0]);
            this.needheight = Integer.parseInt(zoomarg[1]);
        }catch (Exception e ){
            // Returning true after showError means the call is treated as handled and the error
            // reaches the page asynchronously.
            showError("获取缩放参数错误,请检查传入参数是否正确!" + e.getMessage());
            return true;
        }

        try {
            // "watermark" must be "flag,size,color,text"; only the fourth comma-separated field
            // becomes the text, so anything after a further comma is left out.
            String[] watermark = myJsonObject.getString("watermark").split(",");/*图片水印必传参数*/

            this.wmflg = Integer.parseInt(watermark[0]);/*1-需要添加水印 0-不添加水印*/
            this.wmfz = Integer.parseInt(watermark[1]);/*字体大小*/
            this.wmfc = watermark[2];  /*字体颜色*/
            this.wmtxt = watermark[3];/*水印文字*/
        }catch (Exception e ){
            showError("获取水印参数错误,请检查传入参数是否正确!" + e.getMessage());
            return true;
        }

        // Options are parsed and stored before the action name is checked, so an unknown action
        // still overwrites the fields.
        if ("ImgProcessing".equalsIgnoreCase(action)) {
            if (! needsToAlertForRuntimePermission() ) {
                Processing(ImgPath);
            }else{
                requestPermission(ImgPath);
            }
            return true;
        }
        return false;
    }

    private boolean needsToAlertForRuntimePermission () {
        // Runtime permissions exist only from Android 6.0 (API 23); below that, or when both read
        // and write storage are already granted, the image is processed at once.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
    private void requestPermission (String uri) {
        String[] permissions = { Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        // Request code 1 is passed here; the result comes back in onRequestPermissionResult.
        PermissionHelper.requestPermissions(this, 1, permissions);
    }

    /**
     * Processing runs whatever the grant results are, using the ImgPath stored by the last execute
     * call.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // 用户答复权限请求后再处理图片
        Processing(ImgPath);
    }
    private void Processing(String uri){
        String s = uri.replace("file:///","");
        File newfile = new File(s);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        // The name has one-second resolution, e.g. IMG_20240101_120000.jpg, so two calls within
        // the same second map to the same output path.
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // 图片重命名
        String galleryPath = storageDir.getAbsolutePath() + "/"
                + imageFileName;
        // The source length is passed along for the progress figure but is not used by the
        // compression step.
        float fileLength = newfile.length();
        startThreadCompressImage(newfile, galleryPath, fileLength);
    }
    //压缩图片
    private void startThreadCompressImage(final File imageFile,
                                          final String uploadPhotPath, final float fileLength) {
        // 本次调用的回调与返回形式：处理未完成时再次调用会替换 cbCtx 和 groupno
        final CallbackContext callbackContext = cbCtx;
        // needwidth, needheight, wmflg, wmfz, wmfc and wmtxt are not captured here and are read
        // from the fields when the thread runs.
        final String group = groupno;
        new Thread() {
            @Override
            public void run() {
                // 读文件
                Bitmap bitmap = readBitMap(imageFile);
                // A missing file or an undecodable image yields null, and the error goes to this
                // call's callback, not to cbCtx.
                if (bitmap == null) {
                    callbackContext.error("读取图片失败:" + imageFile.getAbsolutePath());
                    return;
                }
                File f = new File(uploadPhotPath);
                if( needheight > 0 ) {/*有缩放图片时才会进入*/
                    bitmap = zoomImg(bitmap, needwidth, needheight);
                }
                if( wmflg == 1 ){
                    /*
                    获取颜色值

                    黑 Black       -16777216
                    深灰 DKGray     -12303292
                    灰 Gray       -7829368
                    浅灰 LTGray     -3355444
                    白 White       -1
                    红 Red        -65536
                    绿 Green      -16711936
                    蓝 Blue       -16776961
                    黄 Yellow     -256
                    青 Cyan       -16711681
                    品红 Magenta  -65281
                    透明 Transparent 0
                    */
                    int color = Color.RED;
                    // The field is upper-cased in place so the comparisons below ignore case; any
                    // name not listed keeps the default Color.RED.
                    wmfc =  wmfc.toUpperCase();
                    if( wmfc.equals("BLACK")){
                        color = Color.BLACK;
                    }else if( wmfc.equals("DKGRAY")){
                        color = Color.DKGRAY;
                    }else if( wmfc.equals("GRAY")){
                        color = Color.GRAY;
                    }else if( wmfc.equals("LTGRAY")){
                        color = Color.LTGRAY;
                    }else if( wmfc.equals("WHITE")){
                        color = Color.WHITE;
                    }else if( wmfc.equals("RED")){
                        color = Color.RED;
                    }else if( wmfc.equals("GREEN")){
                        color = Color.GREEN;
                    }else if( wmfc.equals("BLUE")){
                        color = Color.BLUE;
                    }else if( wmfc.equals("YELLOW")){
                        color = Color.YELLOW;
                    }else if( wmfc.equals("CYAN")){
                        color = Color.CYAN;
                    }else if( wmfc.equals("MAGENTA")){
                        color = Color.MAGENTA;
                    }else if( wmfc.equals("TRANSPARENT")){
                        color = Color.TRANSPARENT;
                    }
                    bitmap = createWatermark(bitmap,wmtxt,wmfz,color);
                }
                // JPEG quality starts at 80 and is lowered in steps of 10 while the output exceeds
                // 1 MB (1048576 bytes).
                int options = 80;
                try {
                    // 读文件流操作，压缩图片操作
                    FileOutputStream out = new FileOutputStream(f);
                    // Bitmap压缩方法，存储流
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                    // Each pass re-encodes at the current quality and then drops it by 10: 80, 70,
                    // 60, 50, 40, 30; if still too large, the pass at 20 sees options below 30,
                    // encodes once more and breaks, so 20 is the lowest quality used and the
                    // result may still exceed 1 MB.
                    while (baos.toByteArray().length > 1024 * 1024) {
                        // 输出byte数组大小
                        LOG.v("baos.toByteArray.length",
                                "" + baos.toByteArray().length);
                        // 重置baos，让下次从0写
                        baos.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        if (options < 30) {
                            baos.reset();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                            break;
                        }
                        // 递减
                        options -= 10;
                    }
                    // 写文件流操作
                    out.write(baos.toByteArray());
                    out.flush();
                    out.close();
                    // The source file is deleted only after the new JPEG has been written and
                    // closed.
                    imageFile.delete();

                    /*知道是获取base64还是直接返回图片路径*/
                    if( group.equals("") ) {
                        callbackContext.success(uploadPhotPath);
                    }else {
                        callbackContext.success(ImgProcessing.imageToBase64(uploadPhotPath));
                    }

                } catch (IOException e) {
                    // On a write failure the source file has not been deleted, so its path is
                    // returned as a success.
                    e.printStackTrace();
                    /*压缩错误就反回原图*/
                    callbackContext.success( imageFile.getAbsolutePath());
                }
            }

        }.start();
    }



    // 图片转成base64字符串
    public static String imageToBase64(String path) {
        // Null or empty paths return null without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try {
            is = new FileInputStream(path);
            // 创建一个字符流大小的数组。
            data = new byte[is.available()];
            // 写入数组
            is.read(data);
            // 用默认的编码格式进行编码
            result = Base64.encodeToString(data, Base64.DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (result != null) {
            Log.v("文件长度", String.valueOf(result.length()));
        }
        return result;
    }
    /**
     * 添加水印
     * @param bitmap
     * @param waterText
     * @param textSize
     * @param textColor
     */
    public  static Bitmap createWatermark (Bitmap bitmap, String waterText,int textSize,int textColor) {
        // Empty text returns the input bitmap unchanged; otherwise a new ARGB_8888 copy is drawn
        // on and returned.
        if (TextUtils.isEmpty(waterText)) {
        } else {
            //获取背景图宽度、高度
            int wBackgroundBitmap = bitmap.getWidth();
            int hBackgroundBitmap = bitmap.getHeight();
            //创建一个bitmap
            Bitmap newBitmap = Bitmap.createBitmap(wBackgroundBitmap, hBackgroundBitmap, Bitmap.Config.ARGB_8888);
            //将该图片作为画布
            Canvas mCanvas = new Canvas(newBitmap);
            //在画布 0，0坐标上开始绘制原始图片
            mCanvas.drawBitmap(bitmap, 0, 0, null);
            String []mtarr = {};
            //水印文字不为空时按行拆分
            if (!TextUtils.isEmpty(waterText)) {
                //指定行分隔符"\r\n" 将字符中剪成字符串数组
                mtarr = waterText.split("\r\n");
            }
            //加载画笔
            Paint mPaint = new Paint();
            Rect textBounds = new Rect();
            //设置文字大小
            mPaint.setTextSize(textSize);
            //设置文字阴影
            mPaint.setShadowLayer(0.5f,0,1,Color.BLACK);
            //抗锯齿
            mPaint.setAntiAlias(true);
            //获取文本框长度
            mPaint.getTextBounds(waterText, 0, waterText.length(), textBounds);
            //设置文字颜色
            mPaint.setColor(textColor);
            //定义文字X坐标
            float textX = 0;
            //定义最后一行文字的Y坐标
            float positionY = hBackgroundBitmap - 10;
            /*从最后一行起自下而上绘制文字 到画布坐标上*/
            for (int i = mtarr.length-1; i >= 0 ; i--) {
                mCanvas.drawText(mtarr[i].toString(), textX, positionY-((mtarr.length-i-1) * textSize), mPaint);
            }
            mCanvas.save(Canvas.ALL_SAVE_FLAG);
            mCanvas.restore();
            bitmap = newBitmap;
        }
        return bitmap;
    }
    // 读文件
    private Bitmap readBitMap(File file) {
        // RGB_565 uses 2 bytes per pixel and has no alpha, halving memory against ARGB_8888 for
        // large photos.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // decodeStream returns null when the data is not a decodable image, and that null is
        // passed on to the caller.
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     *
     * @param bm
     *            流
     * @param newWidth
     *            新的宽度
     * @param newHeight
     *            新的高度
     * @return Bitmap 返回类型
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        // 原图的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix;
        // Scaling happens only when both target sides are smaller than the source; if either ratio
        // is 1 or more the original bitmap is returned.
        if( scaleWidth < 1 && scaleHeight < 1) {
            matrix = new Matrix();
            // One ratio is used for both axes to keep the aspect: the width ratio for landscape or
            // square images, the height ratio for portrait ones. Example: 4000x3000 with target
            // 1000x1000 gives ratios 0.25 and 0.333, so 0.25 yields 1000x750.
            if (width >= height) {
                matrix.postScale(scaleWidth, scaleWidth);
            } else {
                matrix.postScale(scaleHeight, scaleHeight);
            }
            // 得到新的图片
            bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        }
        return bm;
    }

    // 上传图片
    private void startThreadUpLoadImage(final File imageFile,
                                        final float fileLength) {
        new Thread() {

            @Override
            public void run() {
                System.out.println("imageFile = " + imageFile.toString());

                int TIME_OUT = 10000;
                String CHARSET = "utf-8";
                // A random UUID serves as the multipart boundary, which must not appear inside the
                // file bytes.
                String BOUNDARY = UUID.randomUUID().toString();
                String PREFIX = "--";
                String LINE_END = "\r\n";
                String CONTENT_TYPE = "multipart/form-data";

                System.out.println("httpUrlPath = " + httpUrlPath);
                if( httpUrlPath.equals("") || httpUrlPath == null ){
                    cancelDialog();
                    System.out.println("3");
                    showError( "图片上传异常 ，请重新上传");
                }else {

                    try {
                        URL url = new URL(httpUrlPath);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setReadTimeout(TIME_OUT);
                        conn.setConnectTimeout(TIME_OUT);
                        conn.setDoInput(true); // 允许输入流
                        conn.setDoOutput(true); // 允许输出流
                        conn.setUseCaches(false); // 不允许使用缓存
                        conn.setRequestMethod("POST"); // 请求方式
                        conn.setRequestProperty("Charset", CHARSET); // 设置编码
                        conn.setRequestProperty("connection", "keep-alive");
                        conn.setRequestProperty("Content-Type", CONTENT_TYPE
                                + ";boundary=" + BOUNDARY);
                        conn.connect();
                        if (imageFile != null) {

                            OutputStream outputSteam = conn.getOutputStream();
                            DataOutputStream dos = new DataOutputStream(
                                    outputSteam);
                            // Part header: boundary line, form field "file" with the file's own
                            // name, JPEG content type, then a blank line before the raw bytes.
                            StringBuffer sb = new StringBuffer();
                            sb.append(PREFIX);
                            sb.append(BOUNDARY);
                            sb.append(LINE_END);
                            sb.append("Content-Disposition: form-data; "
                                    + "name=\"file\"; filename=\""
                                    + imageFile.getName() + "\"" + LINE_END);
                            sb.append("Content-Type: image/jpeg; charset="
                                    + CHARSET + LINE_END);
                            sb.append(LINE_END);
                            dos.write(sb.toString().getBytes());
                            InputStream is = new FileInputStream(imageFile);
                            // A second stream over the same file is read in step with the first
                            // only to count bytes for the progress value.
                            InputStream mProgressInput = new FileInputStream(
                                    imageFile);

                            byte[] bytes = new byte[1024];
                            int len = 0;
                            // 已上传的长度
                            int curLen = 0;
                            // The loop runs only while isUP_LOAD_IMAGE is true; the dialog's
                            // cancel button sets it false, which stops sending and skips the
                            // closing boundary.
                            while (((len = is.read(bytes)) != -1) && isUP_LOAD_IMAGE) {
                                if (!isUP_LOAD_IMAGE) {
                                    is.close();
                                    mProgressInput.close();
                                    break;
                                } else {
                                    int numread = mProgressInput.read(bytes);
                                    curLen += numread;
                                    // 上传进度百分比
                                    mProgress = (int) ((curLen / fileLength) * 100);
                                    dos.write(bytes, 0, len);
                                }
                            }
                            if (isUP_LOAD_IMAGE) {
                                is.close();
                                mProgressInput.close();
                                // The closing line ends with "--" after the boundary, marking the
                                // end of the multipart body.
                                dos.write(LINE_END.getBytes());
                                byte[] end_data = (PREFIX + BOUNDARY + PREFIX
                                        + LINE_END).getBytes();
                                dos.write(end_data);
                                dos.flush();
                                int res = conn.getResponseCode();
                                if (res == HttpURLConnection.HTTP_OK) {
                                    InputStream input = conn.getInputStream();
                                    BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(input, "utf-8"));
                                    // Only the first line of a 200 response is read; an empty or
                                    // absent line sends no callback at all.
                                    String ress = reader.readLine();
                                    System.out.println("ress  = " + ress);
                                    if (ress != null && !(ress.equals(""))) {
                                        cancelDialog();

                                        boolean delright = false;
                                        imageFile.getName().toUpperCase();
                                        // The local file is deleted only when the last two
                                        // dot-separated parts of its upper-cased name match, e.g.
                                        // "A.JPG.JPG" is deleted but "IMG_1.JPG" is kept.
                                        String []namearr = imageFile.getName().toUpperCase().split("\\.");
                                        if( namearr.length > 1) {
                                            delright = namearr[namearr.length - 2].toString().equals( namearr[namearr.length - 1].toString());
                                        }
                                        if( delright) {/*符合上传条件才执行删除*/
                                            imageFile.delete();
                                        }
                                        showsuccess(ress);
                                    }

                                } else {
                                    cancelDialog();
                                    System.out.println("rescode=" + res);
                                    showError("图片上传异常 ，请重新上传:" + res);
                                }
                            }

                        }
                    } catch (Exception e) {
                        cancelDialog();
                        System.out.println("2");
                        showError("图片上传异常 ，请重新上传:"+ e.getMessage());
                    }
                }
            }

        }.start();// 不要忘记启动线程

    }

    /**
     * Reports through the shared static cbCtx, so it answers whichever call executed most
     * recently.
     */
    private  void showsuccess( final String  res ){
            cbCtx.success(res);
            LOG.v("上传成功后的执行结果", res);
    }

    private  void showError( final  String  error ){
        System.out.println("error = " + error);
        // The error is sent from a new thread, so callers return before the callback fires.
        new Thread(){
            @Override
            public void run() {
                    cbCtx.error(error);
                    System.out.println("error = " + error);
            }
        }.start();
    }

    // 进度条
    @SuppressWarnings("deprecation")
    public void showDialog() {
        System.out.println("showDilog");
        // Needs the activity, so it must run on the UI thread.
        pgDialog = new ProgressDialog(cordova.getActivity());
        // 设置进度条风格，风格为长形
        pgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 设置ProgressDialog 是否可以取消
        pgDialog.setCancelable(false);
        // 设置ProgressDialog的当前进度
        pgDialog.setProgress(mProgress);
        // 设置ProgressDialog 标题
        pgDialog.setTitle("图片正在上传中");
        // 设置ProgressDialog提示信息
        pgDialog.setMessage("请稍后。。。");
        final int MAX_PROGRESS = 100;
        // 设置ProgressDialog 的最大进度
        pgDialog.setMax(MAX_PROGRESS);
        // 设置ProgressDialog 的取消按钮
        pgDialog.setButton("取消上传", new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(DialogInterface arg0, int arg1) {
                isUP_LOAD_IMAGE = false;
                // 点击取消
                pgDialog.cancel();
            }
        });

        pgDialog.show();
    }

    // 取消Dialog
    public void cancelDialog() {
        System.out.println("cancelDialog");
        // Checks both null and isShowing so it can be called before any dialog exists or after one
        // has closed.
        if (pgDialog != null && pgDialog.isShowing()) {
            pgDialog.cancel();
        }


    }


}
