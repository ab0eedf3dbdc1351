/*
 * Abstract base for fragments, sharing one static receiver, handler, dialog argument map and
 * loading dialog across all subclasses. onCreate records the fragment manager and activity,
 * registers the receiver for five local broadcast actions, and on the first call starts loading
 * the cache for the current event with this fragment as callback. The receiver sends error, cancel
 * and storage-full actions to the handler, which builds dialogs on the recorded manager and
 * context. Add and update actions set the current runner bib and broadcast Update_status.
 * Subclasses open add-runner and delete-runner dialogs, whose callbacks change the cache and the
 * drawer activity.
 */
package com.galdador.acermarathon.data;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.uiComp.AcerDialogFragment;
import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 基本Fragment
 */

public abstract class BaseFragment extends Fragment implements CacheOri.CacheCallback {
	/**
	 * Static, so the static handler and dialog callbacks can use it in their log calls too.
	 */
	private static String TAG = "AFragment";

	private final static int SAVE = 12345;

	// handler message codes
	private static final int CANCEL_PROGRESS_DIALOG_MSG = 100;
	private static final int SHOW_ERROR_DIALOG_MSG = 104;
	private static final int START_INTERNAL_SDCARD_FULL_DIALOG_MSG = 105;

	/**
	 * Every dialog builder here clears this map and then refills its title, message and button
	 * keys before passing it to AcerDialogFragment.newInstance.
	 */
	private static HashMap<String, String> mArguments = new HashMap<String, String>();
	/**
	 * Holds the dialog built last; the error path dismisses it before replacing it, while the
	 * other builders only drop the reference.
	 */
	private static AcerDialogFragment mDialog = null;
	private static BroadcastReceiver mReceiver = null;

	/**
	 * Set by showLodingDialog and dismissed by the handler's cancel message; onDestroy dismisses
	 * it and clears it.
	 */
	private static ProgressDialog mLoadingDialog = null;

	private static MenuItem mDeleteRunnerItem = null;
	private static MenuItem mAddRunnerItem = null;

	protected String mTitle;

	private static FragmentManager mFragmentManager = null;
	/**
	 * Taken from the activity of the fragment created or resumed last, so toasts, resources,
	 * dialogs and broadcasts go through the current activity, also after the app is started again
	 * or a later activity has closed.
	 */
	private static AppCompatActivity mContext = null;

	/**
	 * Static, so the value last set by any subclass decides whether NavigationItemSelected
	 * requests map info or photo info.
	 */
	protected static boolean is_mapFragment = false;

    abstract protected void updateFragmentInfo();
    abstract protected void setViewStatus();

    /**
     * Carries a request error from the receiver to the handler as Message.obj; either field is
     * null when the intent lacks that extra.
     */
    protected class HttpError {
        String mMsg;
        String mCode;
        public HttpError (final String msg, final String code) {
            mMsg = msg;
            mCode = code;
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void setNaviSpinner(final Spinner naviSpinner) {
    }

    /**
     * Later steps use mContext as the activity, so the static fields are assigned before the
     * receiver is registered or the cache is loaded.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by every new or resumed fragment, so the handler shows dialogs on the most
        // recently created or resumed fragment's manager.
        mFragmentManager = this.getFragmentManager();
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
        if (mContext != this.getActivity()) {
            mContext = (AppCompatActivity) this.getActivity();
        }
        Loog.d(TAG, "onCreate");


		// Registered only once for all fragments; onDestroy of a fragment of the current activity
		// unregisters it and clears the field, so the next onCreate registers again.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					String action = intent.getAction();
					Loog.d(TAG, "AFragment, registerReceiver : " + action);

					// Only the five actions added to the filter below are delivered, so action is
					// one of them.
					if (action.equals("Request_error")) {
						String msg = intent.getStringExtra("Request_error_msg");
						String code = intent.getStringExtra("Request_error_code");

						// The error is posted rather than shown inline, so handleMessage builds
						// the dialog with the shared manager and context.
						Message m = new Message();
						m.obj = new HttpError(msg, code);
						m.what = SHOW_ERROR_DIALOG_MSG;
						mHandler.sendMessage(m);
					} else if (action.equals("Cancel_progress_dialog")) {
						mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALOG_MSG);
					} else if (action.equals("Add_runner")) {
						String cache_key = intent.getStringExtra("Cache_key");
						// Element 0 of the parsed key is taken as the event id and element 1 as
						// the bib.
						String[] cachekey = CacheOri.getCache(mContext).parseCacheKey(cache_key);
						String eventId = cachekey[0];
						String bib = cachekey[1];

						// Additions for any event other than the one in CURRENT_EVENTID are
						// dropped, with no toast and no change of selection.
						if (!eventId.equals(AppSettings.CURRENT_EVENTID)) {
							Loog.d(TAG, "ADD_RUNNER, eventId " + eventId + " not match current evenId " + AppSettings.CURRENT_EVENTID);
							return;
						}

						Loog.d(TAG, "ADD_RUNNER, eventId " + eventId + ", add bib :" + bib);
						Toast.makeText(mContext, R.string.add_runner_msg, Toast.LENGTH_LONG).show();

						// The drawer selection is updated before the bib is stored and
						// Update_status is sent, so listeners read the new bib.
						updateSelected(bib);

						AppSettings.CURRENT_RUNNER_BIB = bib;
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Update_status"));
					} else if (action.equals("Update_runner")) {
						String cache_key = intent.getStringExtra("Cache_key");
						String[] cachekey = CacheOri.getCache(mContext).parseCacheKey(cache_key);
						String eventId = cachekey[0];
						String bib = cachekey[1];

						if (!eventId.equals(AppSettings.CURRENT_EVENTID)) {
							Loog.d(TAG, "UPDATE_RUNNER, eventId " + eventId + " not match current evenId " + AppSettings.CURRENT_EVENTID);
							return;
						}

						// Same as Add_runner except that no toast is shown.
						updateSelected(bib);

						Loog.d(TAG, "UPDATE_RUNNER, eventId " + eventId + ", add bib :" + bib);

						AppSettings.CURRENT_RUNNER_BIB = bib;
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Update_status"));
					} else if (action.equals("Internal_storage_full")) {
						mHandler.sendEmptyMessage(START_INTERNAL_SDCARD_FULL_DIALOG_MSG);
					}
				}
			};

			IntentFilter i = new IntentFilter();
			i.addAction("Request_error");
			i.addAction("Cancel_progress_dialog");

			i.addAction("Add_runner");
			i.addAction("Update_runner");
			i.addAction("Internal_storage_full");

			LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, i);
		}

		if (AppSettings.BASEFRAGMENT_HAS_LOAD_DB == false) {
			Loog.d(TAG, "onCreate load db.");

			// The loading dialog appears only when a runner is followed; queryFinished later asks
			// the handler to dismiss it.
			if (AppSettings.HAS_FOLLOWED_RUNNER) {
				BaseFragment.showLodingDialog();
			}

			if (CacheOri.getCache(mContext) == null) {
				CacheOri.initCache(mContext);
			}
			// The cache calls back into queryFinished on this fragment when the load is done.
			CacheOri.getCache(mContext).LoadAllItems(AppSettings.CURRENT_EVENTID, this);

			// The flag is set right after the load starts, not when it ends, so a fragment created
			// before the callback does not start a second load.
			AppSettings.BASEFRAGMENT_HAS_LOAD_DB = true;
		}
	}

	/**
	 * Static, so showAddRunnderDialog can pass it. It checks the bib typed in the add-runner
	 * dialog and asks the cache to add it.
	 */
	static AcerDialogFragment.InputDialogCallback mInputDialogCallback = new AcerDialogFragment.InputDialogCallback() {
		@Override
		public void clickPositiveButton(String bib) {
			// Only the part before the first hyphen is checked. For "12 3-A" the part "12 3" has a
			// space and is rejected, and for "-A" the part is empty and is rejected. The full
			// input, suffix included, becomes the Runner's bib.
			String bibstr = bib.split("-", -1)[0];
			boolean hasSpace =  bibstr.contains(" ") ? true:false;


			if (hasSpace == true){
				Loog.d(TAG, "input[0] bib is empty. return!");
				Toast.makeText(mContext, R.string.bib_not_found, Toast.LENGTH_LONG).show();
				return;
			}

			if (bib.split("-", -1)[0].equals("")) {
				Loog.d(TAG, "input bib is empty. return!");
				Toast.makeText(mContext, R.string.bib_not_found, Toast.LENGTH_LONG).show();
				return;
			}

			// Shown before the add; if addRunner returns false the cancel message dismisses it at
			// once, otherwise it stays until the handler gets a cancel message.
			showLodingDialog();

			Runner r = new Runner(AppSettings.CURRENT_EVENTID, bib);

			if (!CacheOri.getCache(mContext).addRunner(r)) { // already added.
				mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALOG_MSG);
			}
		}
		@Override
		public void clickNegativeButton() {
		}
	};

    /**
     * Blanks the SharedPreferences entry keyed by the part before the first hyphen plus "id":
     * "123-A" clears key "123id". commit writes synchronously.
     */
    private void clearid(String del_bib){
        String bib = del_bib.split("-")[0];

        //delete feature event id
        mContext.getSharedPreferences("SAVE",
                Context.MODE_PRIVATE).edit()
                .putString(bib + "id", "").commit();
    }

    /**
     * Instance field bound to this fragment. It handles the bibs picked in the delete dialog by
     * clearing each stored id, removing them from the drawer and then broadcasting Update_status.
     */
    AcerDialogFragment.MutiChoiceListDialogCallback mMutiChoiceListDialogCallback = new AcerDialogFragment.MutiChoiceListDialogCallback() {
        @Override
        public void clickPositiveButton(ArrayList<String> list) {

            for (String del_bib: list) {
                clearid(del_bib);
            }

			// getActivity is null when the fragment is detached; then only the preferences are
			// cleared.
			RaceDrawerActivity ra = (RaceDrawerActivity) BaseFragment.this.getActivity();
			if (ra != null) {
				ra.removeItems(list);
			}

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Update_status"));
        }

        @Override
        public void clickNegativeButton() {
        }
    };

	AdapterView.OnItemSelectedListener mlistenerNaviSpinner = new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	} ;

    private void setOptionMenuState() {
		RaceDrawerActivity ra = (RaceDrawerActivity) getActivity();
		if (ra != null) {
			ra.updateRunnerState();
		}
    }

    /**
     * Static so mTwoCallback's retry can call it. It shows the dialog on mContext's support
     * fragment manager, so a fragment must have run onCreate or onResume first. It always returns
     * true.
     */
    public static boolean showAddRunnderDialog() {
        mArguments.clear();
        mDialog = null;
        mArguments.put("title_text", mContext.getResources().getString(R.string.dialog_add_runnder_title));
        mArguments.put("pos_btn_text", mContext.getResources().getString(R.string.dialog_add_runnder_pos_btn));
        mArguments.put("neg_btn_text", mContext.getResources().getString(R.string.dialog_cancel_btn));
        mDialog = AcerDialogFragment.newInstance(mInputDialogCallback, mArguments);
        mDialog.show(mContext.getSupportFragmentManager(), mContext.getResources().getString(R.string.dialog_add_runnder_title));
        return true;
    }

    /**
     * Offers every bib the cache holds as a choice. Unlike the add dialog, it uses this fragment's
     * own resources and fragment manager, so the fragment must be attached.
     */
    public boolean showDeleteRunnerDialog() {
        mArguments.clear();
        mDialog = null;
        mArguments.put("title_text", getResources().getString(R.string.dialog_delete_runnder_title));
        mArguments.put("pos_btn_text", getResources().getString(R.string.dialog_delete_runnder_pos_btn));
        mArguments.put("neg_btn_text", getResources().getString(R.string.dialog_cancel_btn));

        int length = CacheOri.getCache(mContext).getAllBibs().size();
        mDialog = AcerDialogFragment.newInstance(mMutiChoiceListDialogCallback, mArguments,
                CacheOri.getCache(mContext).getAllBibs().toArray(new CharSequence[length]));

        mDialog.show(getFragmentManager(), getResources().getString(R.string.dialog_delete_runnder_title));
        return true;
    }

    protected ActionBar getActionBar() {
        return mContext.getActionBar();
    }

	/**
	 * Makes this fragment the target for handler dialogs and the shared context again, then
	 * broadcasts Update_status so listeners refresh.
	 */
	@Override
    public void onResume() {
        super.onResume();
        Loog.d(TAG, "onResume");
        mFragmentManager = this.getFragmentManager();
        mContext = (AppCompatActivity) this.getActivity();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Update_status"));
    }

	/**
	 * Casts the shared context, which throws if the current activity is not a RaceDrawerActivity.
	 */
	private void updateSelected(final String id) {
		RaceDrawerActivity ra = (RaceDrawerActivity) mContext;
		if (ra != null) {
			ra.updateSelected(id);
		}
	}

    /**
     * Cache callback for LoadAllItems. It notifies the activity only if the fragment is still
     * attached, but the broadcast and the dismiss request always run.
     */
    @Override
	public void queryFinished() {
		RaceDrawerActivity ra = (RaceDrawerActivity) getActivity();
		if (ra != null) {
			ra.queryFinish();
		}

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Update_status"));
		mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALOG_MSG);
	}

    /**
     * Makes clickid the current bib and looks up its runner for the current event. Map or photo
     * info is requested only when the network check passes, and Refresh_view is broadcast either
     * way.
     */
    public void NavigationItemSelected(int position, String clickid) {
		Loog.d(TAG, "NavigationItemSelected before bib:" + AppSettings.CURRENT_RUNNER_BIB);
		AppSettings.CURRENT_RUNNER_BIB = clickid;
		Loog.d(TAG, "NavigationItemSelected after bib:" + AppSettings.CURRENT_RUNNER_BIB + ",position:" + position);
		Runner effected_runner = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);

        if (NetworkTool.checkNetwork(mContext)) {
			if (is_mapFragment) {
				CacheOri.getCache(mContext).requestMapInfo(effected_runner, false);
			} else {
				CacheOri.getCache(mContext).requestPhotoInfo(effected_runner, false);
			}
		}

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Refresh_view"));
    }

    /**
     * Runs on every pause of any subclass and saves through the shared context's cache.
     */
    @Override
    public void onPause() {
        super.onPause();
        Loog.d(TAG, "onPause");

        CacheOri.getCache(mContext).saveLastReadBib();
    }

    @Override
    public void onStop() {
        super.onStop();
        Loog.d(TAG, "onStop");
    }

	/**
	 * One handler serves all fragments. It reads mContext and mFragmentManager when the message is
	 * handled, not when it was sent, so dialogs land on the fragment recorded last.
	 */
	private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				case SHOW_ERROR_DIALOG_MSG:
					Loog.d(TAG, "handleMessage, SHOW_ERROR_DIALOG_MSG.");
					// display result dialog
					HttpError error = (HttpError) msg.obj;

					mArguments.clear();
					// Whatever dialog was built last is dismissed first, so the error dialog
					// replaces it.
					if (mDialog != null) {
						mDialog.dismissAllowingStateLoss();
					}
					mDialog = null;
					// Code E011 gets a two-button dialog whose Retry reopens the add-runner dialog
					// through mTwoCallback; a null or any other code gets a one-button OK dialog.
					if (error.mCode != null && error.mCode.equals("E011")) { // add runner dialog
						mArguments.put("title_text", mContext.getResources().getString(R.string.dialog_add_runnder_title));
						// An empty or missing message shows the network error text.
						mArguments.put("msg_text", TextUtils.isEmpty(error.mMsg) ? mContext.getResources().getString(R.string.network_error_msg) : error.mMsg);
						mArguments.put("pos_btn_text", mContext.getResources().getString(R.string.retry));
						mArguments.put("neg_btn_text", mContext.getResources().getString(R.string.dialog_cancel_btn));
						mDialog = AcerDialogFragment.newInstance(mTwoCallback, mArguments);
					} else {
						mArguments.put("title_text", mContext.getResources().getString(R.string.error_msg));
						mArguments.put("msg_text", TextUtils.isEmpty(error.mMsg) ? mContext.getResources().getString(R.string.network_error_msg) : error.mMsg);
						mArguments.put("pos_btn_text", mContext.getResources().getString(R.string.ok));
						mDialog = AcerDialogFragment.newInstance(mArguments);
					}
					// Added allowing state loss, so a reply that comes while the app is in the
					// background shows its dialog when the app is back.
					mFragmentManager.beginTransaction().add(mDialog, mContext.getResources().getString(R.string.dialog_add_runnder_title)).commitAllowingStateLoss();
					break;
				case CANCEL_PROGRESS_DIALOG_MSG:
					Loog.d(TAG, "handleMessage, CANCEL_PROGRESS_DIALOG_MSG, " + mLoadingDialog);
					// Does nothing when there is no loading dialog or it is already hidden, so
					// repeated cancel messages have no effect.
					if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
						Loog.d(TAG, "mLoadingDialog dismiss");
						mLoadingDialog.dismiss();
					}
					break;
				case START_INTERNAL_SDCARD_FULL_DIALOG_MSG:
					mArguments.clear();
					mDialog = null;
					mArguments.put("title_text", mContext.getResources().getString(R.string.i_storage_full_title));
					mArguments.put("msg_text", mContext.getResources().getString(R.string.i_storage_full_msg));
					mArguments.put("pos_btn_text", mContext.getResources().getString(R.string.ok));
					mDialog = AcerDialogFragment.newInstance(mArguments);
					mFragmentManager.beginTransaction().add(mDialog, mContext.getResources().getString(R.string.i_storage_full_title)).commitAllowingStateLoss();
					break;
            }
        }
    };

    /**
     * Builds a new dialog on each call and keeps only the newest in mLoadingDialog. The user
     * cannot close it, so it stays until the handler's cancel message or onDestroy.
     */
    private static void showLodingDialog() {
        mLoadingDialog = new ProgressDialog(mContext, 0);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setMessage(mContext.getResources().getString(R.string.loading_data_msg1));
        mLoadingDialog.show();
        Loog.d(TAG, "mLoadingDialog.show();" + mLoadingDialog);

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		return;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Loog.d(TAG, "onDestroy");

        // Closes the shared receiver when a fragment of the current activity is destroyed, and the
        // loading dialog when any fragment is.
        if (mReceiver != null && this.getActivity() == mContext) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            mLoadingDialog = null;
        }
    }


    /**
     * Inner class, so each instance needs an enclosing BaseFragment; ID and NAME hold the key
     * names matching its two fields.
     */
    public class DL {
        public String id;
        public String name;

        public static final String ID = "id";
        public static final String NAME = "name";
    }

    /**
     * Retry on the E011 error dialog reopens the add-runner dialog; the negative button does
     * nothing.
     */
    static AcerDialogFragment.TwoBtnDialogCallback mTwoCallback = new AcerDialogFragment.TwoBtnDialogCallback() {
        @Override
        public void clickPositiveButton() {
            showAddRunnderDialog();

        }

        @Override
        public void clickNegativeButton() {
        }
    };
}
