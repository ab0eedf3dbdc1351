/*
 * Keeps one process-wide cache of runners, keyed by "event_bib", kept in step with a runner table
 * and a user_account table through the content resolver, and filled by HTTP calls for race
 * progress and photos. initCache must run before getCache, because only initCache creates the
 * single instance, and the constructor reads the Activity that initCache stores. Adding a runner
 * starts with an async database lookup. If no row is found, sendRunnerTrackRequestToServer fetches
 * map data on a worker thread and stores it on the UI thread, then asks for photos. The photo
 * callbacks store the photo lists and report each step with local broadcasts such as Add_runner,
 * Update_runner and Cancel_progress_dialog. Thumbnails are scaled, shown and saved per encoded key
 * after a free-space check that may first delete other folders.
 */
package com.galdador.acermarathon.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.db.DbConstants;
import com.galdador.acermarathon.tool.Converter;
import com.galdador.acermarathon.tool.FileIO;
import com.galdador.acermarathon.tool.HttpServer;
import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.PhoneLanguage;
import com.galdador.acermarathon.tool.WebUtility;
import com.galdador.wjs2018.ApiManager;
import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.WJSApp;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheOri {
	private String TAG = "CacheOri";
	/**
	 * LRU map from "event_bib" to its Runner; sizeOf is not overridden, so the limit counts
	 * entries, not bytes.
	 */
	private LruCache<String, Runner> mCache = null;
	/**
	 * Bib strings of the loaded runners, re-sorted in String order after adds, so "10" sorts
	 * before "9"; getBib indexes it and updateRunnerToServer sends a copy of it.
	 */
	private ArrayList<String> mBibs= null;
	private static CacheOri mInstance = null;
	/**
	 * Static and replaced by every getCache and initCache call, so later toasts, resolver queries
	 * and broadcasts use the Activity passed last.
	 */
	private static Activity mContext = null;
	
	/**
	 * App files directory; parent of this user's folder and of the other accounts' folders that
	 * cleanStorage deletes.
	 */
	private String mFilePath = "";
	/**
	 * Folder under mFilePath named by the user UUID, holding one picture folder per encoded cache
	 * key; emptied to "" on Logout.
	 */
	private String mAccountPath = "";
	
	/**
	 * Scopes most runner rows by user; read from user_account, or set to the feature event id when
	 * none is stored.
	 */
	private String mUserUuid = "";
	
	/**
	 * Charset used by getErrorMessage to decode a Volley error body.
	 */
	private String mEncodeType = "UTF-8";
	/**
	 * Bib of the row flagged last_read_bib in the latest event load; "" until a load finds one.
	 */
	private String mCurrentEventLastReadBib = "";
	
	private QueryHelper mAsyncQueryHandler = null;
	private Uri mDbUri = null;
	
	/**
	 * Token whose query results the ADD_RUNNER branch of QueryHelper handles; inserts, updates and
	 * deletes pass it too, but their completions are not overridden, so nothing runs after them.
	 */
	private final int ADD_RUNNER = 0;
	private final int QUERY_SPECIFIC_EVENT_ITEMS = 1;
	
	/**
	 * Both flags must be true before checkIfLoadingFinished calls the callback: one is set by the
	 * Finished broadcast, the other after the event rows are loaded.
	 */
	private boolean mIsFirstRunnderPicsFinished = false;
	private boolean mIsLoadingItemsFinished = false;

	private CacheCallback mCacheCallback = null;
	/**
	 * URL of the thumbnail whose arrival releases mDownloadQueue; see downloadPhotoThumb.
	 */
	private String mZeroTag;
	/**
	 * Thumbnail downloads held back until the zero-position image has loaded.
	 */
	private ArrayList<DownloadSeed> mDownloadQueue;


	/**
	 * Returns null until initCache has run once, yet still swaps in the given Activity for every
	 * later use.
	 */
	public static CacheOri getCache(Activity context){
		mContext = context;
		return mInstance;
	}
	
	/**
	 * The first call builds the instance; later calls rebuild only the query handler so that it
	 * uses the new Activity's resolver. mContext is set first because the constructor and init
	 * both read it.
	 */
	public static synchronized CacheOri initCache(Activity context){		
		mContext = context;
		if(mInstance == null)
			mInstance = new CacheOri();
		else
			mInstance.init();

		return mInstance;
	}

	private CacheOri(){
		// getMemoryClass is in megabytes, so a 256 MB class allows 32 runners.
		int memClass = ((ActivityManager) mContext.getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass();

		// The cache holds at most memClass / 8 runners.
		final int cacheSize = memClass / 8;
		mCache = new LruCache<String, Runner>(cacheSize);
		mBibs = new ArrayList<String>();
		
		// Set before reset(), which builds mAccountPath from it.
		mFilePath = mContext.getFilesDir().toString();
	
		// init runs before reset because generateUserUUID may write through mAsyncQueryHandler.
		init();

		mDbUri = DbConstants.getDbUri("runner");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("Finished");
		filter.addAction("Login");
		filter.addAction("Logout");
		// Registered once, in the constructor: Finished completes an event load, Login re-reads
		// the UUID and Logout clears the cache.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
		
		reset();

		mDownloadQueue = new ArrayList<DownloadSeed>();


	}

	private void init(){
		if(mContext.getContentResolver() == null)
			Log.e(TAG, "mContext.getContentResolver()==null");
		
		// A query still pending on an older handler completes on that object, which is also an
		// inner object of this same instance and updates the same state.
		mAsyncQueryHandler = new QueryHelper(mContext.getContentResolver());
	}	
	
	private void reset(){
		// The UUID is read first because the folder path is built from it; files dir F and UUID 77
		// give F/77.
		generateUserUUID();
		
		mAccountPath = mFilePath + File.separator + mUserUuid;
	
	}

	/**
	 * Logout path: the UUID falls back to the feature event id and the folder path is emptied;
	 * mBibs and the database rows are left as they are.
	 */
	private void clearCache(){
		//clear to default settings
		mUserUuid = "" + AppSettings.CURRENT_FEATURE_EVENTID;
		mAccountPath = "";
		
		mCache.evictAll();
	}
	
	
	
	/**
	 * Looks up the user_account row for the feature event id. A stored UUID is used as is; an
	 * empty one, or no row, makes the event id itself the UUID and writes it back asynchronously,
	 * so mUserUuid is set at once, before the row lands. Example: event id 5 with no row gives
	 * UUID "5" and an insert of (5, 5).
	 */
	private String generateUserUUID(){
		String account = AppSettings.CURRENT_FEATURE_EVENTID + "";
		
		String[] projection = new String[]{"user_uuid"}; 
		String[] selectionArgs = new String[]{account};

		Uri uri = DbConstants.getDbUri("user_account");
		Cursor c = mContext.getContentResolver().query(uri, projection,
				"user_account = ?", selectionArgs, null);

		ContentValues values = new ContentValues();

		if (c.moveToFirst()) {	
			// The column index goes into a shared static that getOtherAccount also writes.
			DbConstants.USER_ACCOUNT_UUID_INDEX = c.getColumnIndex("user_uuid");
			mUserUuid = c.getString(DbConstants.USER_ACCOUNT_UUID_INDEX);
			
			if(mUserUuid.equals("")){
				mUserUuid = account;
				
				values.put("user_account", account);
				values.put("user_uuid", mUserUuid);
				mAsyncQueryHandler.startUpdate(ADD_RUNNER, 
						null, uri, values, "user_account = ?", selectionArgs);			
			}
		}else{
			mUserUuid = account;			
			values.put("user_account", account);
			values.put("user_uuid", mUserUuid);
			mAsyncQueryHandler.startInsert(
					ADD_RUNNER, null, uri, values);
		}
		Loog.d(TAG, account +", UUID:"+mUserUuid);
		
		c.close();
		
		return mUserUuid;
	}
	
	/**
	 * The zero-position tag names the thumbnail URL that, once loaded, releases the queued
	 * downloads; removing it sets "" rather than null.
	 */
	public synchronized void setZeroPositionTag(String zerotag){
		mZeroTag = zerotag;
	}

	public synchronized void removeZeroPositionTag(){
		mZeroTag = "";
	}

	public synchronized String getZeroPositionTag(){
		return mZeroTag;
	}

	public synchronized void addDownloadQueue(DownloadSeed downloadSeed){
		mDownloadQueue.add(downloadSeed);
	}

	/**
	 * Starts each queued download, then empties the queue; each start may still stop at the
	 * free-space check without sending a request.
	 */
	public synchronized void downloadItemDownloadQueue(){
		for(DownloadSeed seed: mDownloadQueue){
			downloadPhotoThumb(seed.mRunner, seed.mUrl);
		}
		mDownloadQueue.clear();
	}
	
	/**
	 * Returns false only for a duplicate bib; true means the database lookup was started, not that
	 * the runner is stored.
	 */
	public boolean addRunner(Runner r){
		return addItemToCache(r);
	}
	
	/**
	 * For each bib, drops it from the list, its row, its picture folder and its cache entry, then
	 * sends the remaining bibs to the server once.
	 */
	public void removeRunner(String event, ArrayList<String> deleteBibs){
		for(String bib : mBibs){
			Loog.i(TAG, "removeRunner ,mbibs: " + bib);
		}
		// One builder is reused: the "event_" prefix stays and each bib is appended and cut off
		// again, e.g. event 12 gives 12_A1, back to 12_, then 12_B7.
		StringBuilder key = new StringBuilder();
		key.append(event + "_");
		int length = key.length();
		for(String bib:deleteBibs){
			mBibs.remove(bib);
			deleteItemFromDb(event, bib);

			key.append(bib);
			// The folder is named by the encoded key, the same name downloadPhotoThumb passes to
			// savePicture.
			deletePictures(encodeCacheKey(key.toString()));
			mCache.remove(key.toString());

			Loog.d(TAG, "removeRunner mCache.remove : "+key);

			key.delete(length, key.length());			
		}
		updateRunnerToServer();

	}

	/**
	 * This runs on a new thread. Only the part of each bib before the first "-" is sent as
	 * RunNumber, and empty prefixes are skipped. The list read there is a copy of mBibs taken
	 * before the thread starts.
	 */
	private void updateRunnerToServer(){
		// Copied on the calling thread so that the worker never iterates mBibs while it changes.
		final ArrayList<String> bibs = new ArrayList<String>(mBibs);
		new Thread(new Runnable() {
			@Override
			public void run() {
				WJSApp app = (WJSApp)mContext.getApplication();
				String restfulApi = ApiManager.AddNotifyTokenURL();
				// The header list holds each name followed by its value: NOS is Android, NToken is
				// the registration id from RaceDrawerActivity.gm, and ProductID is pkno.
				List<String> headers = new ArrayList<>();
				headers.add("NOS");
				headers.add("Android");
				headers.add("NToken");
				headers.add(RaceDrawerActivity.gm.getRegistrationId());
				headers.add("ProductID");
				headers.add(app.pkno);

				JSONArray bodyJA = new JSONArray();

				for(int i = 0;i<bibs.size();i++){
					try{
						JSONObject bodyJO = new JSONObject();
						// "1234-2" sends 1234; an empty bib, or one starting with "-", leaves an
						// empty prefix and is skipped.
						String bib = bibs.get(i).split("-")[0];
						if(bib != null && !bib.isEmpty()){
							bodyJO.put("RunNumber", bib);
							bodyJA.put(bodyJO);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}

				// A blocking POST on this worker thread. An empty bib list still posts an empty
				// array, and the response is only logged.
				String post_response= WebUtility.getDataFromGatewayPost(restfulApi,
						bodyJA,headers);

				Loog.d(TAG,"post_response="+post_response);
			}
		}).start();


	}
	
	/**
	 * An empty bib returns null at once, so a caller with no current bib triggers no lookup.
	 */
	public Runner getRunner(String event, String bib){
		if(bib.equals(""))
			return null;
		
		String key = event + "_" + bib;
		
		return getRunner(key);
	}


	/**
	 * On a cache miss the row is read synchronously on the calling thread and then cached. A key
	 * that does not split into exactly two parts on "_", such as 12_A_1, returns null with no
	 * query.
	 */
	public Runner getRunner(String key){
		Runner r = mCache.get(key);
		
		if(r == null){
			String[] k = parseCacheKey(key);
			if(k.length ==2){		
				r = queryItemFromDbSync(k[0], k[1]);
			}	
		}
		
		return r;		
	}
	/**
	 * With 3 bibs, size drops to 2 before the test, so index 3 gives "" and index 2 returns the
	 * last bib; an empty list gives "".
	 */
	public String getBib(int index){
		int size = mBibs.size();
		if(size == 0 || (--size) < index)
			return "";
		
		for(String bib : mBibs){
			Loog.i(TAG, "getBib ,mbibs: " + bib);
		}
		
		return mBibs.get(index);
	}
	
	/**
	 * Deletes the runner's picture folder under the current account folder.
	 */
	private void deletePictures(String key){		
		FileIO.deleteFile(mAccountPath, key);
	}
	
	/**
	 * Compares only the part before the first "-", so 100-2 counts as a duplicate of 100 or 100-1.
	 */
	private boolean checkAddBib(String bib){
		for(String b : mBibs){
			if(b.split("-")[0].equals(bib.split("-")[0]))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Refuses a duplicate with a toast. Otherwise an async query looks for a row with this event,
	 * bib and user, and mIsSendHttp tells QueryHelper to fetch from the server when there is none.
	 */
	private boolean addItemToCache(Runner r){
		if(!checkAddBib(r.mBib)){
			Loog.d(TAG, "addItemToCache ,key: " + r.mCacheKey + ",bib: " + r.mBib + " is exist in cache. " + r);

			for(String bib : mBibs){
				Loog.i(TAG, "addItemToCache bibs:"+bib);
			}
			
			Toast.makeText(mContext, R.string.alreadyadd, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		mCache.get(r.mCacheKey);
		String[] selectionArgs = new String[]{r.mEventId, r.mBib, mUserUuid};
		// The flag is one field for all pending queries and is cleared only once a server request
		// has started from it.
		mAsyncQueryHandler.setIsSendHttp(true);
		mAsyncQueryHandler.startQuery(ADD_RUNNER, r,
				mDbUri, null, "(event_id = ? AND runner_bib = ?) AND user_uuid = ?",
				selectionArgs, null);
		return true;
	}
	
	public int getCacheSize()
	{
		return mCache.size();
	}
	
	public int getBibSize(){
		return mBibs.size();
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes the cache's bib
	 * order.
	 */
	public ArrayList<String> getAllBibs(){
		return mBibs;
	}
	
	/**
	 * Keys are "event_bib"; a bib holding "_" is cut at its first "_", and a key with no "_" makes
	 * parseBibId throw.
	 */
	private String parseEventId(String key){
		return key.split("_")[0];
	}
	public String parseBibId(String key){
		return key.split("_")[1];
	}
	
	public String[] parseCacheKey(String key){
		return key.split("_");
	}
	
	/**
	 * The inverse of parseCacheKey for bibs with no "_".
	 */
	public String generateCacheKey(String event, String bib){
		return event + "_" + bib;
	}

	public void requestMapInfo(Runner r, boolean add_new){
		sendRunnerTrackRequestToServer(r, add_new);
	}
	
	/**
	 * The photo request is built from the runner's key, not from its bib field.
	 */
	public void requestPhotoInfo(Runner r, boolean add_new){
		sendRunnerPhotoRequestToServer(r.mCacheKey, add_new);
	}
	
	/**
	 * Base64-encodes only the bib half, for use as a file or folder name; the event part stays as
	 * is, and decodeCacheKey reverses it.
	 */
	public String encodeCacheKey(String cacheKey){
		String[] keys = parseCacheKey(cacheKey);
		return keys[0] + "_" + Converter.encodeWithBase64(keys[1]);
	}

	public String decodeCacheKey(String cacheKey){
		String[] keys = parseCacheKey(cacheKey);
		return keys[0] + "_" + Converter.decodeWithBase64(keys[1]);
	}
	
	/**
	 * URL-encodes a query value, e.g. "A B" becomes "A+B"; on failure the raw text is used.
	 */
	private String encodeSpecialCha(String s){
		
		String encode_s = "";
		try {
			encode_s = URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			encode_s = s;
		}

		return encode_s;
	}
	
	/**
	 * Runs two blocking GETs on a new thread. The first reads the runner's Distance; a 7K runner
	 * stops there with only its pace type set. Otherwise the first element of the attention-runner
	 * array is parsed into map data. The result is stored on the UI thread as a map update, and an
	 * add_new call then continues with the photo request.
	 */
	public void sendRunnerTrackRequestToServer(final Runner r, final boolean add_new){
		if(r == null){
			Log.e(TAG, "sendRunnerTrackRequestToServer runner null");
			return;
		}

		Loog.d(TAG, TAG + " sendRunnerTrackRequestToServer key: " + r.mCacheKey);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WJSApp app = (WJSApp) mContext.getApplication();
					String pkno = app.pkno;
					ArrayList<String> headers = new ArrayList<>();

					headers.add("Content-Type");
					headers.add("application/json; charset=utf-8");
					headers.add("ProductID");
					headers.add(pkno);

					// Only the bib part before the first "-" is queried, e.g. 1234-2 asks for
					// 1234.
					String url=ApiManager.GetRunnerURL()
							+ "?RunNumber=" + r.mBib.split("-")[0];

					String getRunner_response= WebUtility.getDataFromGatewayGet(url,headers);

					boolean is7K=false;
					// contains is a text test on the whole response; getString then throws if
					// Distance is not a top-level field, which sends the flow to the catch.
					if(getRunner_response != null && getRunner_response.contains("Distance")){
						JSONObject getRuner_JO = new JSONObject(getRunner_response);

						if(getRuner_JO.getString("Distance").equals("7K")){
							is7K = true;
						}
					}
					// A fresh Runner built from the key collects the parsed data;
					// updateItemToCache decides whether it or the cached object is kept.
					Runner runner = new Runner(
							parseEventId(r.mCacheKey),
							parseBibId(r.mCacheKey));

					if(is7K){
						Loog.d(TAG, " Runner 7K");
						runner.mPaceType = "7K";
					}else{
						headers.clear();
						headers.add("Content-Type");
						headers.add("application/json; charset=utf-8");
						headers.add("ProductID");
						headers.add(pkno);

						url = ApiManager.GetAttensionRunnersURL()
								+ "?RunNumber=" + r.mBib.split("-")[0];

						String str= WebUtility.getDataFromGatewayGet(url,headers);
						// An empty array makes ja.get(0) throw, which ends in the not-found toast.
						JSONArray ja=new JSONArray(str);
						JSONObject jo=(JSONObject)ja.get(0);
						parseMapJson(runner, jo);
					}
					// The cache and its bib list are read on the UI thread, so the map data is
					// stored there.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Runner _r = updateItemToCache(runner, true);

							// _r is the cached object when one existed, so the flag is cleared on
							// the object the views read.
							_r.mIsErrorforMap = false;

							LocalBroadcastManager.getInstance(mContext).sendBroadcast(
									new Intent("Refresh_view"));

							// The bib list may have grown if this runner was new, so the server
							// list is sent again.
							updateRunnerToServer();

							if(add_new){
								requestPhotoInfo(_r, true);
							}
						}
					});
				} catch (Exception e) {
					// Network, JSON and number-parse failures all end here: the progress dialog is
					// closed, a not-found toast is shown on the UI thread, and nothing is stored.
					e.printStackTrace();
					Intent intent = new Intent("Cancel_progress_dialog");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext,mContext.getString(R.string.bib_number_not_found), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
		Loog.d(TAG, TAG + " send track request.");
	}
	

	/**
	 * Reads H:M:S, or H:M when there are two parts, as milliseconds: 1:02:03 gives 3,723,000 and
	 * 5:30 gives 19,800,000. Null, the text "null" or "" gives 0; a part that is not a number
	 * throws NumberFormatException.
	 */
	private int getMsByString(String time){
		int ms = 0;
		if(time==null||time.equals("null")||time.equals(""))
			return 0;

		String []str = time.split(":");

		ms = (Integer.parseInt(str[0]) * 3600
				+ Integer.parseInt(str[1]) * 60
				+ (str.length > 2 ? Integer.parseInt(str[2]) : 0)) * 1000;

		return ms;
	}
			
	/**
	 * Reads the leaderboard and time objects; a missing field throws JSONException before the
	 * stage loop runs.
	 */
	private void parseMapJson(Runner runner, JSONObject response) throws JSONException{
		Loog.d(TAG, TAG + "parseMapJson response=" + response);

		runner.mId = response.
				getJSONObject("leaderboard").getString("IdNr");

		runner.mFinishTime = response.
				getJSONObject("time").getString("TimeFinish");

		runner.mPaceType = response.
				getJSONObject("time").getString("Race");

		runner.mTimeNow = response.
				getJSONObject("leaderboard").getString("Time");
		runner.mTimeNextEstimated = response.
				getJSONObject("leaderboard").getString("NextTime");
		runner.mTimeFinishEstimated = response.
				getJSONObject("leaderboard").getString("FinishTime");


		runner.mLatestMapIcon = response.
				getJSONObject("leaderboard").getString("Icon");

		// The icon name becomes a stage index through map_mapping, which is stored as an int.
		runner.mLatestUrlMap = map_mapping(runner.mPaceType, runner.mLatestMapIcon);

		// Each stage adds one entry to each of the four lists, so their indexes line up.
		JSONArray ja=response.getJSONObject("time").getJSONArray("StageTable");

		for(int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			// org.json's getString returns a JSON null as the text "null", which getMsByString
			// turns into 0.
			runner.mStationTimeList.add(getMsByString(jo.getString("Time")) + "");
			// An empty Time stores a space in the time-string and pace lists, so every position
			// stays filled.
			if (!(jo.getString("Time")).isEmpty())
				runner.mStationTimeStringList.add(jo.getString("Time"));
			else {
				runner.mStationTimeStringList.add(" ");
			}
			// "10K" is stored as "10".
			runner.mStationDistanceList.add(
					jo.getString("Stage").replaceAll("K", ""));
			if (!(jo.getString("Time")).isEmpty())
				runner.mStationPaceList.add(jo.getString("Pace"));
			else {
				runner.mStationPaceList.add(" ");
			}

			// Only the text "null" is excluded, so an empty Time still moves total_mileage to this
			// stage; it ends as the distance of the last such stage.
			if (jo.getString("Time") != null && !jo.getString("Time").equals("null"))
				runner.total_mileage = jo.getString("Stage").replaceAll("K", "");
		}

		Loog.d(TAG, TAG + "mStationTimeList size=" + runner.mStationTimeList.size()
				+ ", mStationDistanceList size=" + runner.mStationDistanceList.size()
				+ ", total_mileage=" + runner.total_mileage);
	}
	
	/**
	 * Maps a map icon name to a stage index. MA_0K- is tested before MA_0K because any name
	 * holding MA_0K- also holds MA_0K, and HM_0K- comes before HM_0K for the same reason. Either
	 * of the last two MA markers gives 5, between MA_20K (4) and MA_25K (6). An unknown MA icon
	 * gives -1, an unknown icon for any other race 0.
	 */
	private int map_mapping(String race , String mapPoiString){
		if(race.equals("MA")){
			if(mapPoiString.contains("MA_0K-")){
				return -1;
			}else if(mapPoiString.contains("MA_0K")){
				return 0;
			}else if(mapPoiString.contains("MA_5K")){
				return 1;
			}else if(mapPoiString.contains("MA_10K")){
				return 2;
			}else if(mapPoiString.contains("MA_15K")){
				return 3;
			}else if(mapPoiString.contains("MA_20K")){
				return 4;
			}else if(mapPoiString.contains("MA_25K")){
				return 6;
			}else if(mapPoiString.contains("MA_30K")){
				return 7;
			}else if(mapPoiString.contains("MA_35K")){
				return 8;
			}else if(mapPoiString.contains("MA_40K")){
				return 9;
			}else if(mapPoiString.contains("MA_42K")){
				return 10;
			}else if(mapPoiString.contains("MA_折返點")){
				return 5;
			}else if(mapPoiString.contains("MA_Turn_Point")){
				return 5;
			}

			return -1;

		}else{	
			// Every race other than MA, such as 7K, uses this table: HM_0K- gives 0, HM_0K 1,
			// HM_5K 2, either last marker 3, HM_10K 4.
			if(mapPoiString.contains("HM_0K-")){
				return 0;
			}else if(mapPoiString.contains("HM_0K")){
				return 1;
			}else if(mapPoiString.contains("HM_5K")){
				return 2;	
			}else if(mapPoiString.contains("HM_10K")){
				return 4;
			}else if(mapPoiString.contains("HM_折返點")){
				return 3;
			}else if(mapPoiString.contains("HM_Turn_Point")){
				return 3;
			}
			
			return 0;			
		}
	}

	/**
	 * Success stores the photo lists and broadcasts Cancel_progress_dialog, then Add_runner or
	 * Update_runner, then Get_runner_info. A bad status code stores the runner flagged as a photo
	 * error. After a JSON or network error, a runner whose map request also failed is removed; any
	 * other is flagged and announced.
	 */
	private void sendRunnerPhotoRequestToServer(final String key, final boolean add_new){

		Loog.d(TAG, TAG + " sendRunnerPhotoRequestToServer key: " + key);

		WJSApp app = (WJSApp)mContext.getApplication();

		// The bib part before the first "-" is URL-encoded; the request carries the app's pkno,
		// not the event part of the key.
		String restfulApi = ApiManager.GetRunPhotoAllURL()
				+ "?EVENT_UID=" + app.pkno
				+ "&RUNNER_BIB=" + encodeSpecialCha(parseBibId(key).split("-")[0])
				+ "&info_language=" + PhoneLanguage.getSendEBBGValue();

		Loog.d(TAG, "photo url: " + restfulApi);


		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				restfulApi, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Loog.d(TAG, TAG + " sendRunnerPhotoRequestToServer key: " + key
						+ ",response: "+response.toString());

						try {
							Runner runner = new Runner(
									parseEventId(key),
									parseBibId(key));

							String statuscode = response.getString("STATUS_CODE");

							// ResponseError stores the runner before the broadcast below, so
							// receivers can find it by Cache_key.
							if(!statuscode.equals("0000")){
								runner.mIsErrorforPhoto = true;
								ResponseError(runner, response.getString("STATUS_MESSAGE"), statuscode);
								Log.e(TAG, TAG + " sendRunnerPhotoRequestToServer error key: " + key
										+ ", error:"+ response.getString("STATUS_MESSAGE")+",statuscode:"+statuscode);

								Intent intent;
								if(add_new)
									intent = new Intent("Add_runner");
								else
									intent = new Intent("Update_runner");

								intent.putExtra("Cache_key", runner.mCacheKey);									
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

								return;
							}

							JSONArray ja = response.getJSONArray("RUNNER_PHOTO_CONTENT");							

							for(int i = 0; i < ja.length(); i++) { 
								JSONObject jo = ja.getJSONObject(i);

								runner.mPhotoThumbnail.add(jo.getString("RUNNER_PHOTO_THUMBNAIL"));
								runner.mPhotoOriginal.add(jo.getString("RUNNER_PHOTO_ORIGIN"));
							}

							for(String url : runner.mPhotoThumbnail){
								Loog.i(TAG, "mPhotoThumbnail:"+url);
							}

							for(String url : runner.mPhotoOriginal){
								Loog.i(TAG, "mPhotoOriginal:"+url);
							}

							// Returns the cached runner if one existed, now holding the new photo
							// lists.
							Runner _r = updateItemToCache(runner, false);
							_r.mIsErrorforPhoto = false;

							Intent intent = new Intent("Cancel_progress_dialog");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

							// DISPLAY_W/2*2 is the display width rounded down to even, e.g. 1081
							// gives 1080.
							if(isInStorageFull(_r.mPhotoThumbnail.size(), AppSettings.DISPLAY_W/2*2)){
								intent = new Intent("Internal_storage_full");											
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							}
							
							if(add_new)
								intent = new Intent("Add_runner");
							else
								intent = new Intent("Update_runner");
							
							intent.putExtra("Cache_key", runner.mCacheKey);												
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							
							intent = new Intent("Get_runner_info");
							intent.putExtra("Cache_key", runner.mCacheKey);											
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							
						} catch (JSONException e) {
							e.printStackTrace();
							Runner runner = new Runner(
									parseEventId(key),
									parseBibId(key));									
							runner.mIsErrorforPhoto = true;									
							Runner _r = updateItemToCache(runner, false);
							ResponseError(_r, e.getMessage(), e.getMessage());
							
							Intent intent;
							//still error, delete it
							if(_r.isBothError()){
								ArrayList<String> bibs = new ArrayList<String>();
								bibs.add(_r.mBib);
								removeRunner(_r.mEventId, bibs);
							}else{
								if(add_new)
									intent = new Intent("Add_runner");
								else
									intent = new Intent("Update_runner");
								
								intent.putExtra("Cache_key", _r.mCacheKey);											
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							}
						}
						
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						Log.e(TAG, TAG +"sendRunnerPhotoRequestToServer error key: " + key
								+ ", onErrorResponse:" + getErrorMessage(error));
						Intent intent;
						// The listener reads the cache directly, so a runner not yet stored is
						// inserted here before it is flagged.
						Runner r = mCache.get(key);
						if(r == null)
							r = updateItemToCache(
									new Runner(parseEventId(key), parseBibId(key)),
									false);

						r.mIsErrorforPhoto = true;
						if(r.isBothError()){
							ArrayList<String> bibs = new ArrayList<String>();
							bibs.add(r.mBib);
							removeRunner(r.mEventId, bibs);
						}else{
							if(add_new)
								intent = new Intent("Add_runner");
							else
								intent = new Intent("Update_runner");
							
							intent.putExtra("Cache_key", r.mCacheKey);											
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						}

						// This runs after either branch; after a removal, photo_response's
						// updateItemToCache finds no entry and adds this runner back to the cache,
						// bib list and database.
						ResponseError(r, 
								mContext.getResources().getString(R.string.network_error_msg),
								error.getMessage());							

					}
				});

		// Adding request to request HttpServer
		HttpServer.getInstance(mContext).sendRequest(jsonObjReq);
		Loog.d(TAG, TAG + " send poto request.");
	}
	
	/**
	 * Refreshes the photos of one runner without Add or Update broadcasts. Every path ends in an
	 * Update_photo broadcast, and the error paths send it twice: once inside photo_response and
	 * once by the caller.
	 */
	public void updateRunnerPhoto(Runner r){
		if(r == null){
			Log.e(TAG, TAG + " updateRunnerPhoto r == null");
			return;
		}	
	
		final String key = r.mCacheKey;
		final String bibId = parseBibId(key);

		final WJSApp app = (WJSApp)mContext.getApplication();
		
		Loog.d(TAG, TAG + " updateRunnerPhoto key: " + key);

		final String restfulApi = ApiManager.GetRunPhotoAllURL()
				+ "?EVENT_UID=" + app.pkno
				+ "&RUNNER_BIB=" + encodeSpecialCha(bibId.split("-")[0])
				+ "&info_language=" + PhoneLanguage.getSendEBBGValue();
		
		Loog.d(TAG, "updateRunnerPhoto url: " + restfulApi);

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				restfulApi, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						Loog.d(TAG, TAG + " updateRunnerPhoto key: " + key
								+ ",response: "+response.toString());
						photo_response(response, key, null);
					   					
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						Log.e(TAG, TAG +"updateRunnerPhoto error key: " + key
								+ ", onErrorResponse:"+ getErrorMessage(error));
						// A runner missing from the cache is created here and stored when
						// ResponseError passes it to photo_response.
						Runner r = mCache.get(key);
						if(r == null)
							r = new Runner(parseEventId(key), parseBibId(key));							
						r.mIsErrorforPhoto = true;

						ResponseError(r, 
								mContext.getResources().getString(R.string.network_error_msg),
								error.getMessage());
						
						Intent intent = new Intent("Update_photo");
						intent.putExtra("Cache_key", r.mCacheKey);											
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

					}
				});

		// Adding request to request HttpServer
		HttpServer.getInstance(mContext).sendRequest(jsonObjReq);
		Loog.d(TAG, TAG + " send updateRunnerPhoto request.");		
	}
			
	/**
	 * With runner null, the response is parsed into a fresh Runner. With runner given, parsing is
	 * skipped and that object is stored as is, with its photo error flag set and its photo lists not
	 * copied onto a cached entry. Either way the result goes through updateItemToCache(false) and
	 * Update_photo is broadcast. JSON errors are only printed.
	 */
	private void photo_response(JSONObject response, String key, Runner runner){
		try {		
			
			if(runner == null){
				runner = new Runner(parseEventId(key), parseBibId(key));	
				runner.resetFlags();

				// These parse steps run only without a given runner, which is why ResponseError
				// can pass a null response and key.
				String statuscode = response.getString("STATUS_CODE");

				if(!statuscode.equals("0000")){
					runner.mIsErrorforPhoto = true;

					Intent intent = new Intent("Update_photo");	
					intent.putExtra("Cache_key", runner.mCacheKey);											
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

					ResponseError(runner, response.getString("STATUS_MESSAGE"), statuscode);
					Log.e(TAG, TAG + "updateRunnerPhoto error key: " + key
							+ ", error:"+ response.getString("STATUS_MESSAGE")+",statuscode:"+statuscode);
					return;
				}

				JSONArray ja = response.getJSONArray("RUNNER_PHOTO_CONTENT");							

				for(int i = 0; i < ja.length(); i++) { 
					JSONObject jo = ja.getJSONObject(i);

					runner.mPhotoThumbnail.add(jo.getString("RUNNER_PHOTO_THUMBNAIL"));
					runner.mPhotoOriginal.add(jo.getString("RUNNER_PHOTO_ORIGIN"));
				}
			}		
			
			// Of the two callers, only ResponseError passes a null response, so that path stores
			// the runner as a photo error and updateItemToCache keeps the cached photos.
			runner.mIsErrorforPhoto = response == null;
			
			runner = updateItemToCache(runner, false);

			

			if(isInStorageFull(runner.mPhotoThumbnail.size(), AppSettings.DISPLAY_W/2*2)){
				Intent intent = new Intent("Internal_storage_full");											
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
			
			
			Intent intent = new Intent("Update_photo");	
			intent.putExtra("Cache_key", runner.mCacheKey);											
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

		} catch (JSONException e) {
			e.printStackTrace();				

		}
	}

	/**
	 * This cancels the progress dialog and then re-stores r through photo_response, marked as a
	 * photo error and keeping the photos already cached. Neither errorString nor errorCode is used.
	 */
	private void ResponseError(Runner r, String errorString, String errorCode){
		Loog.d(TAG, "send CANCEL_PROGRESS_DIALOG.");
		Intent intent = new Intent("Cancel_progress_dialog");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		photo_response(null, null, r);
	}
	
	/**
	 * Prefers the exception message; without one, decodes the response body as UTF-8. When both
	 * are missing, it returns null.
	 */
	private String getErrorMessage(VolleyError error){
		String errorMsg = error.getMessage();
		if(null == error.getMessage() && null != error.networkResponse)
		{   
			try {
				errorMsg = new String(error.networkResponse.data, 0,
						error.networkResponse.data.length, mEncodeType);
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
				errorMsg = "";
			}
		}
		
		return errorMsg;
	}
	
	/**
	 * Estimates bitmapSize*4 bytes plus 1 MiB per photo: 10 photos at 1080 need 43,200 +
	 * 10,485,760 = 10,528,960 bytes. If that is short, cleanStorage runs and the check repeats;
	 * the result also stays in AppSettings.INTERNAL_STORAGE_FULL.
	 */
	public boolean isInStorageFull(int photoSize, int bitmapSize){
		float spaceBytes = photoSize*bitmapSize*4 + photoSize*1024*1024;
		checkStorage(spaceBytes);
					
		if(AppSettings.INTERNAL_STORAGE_FULL){
			cleanStorage();
			checkStorage(spaceBytes);
		}
		
		return AppSettings.INTERNAL_STORAGE_FULL;
	}
	
	/**
	 * Full when usable space minus the need is not above 5% of the total; with 64 GB total, 3.2 GB
	 * or less left after the need counts as full.
	 */
	public boolean checkStorage(float spaceBytes){
		if(mContext.getFilesDir().getUsableSpace() - spaceBytes > 
				mContext.getFilesDir().getTotalSpace() * 0.05){
			AppSettings.INTERNAL_STORAGE_FULL = false;
		}else{
			AppSettings.INTERNAL_STORAGE_FULL = true;
		}
		
		return AppSettings.INTERNAL_STORAGE_FULL;
	}
	
	/**
	 * An unknown key is inserted into the cache, the sorted bib list and the database, and that
	 * same object is returned. A known key gets only map fields or only photo fields copied onto
	 * the cached object, which is then returned; a runner marked as a photo error brings no photos,
	 * so the cached ones are kept. Callers must use the returned runner, because the argument may
	 * not be the cached one.
	 */
	private Runner updateItemToCache(Runner runner, boolean isMapUpdate){
	
		Runner r = mCache.get(runner.mCacheKey);
		if(r == null){	
			Loog.d(TAG, "updateItemToCache ," + runner.mCacheKey + " add.");
			mCache.put(runner.mCacheKey, runner);
			// The new bib is checked against the full strings, not the prefix checkAddBib
			// compares, and the list is re-sorted after each add.
			if(!mBibs.contains(runner.mBib)){
				mBibs.add(runner.mBib);
				Collections.sort(mBibs);
				Loog.d(TAG, "updateItemToCache bib," + runner.mBib + " add.");
			}
			// A new cache entry is written with an insert request.
			addItemToDb(runner, true);
			return runner;
		}
		
		// The map branch copies mileage, map index, the four stage lists and the four time fields;
		// mId and mPaceType are not copied, so a cached runner keeps its earlier values for them.
		if(isMapUpdate){//only update map info
			r.total_mileage = runner.total_mileage;
			Loog.d(TAG, "updateItemToCache ," + runner.mCacheKey + " map alter.");			
			r.mLatestUrlMap = runner.mLatestUrlMap;				
			// The clones stop the cached runner sharing lists with the argument; the clear empties
			// the old list for anyone still holding it.
			r.mStationTimeList.clear();
			r.mStationTimeList = (ArrayList<String>)runner.mStationTimeList.clone();

			r.mStationTimeStringList.clear();
			r.mStationTimeStringList =(ArrayList<String>)runner.mStationTimeStringList.clone();

			r.mStationDistanceList.clear();
			r.mStationDistanceList =(ArrayList<String>) runner.mStationDistanceList.clone();

			r.mStationPaceList.clear();
			r.mStationPaceList =(ArrayList<String>) runner.mStationPaceList.clone();
			
			r.mFinishTime = runner.mFinishTime;
			r.mTimeNow = runner.mTimeNow;
			r.mTimeNextEstimated = runner.mTimeNextEstimated;
			r.mTimeFinishEstimated = runner.mTimeFinishEstimated;
			addItemToDb(r, false);
			return r;
		}else{
			// Photo branch: mileage is kept when the argument has none, e.g. the fresh error
			// runner built in photo_response.
			if(!runner.total_mileage.isEmpty())
				r.total_mileage = runner.total_mileage;
			Loog.d(TAG, "updateItemToCache ," + runner.mCacheKey + " photo alter.");

			if(!runner.mIsErrorforPhoto){
				r.mPhotoThumbnail = (ArrayList<String>)runner.mPhotoThumbnail.clone();

				r.mPhotoOriginal = (ArrayList<String>)runner.mPhotoOriginal.clone();
			}
			addItemToDb(r, false);
			return r;
		}

	}
	
	/**
	 * Skips the download when the free-space check fails. On arrival, a portrait image wider than
	 * half the display is scaled to half-display width, and a landscape image taller than that to
	 * half-display height; other images keep their size. The image is shown only if the runner is
	 * still cached and its thumbnail map has a view for this URL, and only then saved.
	 */
	public void downloadPhotoThumb(Runner r, final String url){

		if(isInStorageFull(r.mPhotoThumbnail.size(), AppSettings.DISPLAY_W/2*2)){
			Log.d(TAG, "downloadPhotoThumb, internal storage full:" + url);
			return;
		}

		final String cacheKey = r.mCacheKey;
		Loog.d(TAG, "downloadPhotoThumb, "+r.mBib+"start url:"+url);
		
		// A max width and height of 0 make Volley decode at full size; the scaling is done in the
		// listener.
		ImageRequest request = new ImageRequest(            
				url,            
				new Response.Listener<Bitmap>() {  

					@Override
					public void onResponse(Bitmap bitmap) {

						// Checked before the runner lookup, so the queue is released even when
						// this image is then discarded.
						if(getZeroPositionTag() !=null && getZeroPositionTag().equals(url)){
							removeZeroPositionTag();
							downloadItemDownloadQueue();
						}

						int w = 0;
						int h = 0;
						Bitmap b = bitmap;

						w = bitmap.getWidth();
						h = bitmap.getHeight();

						if(h > w && w > AppSettings.DISPLAY_W/2){
							// 800x1200 on a 1080-wide display: h = 1200*540/800 = 810, giving
							// 540x810.
							h = h * (AppSettings.DISPLAY_W/2) / w;
							b = Bitmap.createScaledBitmap(bitmap, AppSettings.DISPLAY_W/2, h, true);
							// The source is recycled only when a scaled copy has replaced it.
							bitmap.recycle();
						}else if(h < w && h > AppSettings.DISPLAY_W/2){
							w = w * (AppSettings.DISPLAY_W/2) / h;
							b = Bitmap.createScaledBitmap(bitmap, w, AppSettings.DISPLAY_W/2, true);
							bitmap.recycle();
						}
												
						Runner r = mCache.get(cacheKey);
						if(r == null){
							Loog.d(TAG, "downloadPhotoThumb, r == null, discard the image");
							return;
						}
						
						Loog.d(TAG, "downloadPhotoThumb, "+r.mBib + ",onResponse. "+ url);

						Runner.ImageSource imgSour = r.mThumbnailMap.get(url);
						if(imgSour == null || imgSour.view == null){
							Loog.d(TAG, "downloadPhotoThumb, imgSour == null");
							return;
						}							
							
						// The view is sized as a half-display square, whatever the bitmap's shape.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppSettings.DISPLAY_W/2, AppSettings.DISPLAY_W/2);
						imgSour.view.setLayoutParams(params);
						imgSour.view.setImageBitmap(b);
						imgSour.bitmap = b;
								
						// Written with the files dir, encoded key and UUID; deletePictures and
						// cleanStorage remove folders named by the encoded key under mAccountPath.
						FileIO.savePicture(b ,mFilePath, 
								encodeCacheKey(r.mCacheKey), r.getFileName(url), mContext, mUserUuid);
								
					}
				}, 
				0,
				0, 
				null,
				new Response.ErrorListener() {  

					@Override
					public void onErrorResponse(VolleyError error) { 
						Log.e(TAG, TAG + " url: " + url + ", onErrorResponse:"
								+ getErrorMessage(error));

					}
				});

		HttpServer.getInstance(mContext).sendRequest(request);		
	}
	
	
	/**
	 * Writes every column of the runner under the current user. Lists are stored in their toString
	 * form, e.g. [5, 10], which getDataFromCursor reads back with Converter.StringToList. Both
	 * writes are asynchronous, and their completion is not handled.
	 */
	private void addItemToDb(Runner r, boolean isInsert){
		ContentValues values = new ContentValues();
		
		values.put("event_id", r.mEventId);
		values.put("runner_bib", r.mBib);					
		values.put("runner_id", r.mId);
		values.put("runner_map_latest", r.mLatestUrlMap);		
		values.put("runner_station_time", r.mStationTimeList.toString());			
		values.put("runner_station_time_string", r.mStationTimeStringList.toString());
		values.put("runner_station_distance", r.mStationDistanceList.toString());
		values.put("runner_station_pace", r.mStationPaceList.toString());
		values.put("runner_photo_thumb", r.mPhotoThumbnail.toString());			
		values.put("runner_photo_origin", r.mPhotoOriginal.toString());
		values.put("user_uuid", mUserUuid);
		// modified_time orders the rows for getEldestBibsByTime.
		values.put("modified_time", System.currentTimeMillis());
		values.put("finish_time", r.mFinishTime);
		values.put("pace_type", r.mPaceType);
		values.put("time_now", r.mTimeNow);
		values.put("time_next_est", r.mTimeNextEstimated);
		values.put("time_finish_est", r.mTimeFinishEstimated);
		
		if(isInsert){
			Loog.d(TAG, "addItemToDb insert:"+r.mEventId);
			mAsyncQueryHandler.startInsert(ADD_RUNNER, null, mDbUri, values);				
		}else{
			Loog.d(TAG, "addItemToDb update:"+r.mEventId);
			String[] selectionArgs = new String[]{r.mEventId, r.mBib, mUserUuid};
			mAsyncQueryHandler.startUpdate(ADD_RUNNER, null, mDbUri, values, 
					"event_id = ? AND runner_bib = ? AND user_uuid = ?", selectionArgs);
		}
	}
	
	/**
	 * Asynchronous delete of the row for this event, bib and current user; an exception while
	 * starting it is logged.
	 */
	private void deleteItemFromDb(final String eventId, final String bibId){
		try{			
			Loog.d(TAG, "deleteItemFromDb, eventId:" + eventId + ",bib:"+ bibId);
			String[] selectionArgs = new String[]{eventId, bibId, mUserUuid};
			mAsyncQueryHandler.startDelete(ADD_RUNNER, null, mDbUri,
					"event_id = ? AND runner_bib = ? AND user_uuid = ?", selectionArgs);
			
		}catch(Exception e){
			Log.e(TAG, "deleteItemFromDb error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads every row of the runner table, with no user or event filter, on the calling thread,
	 * and puts each into the cache and bib list; the returned list holds the same objects.
	 */
	public ArrayList<Runner> queryRunnersFromDbSync(){
		Loog.d(TAG, "queryItemFromDbSync");
		ArrayList<Runner> mRunners = new ArrayList<Runner>();
		
		Uri uri = mDbUri;

		Cursor cursor = mContext.getContentResolver().query(
				uri,
				null,
				null,
				null, null);

		// An empty table leaves isAfterLast true, so the loop is skipped and an empty list comes
		// back.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {            
			// The Cursor is now set to the right position
			resetDBIndex(cursor);

			Runner r = getDataFromCursor(cursor);
			mCache.put(r.mCacheKey, r);

			if(!mBibs.contains(r.mBib)){
				mBibs.add(r.mBib);
				Collections.sort(mBibs);
			}
			
			mRunners.add(r);
			cursor.moveToNext();
		}

		cursor.close();

		return mRunners;
	}
	
	/**
	 * Synchronous read of one row for the event, bib and current user, or null when there is none.
	 * A hit is cached and its bib added if new.
	 */
	private Runner queryItemFromDbSync(String eventId, String bibId) {
		Loog.d(TAG, "queryItemFromDbSync");

		String[] selectionArgs = new String[]{eventId, bibId, mUserUuid};

		Runner r = null;
		Uri uri = mDbUri;

		Cursor cursor = mContext.getContentResolver().query(
				uri, null,
				"event_id = ? AND runner_bib = ? AND user_uuid = ?", selectionArgs, null);

		if (cursor.moveToFirst()) {            
			// The Cursor is now set to the right position
			resetDBIndex(cursor);

			r = getDataFromCursor(cursor);

			mCache.put(r.mCacheKey, r);

			Loog.d(TAG, "queryItemFromDbSync add :"+bibId);
			
			if(!mBibs.contains(r.mBib)){
				mBibs.add(r.mBib);
				Collections.sort(mBibs);
			}

		}

		cursor.close();
		return r;
	}
	
	
	
	/**
	 * True when the current user has any row for the event.
	 */
	public boolean hasBib(String eventId){
		String[] selectionArgs = new String[]{eventId, mUserUuid};

		Uri uri = mDbUri;

		Cursor cursor = mContext.getContentResolver().query(
				uri,
				null,
				"event_id = ? AND user_uuid = ?", selectionArgs, null);
		
		if (cursor.moveToFirst()) {            
			cursor.close();
			return true;
			
		}
		
		cursor.close();
		return false;
	}
	/**
	 * Matches any user's row, unlike the one-argument form; addDemoItemFromDb depends on this.
	 */
	public boolean hasBib(String eventId, String bibId){
		String[] selectionArgs = new String[]{eventId, bibId};

		Uri uri = mDbUri;

		Cursor cursor = mContext.getContentResolver().query(
				uri,
				null,
				"event_id = ? AND runner_bib = ?", selectionArgs, null);
		
		if (cursor.moveToFirst()) {            
			cursor.close();
			return true;
			
		}else{		
			cursor.close();
			return false;
		}
	}
	
	/**
	 * Reads columns through the shared static indexes, so resetDBIndex must run on a cursor of the
	 * same shape first.
	 */
	private Runner getDataFromCursor(Cursor c){
		Runner r = new Runner(c.getString(DbConstants.EVENT_ID_INDEX),
				c.getString(DbConstants.RUNNER_BIB_INDEX));
		r.mId = c.getString(DbConstants.RUNNER_ID_INDEX);		
		// The map field is the int index that map_mapping produces.
		r.mLatestUrlMap = c.getInt(DbConstants.LATEST_MAP_INDEX);	
		r.mFinishTime = c.getString(DbConstants.FINISH_TIME_INDEX);
		r.mPaceType = c.getString(DbConstants.PACE_TYPE_INDEX);
		r.mTimeNow = c.getString(DbConstants.TIME_NOW_INDEX);
		r.mTimeNextEstimated = c.getString(DbConstants.TIME_NEXT_EST_INDEX);
		r.mTimeFinishEstimated = c.getString(DbConstants.TIME_FINISH_EST_INDEX);

		Loog.d(TAG, "getDataFromCursor mLatestUrlMap=" + r.mLatestUrlMap
				+ ", mFinishTime=" + r.mFinishTime
				+ ", mPaceType=" + r.mPaceType);

		r.mStationDistanceList = Converter.StringToList(c.getString(DbConstants.STATION_DISTANCE_INDEX));
		r.mStationPaceList = Converter.StringToList(c.getString(DbConstants.STATION_PACE_INDEX));
		r.mStationTimeList = Converter.StringToList(c.getString(DbConstants.STATION_TIME_INDEX));
		r.mStationTimeStringList = Converter.StringToList(c.getString(DbConstants.STATION_TIME_STRING_INDEX));
		r.mPhotoThumbnail = Converter.StringToList(c.getString(DbConstants.RUNNER_PHOTO_THUMB_INDEX));
		r.mPhotoOriginal = Converter.StringToList(c.getString(DbConstants.RUNNER_PHOTO_ORIGIN_INDEX));
		
		return r;
	}
			
	/**
	 * Stores column positions in DbConstants statics shared by every reader; a column absent from
	 * the cursor gives -1.
	 */
	private void resetDBIndex(Cursor cursor) {
		DbConstants.EVENT_ID_INDEX = cursor.getColumnIndex("event_id");
		DbConstants.RUNNER_BIB_INDEX = cursor
				.getColumnIndex("runner_bib");
		DbConstants.RUNNER_ID_INDEX = cursor.getColumnIndex("runner_id");
		DbConstants.LATEST_MAP_INDEX = cursor.getColumnIndex("runner_map_latest");

		DbConstants.STATION_DISTANCE_INDEX = cursor.getColumnIndex("runner_station_distance");
		DbConstants.STATION_TIME_INDEX = cursor.getColumnIndex("runner_station_time");
		DbConstants.STATION_TIME_STRING_INDEX = cursor.getColumnIndex("runner_station_time_string");
		DbConstants.STATION_PACE_INDEX = cursor.getColumnIndex("runner_station_pace");
		DbConstants.TIME_NOW_INDEX = cursor.getColumnIndex("time_now");
		DbConstants.TIME_NEXT_EST_INDEX = cursor.getColumnIndex("time_next_est");
		DbConstants.TIME_FINISH_EST_INDEX = cursor.getColumnIndex("time_finish_est");


		DbConstants.RUNNER_PHOTO_THUMB_INDEX = cursor
				.getColumnIndex("runner_photo_thumb");
		DbConstants.RUNNER_PHOTO_ORIGIN_INDEX = cursor
				.getColumnIndex("runner_photo_origin");
		DbConstants.FINISH_TIME_INDEX = cursor.getColumnIndex("finish_time");
		DbConstants.PACE_TYPE_INDEX = cursor.getColumnIndex("pace_type");

	}
	/**
	 * AsyncQueryHandler runs each query off the calling thread and calls onQueryComplete on the
	 * thread that created it, the one calling initCache. Only query completions are overridden.
	 */
	class QueryHelper extends AsyncQueryHandler {
		/**
		 * Set by addItemToCache; tells an empty ADD_RUNNER result to start the server fetch.
		 */
		private boolean mIsSendHttp = false;
		public QueryHelper(ContentResolver cr) {
			super(cr);

		}
		
		public void setIsSendHttp(boolean isSendHttp){
			mIsSendHttp = isSendHttp;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) { 
			Log.d(TAG, "LoadAllItems onQueryComplete");
			switch(token){
			// Event load: rebuilds the bib list from the rows, records the last-read bib, and lets
			// the callback fire once the Finished broadcast has also arrived.
			case QUERY_SPECIFIC_EVENT_ITEMS:
				Loog.d(TAG, "LoadAllItems onQueryComplete QUERY_SPECIFIC_EVENT_ITEMS");

				// The LRU cache is not cleared here; only the bib list is rebuilt.
				mBibs.clear();			
				mIsFirstRunnderPicsFinished = false;
				mIsLoadingItemsFinished = false;
				
				ArrayList<String> picKeys = new ArrayList<String>();
				
				if (cursor.moveToFirst()) {
					Loog.d(TAG, "LoadAllItems QUERY_SPECIFIC_EVENT_ITEMS moveToFirst");
					
					resetDBIndex(cursor);
					
					DbConstants.LAST_READ_BIB_INDEX = cursor.getColumnIndex("last_read_bib");
					Runner r = getDataFromCursor(cursor);
					if(cursor.getInt(DbConstants.LAST_READ_BIB_INDEX) == DbConstants.LAST_READ_BIB_Y)
						mCurrentEventLastReadBib = r.mBib;
					
					// Only broadcasts Finished; the receiver then sets the other flag and calls
					// checkIfLoadingFinished, so the callback fires from whichever step finds both
					// flags set.
					LoadFirstRunnerPictures(encodeCacheKey(r.mCacheKey));
					mCache.put(r.mCacheKey, r);
					// Rows are appended with no duplicate check and sorted once after the loop.
					mBibs.add(r.mBib);
					Loog.d(TAG, "QUERY_SPECIFIC_EVENT_ITEMS, add bib:" + r.mBib);
					
					 while (cursor.moveToNext()) {
				            // The Cursor is now set to the right position
				            
						 	r = getDataFromCursor(cursor);
						 	if(cursor.getInt(DbConstants.LAST_READ_BIB_INDEX) == DbConstants.LAST_READ_BIB_Y)
								mCurrentEventLastReadBib = r.mBib;
						 	
						 	mCache.put(r.mCacheKey, r);
				            
				            mBibs.add(r.mBib);	
			            
				            picKeys.add(encodeCacheKey(r.mCacheKey));
				            Loog.d(TAG, "QUERY_SPECIFIC_EVENT_ITEMS, add bib:" + r.mBib);
				     }

					 Collections.sort(mBibs);
					 
					//sort after loading and notice that the loading is finished
					mIsLoadingItemsFinished = true;
					checkIfLoadingFinished();

					picKeys.clear();
				}else{
					Loog.d(TAG, "LoadAllItems onQueryComplete no moveToFirst");
					if(mCacheCallback != null)
						mCacheCallback.queryFinished();
					else{
						Log.e(TAG, "QUERY_SPECIFIC_EVENT_ITEMS, mCacheCallback null.");
						//cancel the progress dialog
						Intent intent = new Intent("Cancel_progress_dialog");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					}
				}
				
				// Afterwards the current runner gets fresh map and photo requests; with no current
				// bib getRunner returns null, and both calls log and return.
				Runner currentRunner = getRunner(AppSettings.CURRENT_ALARM_EVENT_ID,
						AppSettings.CURRENT_RUNNER_BIB);

				requestMapInfo(currentRunner, false);
				updateRunnerPhoto(currentRunner);
				
				break;
			case ADD_RUNNER:
				// An existing row is loaded instead of fetching, and the progress dialog is
				// closed.
				if (cursor.moveToFirst()) {
	
					// The Cursor is now set to the right position
					resetDBIndex(cursor);
					Runner r = getDataFromCursor(cursor);
	
					mCache.put(r.mCacheKey, r);	
					Loog.d(TAG, "ADD_RUNNER, DB has the item:"+r.mBib);
					if(!mBibs.contains(r.mBib)){
						mBibs.add(r.mBib);
						Collections.sort(mBibs);
						Loog.d(TAG, "ADD_RUNNER, DB has the item mBibs add.");
					}

					//cancel the progress dialog
					Intent intent = new Intent("Cancel_progress_dialog");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

				}else if(mIsSendHttp){
					// No row: the cookie is the Runner passed to startQuery, fetched with add_new
					// so that photos follow.
					Runner r = (Runner)cookie;
					requestMapInfo(r, true);
					mIsSendHttp = false;
				}else{
					Loog.d(TAG, "ADD_RUNNER, no db no request");

					//cancel the progress dialog
					Intent intent = new Intent("Cancel_progress_dialog");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
				
				break;				
			}
			
			cursor.close();
	    }
	}
	
	public interface CacheCallback{
		public void queryFinished();
	}
	
	/**
	 * account is matched against event_id under the current UUID; the rows arrive in QueryHelper's
	 * event-load branch.
	 */
	public void LoadAllItems(String account, CacheCallback cacheCallback){
		mCacheCallback = cacheCallback;
		
		Loog.d(TAG, "LoadAllItems:"+account);
		String[] selectionArgs = new String[]{account, mUserUuid};

		Uri uri = mDbUri;
		mAsyncQueryHandler.startQuery(QUERY_SPECIFIC_EVENT_ITEMS, null,
				uri, null,
				"event_id = ? AND user_uuid = ?", selectionArgs, null);

	}
	
    /**
     * The key is ignored; the broadcast alone marks the first runner's pictures as done.
     */
    private void LoadFirstRunnerPictures(String firstRunnerKey){
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Finished"));
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String kind = intent.getAction();
			Loog.d(TAG, "registerReceiver : "+kind);
			if(kind.equals("Finished")){
				mIsFirstRunnderPicsFinished = true;

				checkIfLoadingFinished();
			}else if(kind.equals("Login")){
				reset();
			}else if(kind.equals("Logout")){
				clearCache();
			}
		}
	};
	
	/**
	 * Called from both completion steps; it fires the callback every time it finds both flags
	 * true.
	 */
	private void checkIfLoadingFinished(){
		Loog.d(TAG, "checkIfLoadingFinished");
		if(mIsFirstRunnderPicsFinished && mIsLoadingItemsFinished){
			if(mCacheCallback != null)
				mCacheCallback.queryFinished();
			else{
				Log.e(TAG, "checkIfLoadingFinished mCacheCallback null");	
			}
		}
	}
	
	/**
	 * Cache keys of this user's runners in events other than the current one, oldest modified
	 * first; cleanStorage deletes their picture folders. IS NOT also matches rows whose event_id
	 * is NULL.
	 */
	public ArrayList<String> getEldestBibsByTime(){
		
		String[] projection = new String[]{
				"event_id",
				"runner_bib"};
		
		String selection = "event_id IS NOT ? AND user_uuid= ?";
		String[] selectionArgs = new String[]{AppSettings.CURRENT_EVENTID, mUserUuid};
		
		ArrayList<String> eldests = new ArrayList<String>();
		
		Uri uri = mDbUri;

		Cursor cursor = mContext.getContentResolver().query(
				uri,
				projection,
				selection,
				selectionArgs, "modified_time ASC");
		if (cursor.moveToFirst()) {
			DbConstants.EVENT_ID_INDEX = cursor
					.getColumnIndex("event_id");
			DbConstants.RUNNER_BIB_INDEX = cursor
					.getColumnIndex("runner_bib");
			// This projection has no runner_id, so the shared index becomes -1; the shown readers
			// of that index call resetDBIndex first.
			DbConstants.RUNNER_ID_INDEX = cursor
					.getColumnIndex("runner_id");
			
			eldests.add(generateCacheKey(
					cursor.getString(DbConstants.EVENT_ID_INDEX),
					cursor.getString(DbConstants.RUNNER_BIB_INDEX)));
			 while (cursor.moveToNext()) {
				 eldests.add(generateCacheKey(
                        cursor.getString(DbConstants.EVENT_ID_INDEX),
                        cursor.getString(DbConstants.RUNNER_BIB_INDEX)));
             }
		}
				
		cursor.close();
		
		return eldests;
	}
	
	/**
	 * UUIDs of every other account in user_account, read synchronously.
	 */
	public ArrayList<String> getOtherAccount(){
		
		String[] projection = new String[]{"user_uuid"};
		
		String selection = "user_uuid IS NOT ?";
		String[] selectionArgs = new String[]{mUserUuid};
		
		ArrayList<String> accounts = new ArrayList<String>();
		
		Uri uri = DbConstants.getDbUri("user_account");

		Cursor cursor = mContext.getContentResolver().query(
				uri,
				projection,
				selection,
				selectionArgs, null);
		if (cursor.moveToFirst()) {
			DbConstants.USER_ACCOUNT_UUID_INDEX = cursor
					.getColumnIndex("user_uuid");			

			accounts.add(cursor.getString(DbConstants.USER_ACCOUNT_UUID_INDEX));
			 while (cursor.moveToNext()) {
				 accounts.add(
                        cursor.getString(DbConstants.USER_ACCOUNT_UUID_INDEX));
             }
		}
				
		cursor.close();
		
		return accounts;
	}
	
	/**
	 * Deletes files only: first each other account's folder under the files dir, then this
	 * account's folders for runners of other events. The database rows stay.
	 */
	private void cleanStorage(){
		Log.e(TAG, "space full!");
		
		//delete other account storage
		for(String account : getOtherAccount()){
			Loog.i(TAG, "space full, delete account:"+account);
			FileIO.deleteFile(mFilePath, account);
		}
		
		for(String key : getEldestBibsByTime()){
			key = encodeCacheKey(key);
			FileIO.deleteFile(mAccountPath, key);
			Loog.i(TAG, "space full, delete :"+key);
		}
		

	}
	
	/**
	 * Two synchronous updates: the event's other bibs for this user are set to N and the current
	 * bib to Y. The event load reads the Y row into mCurrentEventLastReadBib.
	 */
	public void saveLastReadBib(){
		Loog.d("saveLastReadBib", "bib:" + AppSettings.CURRENT_RUNNER_BIB);
		ContentValues values = new ContentValues();
		values.put("last_read_bib", DbConstants.LAST_READ_BIB_N);
		mContext.getContentResolver().update(DbConstants.getDbUri("runner"), values, 
				"event_id = ? AND (runner_bib IS NOT ?) AND user_uuid= ?",
				new String[]{AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB, mUserUuid});
		
		values.put("last_read_bib", DbConstants.LAST_READ_BIB_Y);
		mContext.getContentResolver().update(DbConstants.getDbUri("runner"), values, 
				"event_id = ? AND runner_bib = ? AND user_uuid= ?",
				new String[]{AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB, mUserUuid});
	}
	
	/**
	 * Value from the latest event load; "" before one has found a flagged row.
	 */
	public String getLastReadBib(){
		return mCurrentEventLastReadBib;
	}
	
	/**
	 * Inserts a row straight into the database and leaves the cache and bib list untouched; it is
	 * skipped when any user already has this event and bib.
	 */
	public void addDemoItemFromDb(Runner r) {
		if (hasBib(r.mEventId, r.mBib))
			return;

		ContentValues values = new ContentValues();

		values.put("event_id", r.mEventId);
		values.put("runner_bib", r.mBib);
		values.put("runner_id", r.mId);
		values.put("runner_map_latest", r.mLatestUrlMap);
		values.put("runner_station_time", r.mStationTimeList.toString());
		values.put("runner_station_time_string", r.mStationTimeStringList.toString());
		values.put("runner_station_distance", r.mStationDistanceList.toString());
		values.put("runner_station_pace", r.mStationPaceList.toString());
		values.put("runner_photo_thumb", r.mPhotoThumbnail.toString());
		values.put("runner_photo_origin", r.mPhotoOriginal.toString());
		values.put("user_uuid", mUserUuid);
		values.put("modified_time", System.currentTimeMillis());
		values.put("finish_time", r.mFinishTime);
		values.put("pace_type", r.mPaceType);
		values.put("time_now", r.mTimeNow);
		values.put("time_next_est", r.mTimeNextEstimated);
		values.put("time_finish_est", r.mTimeFinishEstimated);

		Loog.d(TAG, "addDemoItemFromDb insert:"+ r.mEventId + ", " + r.mBib);
		mAsyncQueryHandler.startInsert(ADD_RUNNER, null, mDbUri, values);
	}
	
	/**
	 * Deletes the row for this event and bib belonging to the current user only.
	 */
	public void deleteDemoItemFromDb(Runner r){
		deleteItemFromDb(r.mEventId, r.mBib);
	}

}
