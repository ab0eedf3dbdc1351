/*
 * Holds app-wide session state and, at startup, runs a background sequence against the gateway.
 * The sequence fetches the product number, re-validates or re-establishes the saved login, fetches
 * product images once, and subscribes the device's push registration to news. onCreate loads the
 * saved data into ldata before getPKNo runs, so the token and credentials it reads are the stored
 * ones. Results land in the public fields isOnNet, pkno, isLogin and pImages and are announced
 * through local broadcasts. A run that throws, or whose product-number reply is not Ok,
 * reschedules itself every 15 seconds through the main-thread handler until the sequence completes
 * once.
 */
package com.galdador.wjs2018;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.tool.WebUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WJSApp extends Application {

	/**
	 * Set true only after a successful token check or re-login; nothing in this class sets it back
	 * to false.
	 */
	public boolean isLogin = false;
	/**
	 * True once the product-number request returns Message Ok; reset to false whenever the startup
	 * sequence or verifyLoginToken throws.
	 */
	public boolean isOnNet = false;
	public String pkno = "";
	/**
	 * Unparsed text of the product-images response; the LBM_PRODUCT_IMAGES broadcast carries no
	 * extras, so receivers have to read the data from this field.
	 */
	public String pImages = "";
	public LData ldata = new LData();
	/**
	 * Created when the Application is constructed, so it posts to the main thread; each retry
	 * posted here starts a fresh worker thread.
	 */
	public Handler handler = new Handler();

	public boolean isPermissionChecked = false;
	public boolean hasWritePermission = false;

	/**
	 * Stays true until one full startup sequence completes; while it is true, getPKNo keeps
	 * rescheduling itself.
	 */
	private boolean firstChk = true;
	/**
	 * Limits the image fetch to once across retries: if images arrive but the news subscription
	 * then throws, the 15 s retry skips the image request.
	 */
	private boolean getImages = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before getPKNo, whose worker reads ldata.token, loginType and the stored
		// credentials.
		ldata.load(this);

		getPKNo();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private void getPKNo() {

		// Every network call here blocks, so the whole sequence runs on a worker thread; only the
		// retry goes back through the handler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String ret = "";
					// Header names and values alternate in this flat list; it is cleared and
					// refilled before each later request.
					List<String> headers = new ArrayList<String>();
					headers.add("APPID");
					headers.add("YOUR_APP_ID");
					ret = WebUtility.getDataFromGatewayGet(ApiManager.GetPKNoURL(), headers);
					// A null reply or one without the text Message is treated as failure and goes
					// to the catch, which marks the app offline and retries in 15 s.
					if (ret != null && ret.contains("Message")) {
					} else {
						throw (new Exception("getPKNo failed."));
					}
					// A reply whose Message is not Ok skips this block, leaving firstChk true so
					// the retry below is scheduled.
					if (firstChk) {
						JSONObject jo = new JSONObject(ret);
						String msg = jo.getString("Message");
						if (msg.equals("Ok")) {
							isOnNet = true;
							pkno = jo.getString("PKNO");

							// The stored number is rewritten only when the server's differs.
							if (ldata != null && !pkno.equals(ldata.pkno)) {
								ldata.updatePKNO(WJSApp.this, pkno);
							}

							// The saved token is checked only if one exists; if the server rejects
							// it, the code logs in again with the stored credentials, choosing the
							// route by ldata.loginType.
							if (ldata != null && ldata.token != null && !ldata.token.isEmpty()) {
								headers.clear();
								headers.add("ProductID");
								headers.add(pkno);
								headers.add("userToken");
								headers.add(ldata.token);
								ret = WebUtility.getDataFromGatewayPost(ApiManager.VerifyTokenURL(), (JSONArray) null, headers);
								if (ret != null && ret.contains("Message")) {
									JSONObject jot = new JSONObject(ret);
									String msgt = jot.getString("Message");
									if (msgt.equals("Ok")) {
										isLogin = true;
										Intent intent = new Intent(AppSettings.LBM_LOGINOUT);
										LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);
									} else {
										// loginType 0 sends account and password as headers; any
										// other value posts a JSON array of three single-key
										// objects (account, name, FBID) with ldata.password as the
										// FBID.
										if (ldata.loginType == 0) {
											headers.clear();
											headers.add("ProductID");
											headers.add(pkno);
											headers.add("account");
											headers.add(ldata.email);
											headers.add("password");
											headers.add(ldata.password);
											ret = WebUtility.getDataFromGatewayPost(ApiManager.LoginURL(), (JSONArray) null, headers);
											if (ret != null && ret.contains("Message")) {
												JSONObject jotLogin = new JSONObject(ret);
												String msgtLogin = jotLogin.getString("Message");
												if (msgtLogin.equals("Ok")) {
													isLogin = true;
													// The new token is stored in ldata and saved, so a
													// later check verifies it instead of logging in
													// again.
													ldata.token = jotLogin.getString("userToken");
													ldata.save(WJSApp.this);
													Intent intent = new Intent(AppSettings.LBM_LOGINOUT);
													LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);
												}
											}
										} else {
											headers.clear();
											headers.add("Content-Type");
											headers.add("application/json; charset=utf-8");

											JSONArray jArr = new JSONArray();
											JSONObject jobj1 = new JSONObject();
											jobj1.put("account", ldata.email);
											jArr.put(jobj1);
											JSONObject jobj2 = new JSONObject();
											jobj2.put("name", ldata.nameEn);
											jArr.put(jobj2);
											JSONObject jobj3 = new JSONObject();
											jobj3.put("FBID", ldata.password);
											jArr.put(jobj3);
											ret = WebUtility.getDataFromGatewayPost(ApiManager.FBLoginURL(), jArr, headers);
											if (ret != null && ret.contains("Message")) {
												JSONObject jotFB = new JSONObject(ret);
												String msgTFB = jotFB.getString("Message");
												if (msgTFB.equals("Ok")) {
													isLogin = true;
													ldata.token = jotFB.getString("userToken");
													// This route also returns idNumber, which is saved
													// together with the token.
													ldata.idNumber = jotFB.getString("idNumber");
													ldata.save(WJSApp.this);
													Intent intent = new Intent(AppSettings.LBM_LOGINOUT);
													LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);

												}
											}
										}
									}
								}
							}

							if (!getImages) {
								headers.clear();
								headers.add("ProductID");
								headers.add(pkno);
								ret = WebUtility.getDataFromGatewayGet(ApiManager.GetProductImagesURL(), headers);
								// A null body leaves getImages false, so the next retry, if any,
								// requests the images again.
								if (ret != null) {
									pImages = ret;
									getImages = true;
									Intent intent = new Intent(AppSettings.LBM_PRODUCT_IMAGES);
									LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);
								}
							}

							// 訂閱最新消息
							// 1. News
							String url = ApiManager.AddNotifyTokenURL();
							headers.clear();
							headers.add("NOS");
							headers.add("Android");
							headers.add("NToken");
							RaceDrawerActivity.gm.getRegistrationId();
							// The device's push registration id is sent as NToken together with
							// the product number.
							headers.add(RaceDrawerActivity.gm.getRegistrationId());
							headers.add("ProductID");
							headers.add(pkno);
							JSONArray jsonArray = new JSONArray();
							// The loop runs exactly once, giving the one-element body
							// [{"RunNumber":"news"}].
							for (int i = 0; i < 1; i++) {
								try {
									JSONObject object = new JSONObject();
									object.put("RunNumber", "news");

									jsonArray.put(object);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							ret = WebUtility.getDataFromGatewayPost(url, jsonArray, headers);
							if (ret != null && ret.contains("Message")) {
								JSONObject jot = new JSONObject(ret);
								String msgt = jot.getString("Message");
								if (msgt.equals("Ok")) {
									// Records the subscription in the NOTIFY_NEWS preference; a
									// non-Ok reply leaves the flag unchanged and does not stop the
									// run from completing.
									setNotify(true);
								}
							}

							// Reached whenever the steps above ran without throwing, even if the
							// login or subscription replies were not Ok.
							firstChk = false;
						}
					}

					// Product-number reply was not Ok: firstChk is still true, so ask again in 15
					// s.
					if (firstChk) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								getPKNo();
							}
						}, 15000);
					}
				} catch (Exception e) {
					// Any exception, including a JSON parse error in a later step, marks the app
					// offline and retries; completed steps run again on the retry except the image
					// fetch.
					isOnNet = false;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							getPKNo();
						}
					}, 15000);
				}
			}
		});
		thread.start();
	}

	private boolean isNotify() {
		// Reads the flag written by setNotify; false if it was never written.
		return getSharedPreferences("NOTIFY_NEWS", 0).getBoolean("NOTIFY_NEWS", false);
	}

	private void setNotify(boolean flag) {
		// commit writes synchronously; the callers shown here run it on worker threads.
		getSharedPreferences("NOTIFY_NEWS", 0).edit().putBoolean("NOTIFY_NEWS", flag).commit();
	}

	private void addNotifyToken() {
		// Without a product number there is nothing to send as ProductID, so no thread is started;
		// the request matches the startup subscription and any failure is swallowed.
		if (pkno == null || pkno.isEmpty()) return;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String ret = "";
					// 訂閱最新消息
					// 1. News
					String url = ApiManager.AddNotifyTokenURL();
					List<String> headers = new ArrayList<String>();
					headers.add("NOS");
					headers.add("Android");
					headers.add("NToken");
					RaceDrawerActivity.gm.getRegistrationId();
					headers.add(RaceDrawerActivity.gm.getRegistrationId());
					headers.add("ProductID");
					headers.add(pkno);
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < 1; i++) {
						try {
							JSONObject object = new JSONObject();
							object.put("RunNumber", "news");

							jsonArray.put(object);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					ret = WebUtility.getDataFromGatewayPost(url, jsonArray, headers);
					if (ret != null && ret.contains("Message")) {
						JSONObject jot = new JSONObject(ret);
						String msgt = jot.getString("Message");
						if (msgt.equals("Ok")) {
							setNotify(true);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	private void getProductImage() {
		// Needs a completed product-number fetch; unlike the startup step it ignores getImages and
		// refetches every time.
		if (!isOnNet) return;
		if (pkno == null || pkno.isEmpty()) return;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String ret = "";
					List<String> headers = new ArrayList<String>();
					headers.add("ProductID");
					headers.add(pkno);
					ret = WebUtility.getDataFromGatewayGet(ApiManager.GetProductImagesURL(), headers);
					// A null body throws into the empty catch, so pImages keeps its previous value
					// and nothing is broadcast.
					if (ret == null) throw (new Exception("getProdcutImages failed."));
					pImages = ret;

					Intent intent = new Intent(AppSettings.LBM_PRODUCT_IMAGES);
					LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	private void verifyLoginToken() {
		if (!isOnNet) return;
		if (pkno == null || pkno.isEmpty()) return;
		// Runs only when online with a product number and a saved token; the body repeats the
		// startup verify-then-relogin steps.
		if (ldata == null || ldata.token == null || ldata.token.isEmpty()) return;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String ret = "";
					List<String> headers = new ArrayList<String>();
					headers.add("ProductID");
					headers.add(pkno);
					headers.add("userToken");
					headers.add(ldata.token);
					ret = WebUtility.getDataFromGatewayPost(ApiManager.VerifyTokenURL(), (JSONArray) null, headers);
					if (ret != null && ret.contains("Message")) {
						JSONObject jot = new JSONObject(ret);
						String msgt = jot.getString("Message");
						if (msgt.equals("Ok")) {
							isLogin = true;
							Intent intent = new Intent(AppSettings.LBM_LOGINOUT);
							LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);
						} else {
							if (ldata.loginType == 0) {
								headers.clear();
								headers.add("ProductID");
								headers.add(pkno);
								headers.add("account");
								headers.add(ldata.email);
								headers.add("password");
								headers.add(ldata.password);
								ret = WebUtility.getDataFromGatewayPost(ApiManager.LoginURL(), (JSONArray) null, headers);
								if (ret != null && ret.contains("Message")) {
									JSONObject jotLogin = new JSONObject(ret);
									String msgtLogin = jotLogin.getString("Message");
									if (msgtLogin.equals("Ok")) {
										isLogin = true;
										ldata.token = jotLogin.getString("userToken");
										ldata.save(WJSApp.this);
										Intent intent = new Intent(AppSettings.LBM_LOGINOUT);
										LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);
									}
								}
							} else {
								headers.clear();
								headers.add("Content-Type");
								headers.add("application/json; charset=utf-8");

								JSONArray jArr = new JSONArray();
								JSONObject jobj1 = new JSONObject();
								jobj1.put("account", ldata.email);
								jArr.put(jobj1);
								JSONObject jobj2 = new JSONObject();
								jobj2.put("name", ldata.nameEn);
								jArr.put(jobj2);
								JSONObject jobj3 = new JSONObject();
								jobj3.put("FBID", ldata.password);
								jArr.put(jobj3);
								ret = WebUtility.getDataFromGatewayPost(ApiManager.FBLoginURL(), jArr, headers);
								if (ret != null && ret.contains("Message")) {
									JSONObject jotFB = new JSONObject(ret);
									String msgTFB = jotFB.getString("Message");
									if (msgTFB.equals("Ok")) {
										isLogin = true;
										ldata.token = jotFB.getString("userToken");
										ldata.idNumber = jotFB.getString("idNumber");
										ldata.save(WJSApp.this);
										Intent intent = new Intent(AppSettings.LBM_LOGINOUT);
										LocalBroadcastManager.getInstance(WJSApp.this).sendBroadcast(intent);

									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Unlike getPKNo, a failure here only marks the app offline and schedules no
					// retry.
					isOnNet = false;
				}
			}
		});
		thread.start();
	}
}
