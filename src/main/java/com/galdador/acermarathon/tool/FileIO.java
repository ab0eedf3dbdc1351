/*
 * Writes images to external storage and removes folders, doing the file work on a new background
 * thread per call, so callers return before anything is written. Bitmaps are compressed to JPEG at
 * quality 100 and raw bytes are written as given. The public-gallery saves then broadcast a
 * media-scan request through infoGallery so the file appears in the gallery. I/O failures inside
 * those threads are only printed or logged, never reported back to the caller.
 * getBitmapFromStorage is the one synchronous method and decodes a file back into a bitmap.
 */
package com.galdador.acermarathon.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.galdador.wjs2018.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileIO {
    private static String TAG = "FileIO";

    public static void savePicture(final Context context, final Bitmap bitmap){

        // A null or recycled bitmap is logged and dropped before any thread starts, because
        // compress would throw on a recycled bitmap.
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "savePicture with info gallery null!");
            return ;
        }

        Thread t = new Thread(new Runnable () {
            public void run() {
                try {
                    // ".jpg" is added to timeStamp below. The US locale keeps month names in ASCII.
                    String timeStamp = new SimpleDateFormat("MMM-dd-yyyy-HH-mm-ss", Locale.US).format(new Date(System.currentTimeMillis()));
                    // The file goes to DCIM/<app_name>/ with a name built from the current time to
                    // the second, so two saves in the same second share a name and the later one
                    // replaces the earlier file.
                    File mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/"+context.getResources().getString(R.string.app_name), timeStamp + ".jpg");
                    if (!mediaFile.getParentFile().exists()) {
                        mediaFile.getParentFile().mkdirs();
                    }
                    // The stream is closed even if compress throws.
                    FileOutputStream outStream = new FileOutputStream(mediaFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    } finally {
                        outStream.close();
                    }
                    // The scan is requested only after the stream is closed, so the media scanner
                    // reads a complete file.
                    infoGallery(mediaFile, context);
                    Loog.i(TAG, "savePicture with infor gallery ok! ");
                } catch (IOException e) {
                    Log.e(TAG, "savePicture with infor gallery error! " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        t.start();				
    }


    public static void savePicture(final Context context,final  byte[] rawData){

        if (rawData == null || rawData.length == 0) {
            Log.e(TAG, "savePicture with info gallery null!");
            return ;
        }

        Thread t = new Thread(new Runnable () {
            public void run() {
                try {
                    // This format has no Locale argument, so the month abbreviation follows the
                    // device's default locale.
                    String timeStamp = new SimpleDateFormat("MMM-dd-yyyy-HH-mm-ss").format(new Date(System.currentTimeMillis()));
                    // Raw bytes go to the fixed DCIM/WJS folder and are written unchanged, so they
                    // must already be encoded image data for the .jpg name to match.
                    File mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/WJS", timeStamp + ".jpg");
                    if (!mediaFile.getParentFile().exists()) {
                        mediaFile.getParentFile().mkdirs();
                    }
                    FileOutputStream outStream = new FileOutputStream(mediaFile);
                    try {
                        outStream.write(rawData);
                    } finally {
                        outStream.close();
                    }
                    infoGallery(mediaFile, context);
                    Loog.i(TAG, "savePicture with infor gallery ok! ");
                } catch (IOException e) {
                    Log.e(TAG, "savePicture with infor gallery error! " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        t.start();				
    }


    /**
     * Writes rawData to exactly the given path on a background thread, creating parent folders;
     * unlike the gallery saves it sends no media scan, and an existing file at path is replaced.
     */
    public static void savePictureTemp(Context context,final byte[] rawData,final String path){
        if (rawData == null || rawData.length == 0) {
            Log.e(TAG, "savePicture with info gallery null!");
            return ;
        }

        Thread t = new Thread(new Runnable () {
            public void run() {
                try {
                    File mediaFile = new File(path);
                    if (!mediaFile.getParentFile().exists()) {
                        mediaFile.getParentFile().mkdirs();
                    }
                    FileOutputStream outputStream = new FileOutputStream(mediaFile);
                    try {
                        outputStream.write(rawData);
                    } finally {
                        outputStream.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });

        t.start();

    }

    /**
     * 让资源刷新介质库
     */
    public static void infoGallery(File f, Context context) {
        // Asks the system media scanner, by broadcast, to index the file so gallery apps can list
        // it; the file URI is built directly from the path.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);

        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     *
     *@param path 文件路径 "/mnt/sdcard/"
     *@param folder 文件夹名称 "pictureFolder"
     */
    public static void deleteFile(final String path,final String folder){
        Thread t = new Thread(new Runnable () {
            public void run() {
                try {
                    // The target is path joined with folder, and everything under it is removed on
                    // a background thread.
                    String file_path = path+File.separator+folder;
                    File file = new File(file_path);

                    deleteFile(file);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });

        t.start();
    }

    private static void deleteFile(File file) {
        // Children are deleted first because File.delete fails on a directory that still has
        // entries; listFiles returns null when the directory cannot be read, which the null check
        // skips.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null)
                for (File f : files)
                    deleteFile(f);
        }
        file.delete();
    }

    public static void savePicture(final Bitmap bitmap, final String path,final String folder,final String filename,final Context context,final String userUid){
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "savePicture bitmap null!" + " folder:"+userUid+","+folder+","+filename );
            return ;
        }
        Thread t = new Thread(new Runnable () {
            @Override
            public void run() {
                Loog.i(TAG, "savePicture bitmap folder:"+userUid+","+folder+","+filename);
                try {
                    // The layout is path/userUid/folder/filename, so each user's images sit under
                    // their own subfolder.
                    String file_path = path+ File.separator +userUid+File.separator+folder;
                    File mediaFile = new File(file_path, filename);
                    if (!mediaFile.getParentFile().exists()) {
                        mediaFile.getParentFile().mkdirs();
                    }
                    FileOutputStream outStream = new FileOutputStream(mediaFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    } finally {
                        outStream.close();
                    }
                    Loog.d(TAG, "savePicture ok! folder:"+mediaFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(TAG, filename +" savePicture fail! folder:"+userUid+","+folder+","+filename+","+ e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    public static Bitmap getBitmapFromStorage(String path){
        Bitmap bitmap=null;
        try {
            BitmapFactory.Options opts=new BitmapFactory.Options();
            opts.inDither=true;//optional
            opts.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
            // inScaled false keeps the decoded bitmap at the file's pixel size instead of scaling
            // it for screen density; decodeFile returns null when the file is missing or not an
            // image.
            opts.inScaled = false;
            bitmap= BitmapFactory.decodeFile(path, opts);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

}
