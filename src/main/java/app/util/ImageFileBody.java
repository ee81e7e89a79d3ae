/*
 * Streams a file as an image request body for OkHttp and reports upload percentages to a listener
 * on the main thread. writeTo copies the file in 2048-byte chunks. For each chunk it posts an
 * ImageProgressRunnable, which computes the percentage from its own snapshot of bytes sent.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ImageFileBody extends RequestBody {
    
    public File file;
    
    public ImageProgressListener listener;
    
    public ImageFileBody(File file, ImageProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }
    
    @Override
    public long contentLength() {
        return file.length();
    }
    
    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }
    
    @Override
    public void writeTo(okio.BufferedSink bufferedSink) throws IOException {
        // An empty file never enters the loop, so no percentage is computed and no division by
        // zero occurs.
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream inputStream = new FileInputStream(file);
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            long uploaded = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // report the progress on the main thread
                handler.post(new ImageProgressRunnable(uploaded, fileLength));
                // Progress is posted before the current chunk is counted, so a 4096-byte file
                // reports 0 and then 50, and the loop ends without a 100 report.
                uploaded += read;
                // write the bytes to the request body
                bufferedSink.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
    }
    
    public class ImageProgressRunnable implements Runnable {
        
        public long bytesWritten;
        
        public long fileLength;
        
        public ImageProgressRunnable(long written, long max) {
            this.bytesWritten = written;
            this.fileLength = max;
        }
        
        @Override
        public void run() {
            // The product is taken in long arithmetic before the int cast, so 2048 of 4096 bytes
            // gives 50.
            listener.onProgress((int) (100 * bytesWritten / fileLength));
        }
    }
    
    public interface ImageProgressListener {
        void onProgress(int progress);
    }
}
