/*
 * Unlike okhttputils, where FileCallBack extends the generic Callback and so also has onBefore and
 * onAfter hooks, this stub stands alone with only progress, error and response methods.
 */
package com.zhy.http.okhttp.callback;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for the okhttputils file callback (not served): saves the body as destFileName in
 * destFileDir, reporting the progress as a 0 to 1 fraction of the total.
 */
public abstract class FileCallBack {
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void inProgress(float progress, long total);

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(File response);

    public File saveFile(Response response) throws IOException {
        final long total = response.body().contentLength();
        File file = new File(destFileDir, destFileName);
        file.getParentFile().mkdirs();
        InputStream in = response.body().byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[2048];
            long sum = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sum += len;
                final long done = sum;
                OkHttpUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(done * 1.0f / total, total);
                    }
                });
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
