/*
 * Keeps one Volley RequestQueue per process behind a synchronized getInstance, and passes JSON
 * object and image requests to it.
 */
package com.galdador.acermarathon.tool;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class HttpServer {

    private RequestQueue mQueue = null;

    private static HttpServer mHttpServer;
    private static Context mContext;

    public HttpServer() {
        // mContext must be set before this runs; getInstance assigns it first, and later contexts
        // passed to getInstance do not rebuild the queue.
        mQueue = Volley.newRequestQueue(mContext);
    }

    public static synchronized HttpServer getInstance(Context context){
        mContext = context;
        if (mHttpServer == null)
            mHttpServer = new HttpServer();
        return mHttpServer;
    }

    public void sendRequest(Request request){

        // Requests of any other type are dropped without being queued.
        if (JsonObjectRequest.class.isInstance(request)){
            mQueue.add((JsonObjectRequest)request);
        }else if (ImageRequest.class.isInstance(request)){
            mQueue.add((ImageRequest)request);
        }
    }
}
