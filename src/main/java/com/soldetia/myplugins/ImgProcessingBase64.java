/*
 * A Cordova plugin that takes a local image path and JSON options, then on a background thread
 * decodes the image, shrinks it to fit a requested box and can draw text lines near its lower-left
 * corner. It then re-encodes the image as JPEG, lowering quality while the output exceeds 1 MB,
 * and saves it in the public Pictures directory. The new path goes back through the callback.
 * execute parses every option into instance fields before acting, so Processing, the compression
 * thread and the permission reply all read that shared state rather than arguments. From Android
 * 6.0, missing storage permissions are requested first, and processing resumes from
 * onRequestPermissionResult. The static cbCtx holds the latest callback, which showError,
 * showsuccess and the multipart upload method also report through.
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

public class ImgProcessingBase64 extends CordovaPlugin {
	/**
	 * Static, so each execute call on any instance replaces it; showError and showsuccess report
	 * to whichever callback is stored when they run, not necessarily the one for the request that
	 * failed.
	 */
	public static CallbackContext cbCtx=null;
    private static final int IMAGE_PICK = 0;
    private static final int IMAGE_CAMERA = 1;
    private static final int DIALOG_INDEX = 0;
    /**
     * Percentage of the file sent by the upload loop, computed as bytes read over fileLength times
     * 100; showDialog reads it once when building the dialog.
     */
    private int mProgress = 0;
    /**
     * The upload loop keeps sending chunks only while this is true; the cancel button in
     * showDialog clears it, which ends the loop without sending any callback.
     */
    private boolean isUP_LOAD_IMAGE = false;
    private ProgressDialog pgDialog = null;
    private AlertDialog.Builder mAlertDialog = null;
    private static final int REQUEST_CODE = 100001 ;
    /**
     * Target box from the "zoom" option, given as width,height; scaling happens only when the
     * height is above zero.
     */
    private int needheight = 0;
    private int needwidth = 0;
	private File fileName = null;
	
	/**
	 * Watermark settings from the "watermark" option: flag (1 draws text), font size in pixels,
	 * color name and text; parsing assigns them in order, so a short list leaves the earlier ones
	 * changed before the error.
	 */
	private int wmflg=0;
	private int wmfz=20;
	private String wmfc="red";
	private String wmtxt="";
	
	/**
	 * Set from the "url" and "imgpath" options on each execute; ImgPath is reread by
	 * onRequestPermissionResult, so a second call before the permission reply changes which image
	 * gets processed.
	 */
	private String httpUrlPath = null;
	private String ImgPath = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {  
		boolean runFlag = true; 
		cbCtx=callbackContext;
		// Options come as one JSON string in the first argument; a missing "url" or "imgpath" key
		// throws JSONException out of execute, before the action name is even checked.
		JSONObject myJsonObject=new JSONObject(args.getString(0));
		
		httpUrlPath=myJsonObject.getString("url");
		ImgPath=myJsonObject.getString("imgpath");
		
		try{
			// Expects "width,height", e.g. "800,600"; a missing part or non-number lands in the
			// catch, which reports an error but still returns true, so Cordova treats the action
			// as handled.
			String[] zoomarg=myJsonObject.getString("zoom").split(",");
			needwidth=Integer.parseInt(zoomarg[0]);
			needheight=Integer.parseInt(zoomarg[1]);
		}catch(Exception e){
			showError("\u83b7\u53d6\u7f29\u653e\u53c2\u6570\u9519\u8bef,\u8bf7\u68c0\u67e5\u4f20\u5165\u53c2\u6570\u662f\u5426\u6b63\u786e!"+e.getMessage());
			return runFlag;
		}
		
		try{
			// Expects "flag,size,color,text", e.g. "1,20,white,Hello"; since the string is split
			// on commas, only the text up to the next comma is kept, and fewer than four parts
			// raise an index error reported like the zoom case.
			String[] watermark=myJsonObject.getString("watermark").split(",");
			wmflg=Integer.parseInt(watermark[0]);
			wmfz=Integer.parseInt(watermark[1]);
			wmfc=watermark[2];
			wmtxt=watermark[3];
		}catch(Exception e){
			showError("\u83b7\u53d6\u6c34\u5370\u53c2\u6570\u9519\u8bef,\u8bf7\u68c0\u67e5\u4f20\u5165\u53c2\u6570\u662f\u5426\u6b63\u786e!"+e.getMessage());
			return runFlag;
		}

        if ("ImgProcessingBase64".equalsIgnoreCase(action)) { 

            // Both branches end in Processing: directly when permissions are already held, or
            // later from onRequestPermissionResult.
            if (!needsToAlertForRuntimePermission()) {
                Processing(ImgPath);  
            } else {
                requestPermission(ImgPath); 
            } 
        } else {  
        	runFlag  = false;  
        } 
        
        return runFlag;   
    } 

	/**
     * 判断是否需要在运行时提示获取权限
     */
    private boolean needsToAlertForRuntimePermission()   {
		// Runtime permissions exist only from API 23; earlier versions grant manifest permissions
		// at install, so the check is skipped there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) 
				|| !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { 
                return true;
            }
        }
        return false;
    }
   

    /**
     * 申请获取权限的方法
     */
    private void requestPermission(String uri) {
        String[] storagePermission = new String[]{
				Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, 
			    Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // The reply comes back in onRequestPermissionResult, which does not look at this request
        // code.
        PermissionHelper.requestPermissions(this, 1, storagePermission);
    }

    /**
     * 用户答复权限请求后再处理图片
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not inspected; processing proceeds with the image path saved by execute,
        // whatever the user chose.
        Processing(ImgPath);
    }

	/**
     * 具体的处理相册图片逻辑
     */
	
	private void Processing(String uri){

		String uris=uri;
		uris = uris.replace("file:///", "");  

		File newfile=new File(uris);
		// The output name is IMG_ plus the local time as yyyyMMdd_HHmmss plus .jpg, placed in the
		// public Pictures directory.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg"; 
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String galleryPath = storageDir.getAbsolutePath() + "/" + imageFileName; 
		startThreadCompressImage(newfile,galleryPath,newfile.length());
	}
	
	
	
	/**
     * 缩放、加水印并压缩图片,保存到指定路径
     * @param imageFile 原图片
     * @param uploadPhotPath 保存路径
     */
    private void startThreadCompressImage(final File imageFile,final String uploadPhotPath, final float fileLength) {
		// 本次调用的回调：处理未完成时再次调用会替换 cbCtx
		final CallbackContext callbackContext = cbCtx;
		// Decoding, scaling and encoding run on a plain thread, off the thread that called
		// execute; the callback is completed from this thread.
		new Thread() {
        public void run() {
            Bitmap bitmap = readBitMap(imageFile);
			// readBitMap returns null when the file can't be opened or decoded; this ends the run
			// before any output file is created.
			if (bitmap == null) {
				callbackContext.error("\u8bfb\u53d6\u56fe\u7247\u5931\u8d25:" + imageFile.getAbsolutePath());
				return;
			}
			File newfile=new File(uploadPhotPath);

			// Skipped when the zoom height is zero or negative; zoomImg itself only ever shrinks.
			if(needheight>0){
				bitmap=zoomImg(bitmap,needwidth,needheight);
			}

			if (wmflg==1){
				//RED,TRANSPARENT,BLACK ,BLUE,CYAN,DKGRAY,GRAY,GREEN,LTGRAY,MAGENTA,WHITE,YELLOW 
				wmfc=wmfc.toUpperCase();
				int fci=Color.RED;
				if(wmfc.equals("BLACK")) 
					fci=Color.BLACK;
				else if(wmfc.equals("DKGRAY"))
					fci=Color.DKGRAY;
				else if(wmfc.equals("GRAY"))
					fci=Color.GRAY;
				else if(wmfc.equals("LTGRAY"))
					fci=Color.LTGRAY;
				else if(wmfc.equals("WHITE"))
					fci=Color.WHITE;
				else if(wmfc.equals("RED"))
					fci=Color.RED;
				else if(wmfc.equals("GREEN"))
					fci=Color.GREEN;
				else if(wmfc.equals("BLUE"))
					fci=Color.BLUE;
				else if(wmfc.equals("YELLOW"))
					fci=Color.YELLOW;
				else if(wmfc.equals("CYAN"))
					fci=Color.CYAN;
				else if(wmfc.equals("MAGENTA"))
					fci=Color.MAGENTA;
				else if(wmfc.equals("TRANSPARENT"))
					fci=Color.TRANSPARENT;
				
				// createWatermark returns a new ARGB_8888 copy with the text drawn, or the same
				// bitmap when the text is empty.
				bitmap=createWatermark(bitmap,  wmtxt,  wmfz,  fci);
			}
             
            FileOutputStream out;
            try {
                out= new FileOutputStream(newfile);  
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				// The first pass at quality 80 goes to memory, so the size can be checked before
				// anything is written to disk.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);    //将压缩后的图片保存的baos中  
				
				int options = 80; 
				
				// While the encoded size is above 1048576 bytes, the image is re-encoded at
				// quality 80 again, then 70, 60, 50, 40, 30 and finally 20, where the options<30
				// branch encodes once more and stops; the quality-20 result is written even if
				// still over that size.
				while( baos.toByteArray().length > 1048576){    //循环判断如果压缩后图片是否大于1M,大于继续压缩 
					LOG.v("baos.toByteArray.length",""+baos.toByteArray().length);
				
					baos.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		
				if(options<30){
					baos.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
					break;
				}					
					options -=10;
				}
                out.write(baos.toByteArray());  
                out.flush();  
                out.close();  
				// The source image is removed only after the new JPEG is written and closed; an
				// IOException before this point leaves it in place.
				imageFile.delete();
				callbackContext.success(uploadPhotPath);
            } catch (IOException e) {
                e.printStackTrace();
				// A write failure is still reported through success, returning the untouched
				// source path instead of the new one.
				callbackContext.success(imageFile.getAbsolutePath());
            }
        }
    }.start();

}

	/**
	 * Draws markText onto a copy of the bitmap at the left edge, with the last line's baseline 10
	 * px above the bottom and earlier lines stacked upward.
	 */
	public static Bitmap createWatermark(Bitmap bitmap,String markText,int fontsize,int fontcolor) {
        if (TextUtils.isEmpty(markText)) {
            return bitmap;
        }
        
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bitmap, 0, 0, null);

        float textX = 0;
        float textY = bitmapHeight - 10;
        
		if(!TextUtils.isEmpty(markText)){
	        // Lines are separated by CRLF only; a bare newline stays inside one line.
	        String[] mtarr = markText.split("\r\n"); 
			Paint mPaint = new Paint();
			Rect textBounds = new Rect();
	        
			mPaint.setTextSize(fontsize);
			mPaint.setShadowLayer(0.5f, 0.0f, 1.0f, Color.BLACK);//设置阴影
			mPaint.setAntiAlias(true); 
			mPaint.getTextBounds(markText, 0, markText.length(), textBounds);
			mPaint.setColor(fontcolor);	
			
			 for(int i = mtarr.length-1; i>=0; i--){
				canvas.drawText(mtarr[i].toString(), textX, textY - (mtarr.length-i-1)*fontsize, mPaint);
			}
		}    
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmp;
    }

	private Bitmap readBitMap(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4, halving decode memory; it has no alpha
		// channel, which JPEG output does not keep anyway.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// 从文件流解码图片
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	   * 缩放Bitmap图片,只缩小不放大
	   */
	   public static Bitmap zoomImg(Bitmap bm,int newWidth ,int newHeight){
	   // 获得图片的宽高
	   int width = bm.getWidth();
	   int height = bm.getHeight();
	   // 计算缩放比例
	   float scaleWidth = ((float) newWidth) / width;
	   float scaleHeight = ((float) newHeight) / height;
	   // 取得想要缩放的matrix参数
	   Matrix matrix = new Matrix();
	   
	   // Scales only when both ratios are below 1, using the longer side's ratio for both axes to
	   // keep the aspect: 4000x3000 into 800x600 uses 0.2 and gives 800x600; 1000x2000 uses 0.3
	   // and gives 300x600; 600x3000 returns unchanged because its width ratio is above 1.
	   if(scaleWidth<1 && scaleHeight<1){	//大图缩放
		   
		   if(width>=height) 
				matrix.postScale(scaleWidth, scaleWidth);
		   else
		   		matrix.postScale(scaleHeight, scaleHeight);
		   
		   // 得到新的图片
		   bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	   }
	   return bm;
	   }
	   

	/**
     * 上传图片
     * 
     * @param imageFile 图片
     * 
     */
   private void startThreadUpLoadImage(final File imageFile,
            final float fileLength) {
        // Sends the file by POST to httpUrlPath as one multipart/form-data part named "file", with
        // 10-second connect and read timeouts.
        new Thread() {
            @Override
            public void run() {
                System.out.println("imageFile = " + imageFile.toString());
                int TIME_OUT = 10 * 1000; // 超时时间
                String CHARSET = "utf-8"; // 设置编码
                // A random UUID boundary is very unlikely to appear inside the JPEG bytes, where
                // it would end the part early.
                String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
                String PREFIX = "--";
                String LINE_END = "\r\n";
                String CONTENT_TYPE = "multipart/form-data";
                System.out.println("httpUrlPath = " + httpUrlPath);
                if (httpUrlPath.equals("") || httpUrlPath == null) {
                    cancelDialog();
                    System.out.println("3");
                    showError("\u56fe\u7247\u4e0a\u4f20\u5f02\u5e38 \uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20");
                    return;
                }

                try {
                    URL url = new URL(httpUrlPath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setDoInput(true); // 允许输入流
                    conn.setDoOutput(true); // 允许输出流
                    conn.setUseCaches(false); // 不允许使用缓存
                    conn.setRequestMethod("POST"); // 请求方式
                    conn.setRequestProperty("Charset", CHARSET); // 设置编码
                    conn.setRequestProperty("connection", "keep-alive");
                    conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
                            + BOUNDARY);

                    conn.connect();
                    if (imageFile != null) {
                        OutputStream outputSteam = conn.getOutputStream();
                        DataOutputStream dos = new DataOutputStream(outputSteam);
                        StringBuffer sb = new StringBuffer();
                        sb.append(PREFIX);
                        sb.append(BOUNDARY);
                        sb.append(LINE_END);
                        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
                                + imageFile.getName() + "\"" + LINE_END);
                        sb.append("Content-Type: image/jpeg; charset=" + CHARSET
                                + LINE_END);
                        sb.append(LINE_END);

                        dos.write(sb.toString().getBytes());
                        InputStream is = new FileInputStream(imageFile);
                        // Reads the same bytes into the same buffer right after is does, so the
                        // buffer written next still holds that chunk; numread drives the progress
                        // count.
                        InputStream mProgressInput = new FileInputStream(imageFile);
                        int count = 0;
                        int numread = 0;
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while ((len = is.read(bytes)) != -1 && isUP_LOAD_IMAGE) {
                            if (!isUP_LOAD_IMAGE) {
                                is.close();
                                mProgressInput.close();
                                return;
                            }
                            numread = mProgressInput.read(bytes);
                            count += numread;
                            // Example: a 512000-byte file after 256 chunks of 1024 gives count
                            // 262144 and progress 51.
                            mProgress = (int) (((float) count / fileLength) * 100);

                            dos.write(bytes, 0, len);
                        }
                        if (isUP_LOAD_IMAGE) {
                            is.close();
                            mProgressInput.close();

                            dos.write(LINE_END.getBytes());
                            // The closing delimiter is the boundary followed by "--", which ends
                            // the multipart body.
                            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                                    .getBytes();

                            dos.write(end_data);
                            dos.flush();

                            // Blocks for the server's status within the read timeout.
                            int res = conn.getResponseCode();

                            if (res == HttpURLConnection.HTTP_OK) {
                                InputStream input = conn.getInputStream();
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(input, "utf-8"));
                                // Only the first line of the response body is kept and passed back
                                // as the success value; an empty or missing line completes no
                                // callback at all.
                                String ress = br.readLine();

                                System.out.println("ress  = " + ress);
                                if (ress != null && !ress.equals("")) {
                                    cancelDialog();
									String[] namearr=imageFile.getName().toUpperCase().split("\\.");
									// Deletes the file only when the last two dot-separated name
									// parts match ignoring case: "a.jpg.jpg" splits to A, JPG, JPG
									// and is deleted, while "a.jpg" is kept.
									if (namearr.length>1 && namearr[namearr.length-2].toString().equals(namearr[namearr.length-1].toString())){							
										imageFile.delete();
									}												
                                    showsuccess(ress);
                                }

                            } else {
                                cancelDialog();
                                System.out
                                        .println("rescode=" + res);
                                showError("\u56fe\u7247\u4e0a\u4f20\u5f02\u5e38 \uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20:" + res);
                            }
                        }
                    }
                } catch (Exception e) {
                    cancelDialog();
                    System.out.println("2");
                    showError("\u56fe\u7247\u4e0a\u4f20\u5f02\u5e38 \uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20:" + e.getMessage());
                }

            } 


        }.start();
    }

/**
 * Completes the current cbCtx with res on the calling thread.
 */
private void showsuccess(final String res) {
	cbCtx.success(res)	;
	LOG.v("\u4e0a\u4f20\u6210\u529f\u540e\u7684\u6267\u884c\u7ed3\u679c",res);
}

 /**
  * Reports on a fresh thread, using cbCtx as it stands when that thread runs.
  */
 private void showError(final String error) { 
	System.out.println("error = "+error);
	new Thread(){
		public void run(){
			cbCtx.error(error);	
			System.out.println("error = "+error);
		}
	}.start();
	
}

	   
	/**
     * 显示进度对话框
     */
    public void showDialog() {
        System.out.println("showDilog");
        // Android requires dialogs to be built and shown on the UI thread; setProgress takes
        // mProgress once, and nothing here pushes later values to the dialog.
        pgDialog = new ProgressDialog(cordova.getActivity());
        pgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pgDialog.setCancelable(false);
        pgDialog.setProgress(mProgress);
        pgDialog.setTitle("\u56fe\u7247\u6b63\u5728\u4e0a\u4f20\u4e2d");
        pgDialog.setMessage("\u8bf7\u7a0d\u540e\u3002\u3002\u3002");
        pgDialog.setMax(100);
        // Clears isUP_LOAD_IMAGE so the upload loop stops before its next chunk, then closes the
        // dialog.
        pgDialog.setButton("\u53d6\u6d88\u4e0a\u4f20", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                isUP_LOAD_IMAGE = false;
                pgDialog.cancel();
            }
        });
        pgDialog.show();
    }

    /**
     * 隐藏进度对话框
     */
    public void cancelDialog() {
        System.out.println("cancelDialog");
        // Does nothing when no dialog has been built or it is already hidden, so the upload paths
        // can call it unconditionally.
        if (pgDialog != null && pgDialog.isShowing()) {
            pgDialog.cancel();
        }
    }
}
