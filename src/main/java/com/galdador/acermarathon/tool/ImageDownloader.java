/*
 * Downloads a URL's raw bytes off the main thread as an AsyncTask and hands them to an
 * ImageLoaderListener on the UI thread. doInBackground stores the bytes from getStream in mbyte.
 * onPostExecute then reads that field and passes the bytes, or null when the download threw, to
 * the listener. The two static helpers fetch over HttpURLConnection synchronously, one decoding
 * straight into a Bitmap and one returning the bytes, so callers must run them off the main
 * thread.
 */
package com.galdador.acermarathon.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<Void, Integer, Void> {
    private byte[] mbyte;
    static private Bitmap bmp;
    private String url;
    private int progress;
    private Context context;
    private ImageLoaderListener listener;

    public interface ImageLoaderListener{
        void onImageDownloaded(byte[] bytes);
    }

    public ImageDownloader(String url,ProgressBar pb,Button btn,ImageView bImage,TextView textPrint,Context ctx,Bitmap bmp, ImageLoaderListener listener) {
        this.url = url;
        context = ctx;
        this.listener = listener;
    }
	
	public ImageDownloader(String url , Context ctx, ImageLoaderListener listener) {
        this.url = url;
		context = ctx;
        this.listener = listener;
	}
	
    @Override
    protected void onPreExecute() {
        progress = 0;
        
        super.onPreExecute();
    }
 
    @Override
    protected Void doInBackground(Void... arg0) {
        // Any failure leaves mbyte null, which onPostExecute turns into a null callback; the
        // exception itself is not reported.
        try {
            mbyte = ImageDownloader.getStream(url);
        }catch (Exception e){
        }
        return null;
    }
 
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {

        if (listener != null){
            if (mbyte != null) {
                // An exception thrown by the listener is caught here and only logged, so it does
                // not propagate out of onPostExecute.
                try {
                    listener.onImageDownloaded(mbyte);
                }catch (Exception e){
                    Log.i("ee","ee"+e.getMessage());
                }
            }else{
                listener.onImageDownloaded(null);
                Log.i("ee","ee");
            }
        }
        super.onPostExecute(result);
    }
    /**
     * Returns null on any IOException, including a failed connection or read.
     */
    static public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // The stream and connection are closed once decoded, and decodeStream returns null if
            // the bytes are not an image.
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            // getMessage can be null, which Log would refuse, so it is logged as "null".
            Log.e("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Reads the whole response body into memory in 1024-byte chunks until read returns -1, then
     * returns it as one array; the stream and connection are closed even when reading fails, while
     * errors opening them propagate to the caller.
     */
    static public byte[] getStream(String src) throws Exception {
        URL url = new URL(src);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream inSream = conn.getInputStream();


        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inSream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            inSream.close();
            conn.disconnect();
        }
        outStream.close();

        return outStream.toByteArray();
    }
}
