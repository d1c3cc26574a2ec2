/*
 * Writes bytes to a file under external storage and does nothing unless storage is mounted. The
 * one-argument form appends to HPRT_SDK/SDK_log.txt and adds a newline. The full form uses the
 * storage root when dirName is empty, SDK_log.txt when fileName is empty, and either appends or
 * overwrites.
 */
package tspl;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LogUlit {
	public static void writeFileToSDCard(byte[] buffer) {
		writeFileToSDCard(buffer,"HPRT_SDK","SDK_log.txt",true, true);
	}
	public static void writeFileToSDCard(byte[] buffer,String dirName,String fileName,boolean isAppend, boolean isReturn) {
		String dirPath;
		String filePath;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			if(TextUtils.isEmpty(dirName)){
				dirPath=Environment.getExternalStorageDirectory() + File.separator;
			}else{
				dirPath=Environment.getExternalStorageDirectory() + File.separator+dirName+File.separator;
			}

			File dir = new File(dirPath);
			boolean isExists=false;
			if(dir.exists()){
				isExists=true;
			}else{
				// If mkdirs fails, nothing is written.
				isExists=dir.mkdirs();
			}
			if(isExists){
				File file;
				if(TextUtils.isEmpty(fileName)){
					filePath=dirPath + "SDK_log.txt";
					file = new File(filePath);
				}else{
					filePath=dirPath+fileName;
					file=new File(filePath);
				}
				RandomAccessFile raf = null;
				FileOutputStream fos = null;
				try {
					if(isAppend){
						 raf = new RandomAccessFile(file, "rw");
						// Seeking to the current length makes "rw" mode append rather than
						// overwrite from the start.
						raf.seek(file.length());
						raf.write(buffer);
						if(isReturn)
						raf.write("\n".getBytes());
					}else{
						 // Overwrite mode truncates the file, and isReturn has no effect here.
						 fos = new FileOutputStream(file);
						fos.write(buffer);
						fos.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Only one of the two streams is ever opened; close failures are just printed.
					try {
						if (null!= raf)
							raf.close();
						if(fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
