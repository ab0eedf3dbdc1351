package com.galdador.acermarathon.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One followed runner: what CacheOri caches under "eventId_bib" and keeps as one row of the runner
 * table. The map fields come from the AttentionRunners reply, the photo lists from RUNNERPHOTOALL.
 */
public class Runner {

    public String mEventId;
    public String mBib;
    public String mCacheKey;

    /**
     * These start as "" rather than null, so the text fields can be read before the reply fills
     * them.
     */
    public String mId = "";
    public String mFinishTime = "";
    public String mPaceType = "";
    public String mTimeNow = "";
    public String mTimeNextEstimated = "";
    public String mTimeFinishEstimated = "";
    public String mLatestMapIcon = "";
    public String total_mileage = "";
    public int mLatestUrlMap;

    public ArrayList<String> mStationTimeList = new ArrayList<String>();
    public ArrayList<String> mStationTimeStringList = new ArrayList<String>();
    public ArrayList<String> mStationDistanceList = new ArrayList<String>();
    public ArrayList<String> mStationPaceList = new ArrayList<String>();
    public ArrayList<String> mPhotoThumbnail = new ArrayList<String>();
    public ArrayList<String> mPhotoOriginal = new ArrayList<String>();

    /**
     * Thumbnail URL to the view that shows it and the bitmap once downloaded.
     */
    public Map<String, ImageSource> mThumbnailMap = new HashMap<String, ImageSource>();

    public boolean mIsErrorforMap;
    public boolean mIsErrorforPhoto;

    public Runner(String eventId, String bib) {
        mEventId = eventId;
        mBib = bib;
        // For example, event "5" and bib "1001" give the key "5_1001".
        mCacheKey = eventId + "_" + bib;
    }

    /**
     * The server gives the finish time once the runner has crossed the line; before that it is
     * empty or the text "null".
     */
    public boolean isFinish() {
        return mFinishTime != null && !mFinishTime.isEmpty() && !mFinishTime.equals("null");
    }

    /**
     * True only when both the map and the photo failed; one failure alone gives false.
     */
    public boolean isBothError() {
        return mIsErrorforMap && mIsErrorforPhoto;
    }

    /**
     * Clears both failure flags, so isBothError is false until both fail again.
     */
    public void resetFlags() {
        mIsErrorforMap = false;
        mIsErrorforPhoto = false;
    }

    /**
     * The name a thumbnail is saved under in the runner's folder: the last part of its URL's path.
     */
    public String getFileName(String url) {
        // Drops the query, so one image requested with different parameters is saved under one
        // name. For example, "/a/b/p1.jpg?s=2" gives "p1.jpg".
        String path = url.split("\\?")[0];
        // With no '/' in the path, lastIndexOf gives -1 and the whole path is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * This is an inner class, so an instance needs a Runner to create it (runner.new
     * ImageSource()).
     */
    public class ImageSource {
        public ImageView view;
        public Bitmap bitmap;
    }
}
