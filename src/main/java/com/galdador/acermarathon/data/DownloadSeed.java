/*
 * Pairs a runner with the URL to download for it, in public mutable fields.
 */
package com.galdador.acermarathon.data;

/**
 * 下載種子
 */
public class DownloadSeed {
    public String mUrl;
    public Runner mRunner;
    
    public DownloadSeed (final Runner runner, final String url) {
        mRunner = runner;
        mUrl = url;
    }
}
