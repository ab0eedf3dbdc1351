/*
 * Builds a custom view on the right of a Toolbar holding share, add-runner, delete-runner and
 * photo-download buttons plus a spinner of runner bibs. Clicks are forwarded to callback
 * interfaces that the owner registers through the setters. Spinner selections reach
 * RunnerSpinnerEvent only after the user has touched the spinner. updateActionBar chooses the
 * title and visible controls from a navigation id and sub-id, and records both for updateRunner.
 * The bib list is reloaded from CacheOri by queryFinish, updateSelected and removeItems, which
 * then call updateRunner and set the selection; queryFinish and removeItems also write
 * AppSettings.CURRENT_RUNNER_BIB.
 */
package com.galdador.wjs2018;

import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.CacheOri;

import java.util.ArrayList;

/**
 * Control for toolbar buttons and spinner
 */

public class ControlBar {

    Toolbar toolbar;
    ImageButton raceShareBtn;
    ImageButton addRunnerBtn;
    ImageButton deleteRunnerBtn;
    ImageButton photoDownloadBtn;
    Spinner runnerSpinner;
    ArrayAdapter<CharSequence> rSpinnerAdapter;

    RaceShareBtnEvent raceShareBtnEvent;
    AddRunnerBtnEvent addRunnerBtnEvent;
    DeleteRunnerBtnEvent deleteRunnerBtnEvent;
    PhotoDownloadBtnEvent photoDownloadBtnEvent;
    RunnerSpinnerEvent runnerSpinnerEvent;

    /**
     * These record the arguments of the last updateActionBar call; updateRunner reads them to
     * restore the page title when the runner list is empty.
     */
    int navId = R.id.nav_race_info;
    int subId = 0;

    View rootView;

	AActivity context;

	public ControlBar(AActivity context, Toolbar toolbar) {
		this.context = context;
		this.toolbar = toolbar;
		// The view is inflated without a parent, so it gets its layout params when it is added to
		// the toolbar further down.
		View root = LayoutInflater.from(context).inflate(R.layout.toolbar_custom_view, null);
		rootView = root;
		raceShareBtn = root.findViewById(R.id.race_share_btn);
		addRunnerBtn = root.findViewById(R.id.add_runner_btn);
		deleteRunnerBtn = root.findViewById(R.id.delete_runner_btn);
		photoDownloadBtn = root.findViewById(R.id.photo_download_btn);
		runnerSpinner = root.findViewById(R.id.runner_spinner);

		// The spinner's width is half the display width in pixels; for example, it is 540 px on a
		// 1080 px wide screen.
		Point screenSize = new Point();
        context.getWindowManager().getDefaultDisplay()
                .getSize(screenSize);
		LinearLayout.LayoutParams spinnerPm = new LinearLayout.LayoutParams(
												screenSize.x/2, LinearLayout.LayoutParams.WRAP_CONTENT);
		runnerSpinner.setLayoutParams(spinnerPm);
		rSpinnerAdapter = new ArrayAdapter<>(context,
                R.layout.drop_down_list_header, android.R.id
				.text1);
		rSpinnerAdapter.setNotifyOnChange(true);
		rSpinnerAdapter.setDropDownViewResource(R.layout.drop_down_list_body);
		runnerSpinner.setAdapter(rSpinnerAdapter);
		// Starting with no listener keeps programmatic setSelection calls, including the posted
		// one below, from reaching RunnerSpinnerEvent before any touch.
		runnerSpinner.setOnItemSelectedListener(null);
		// The selection is posted so it runs after the spinner is attached. getPosition returns -1
		// when CURRENT_RUNNER_BIB is not in the adapter.
		runnerSpinner.post(new Runnable() {
			@Override
			public void run() {
			    if (rSpinnerAdapter != null) {
                    runnerSpinner.setSelection(
                            rSpinnerAdapter.getPosition(AppSettings
                                    .CURRENT_RUNNER_BIB));
                }
			}
		});
		toolbar.addView(root, new Toolbar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        // Each click listener checks its callback for null, so clicks made before the matching
        // setter is called are ignored.
        raceShareBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (raceShareBtnEvent != null)
                    raceShareBtnEvent.onClick();
            }
        });

        addRunnerBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (addRunnerBtnEvent != null)
                    addRunnerBtnEvent.onClick();
            }
        });

        deleteRunnerBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (deleteRunnerBtnEvent != null)
                    deleteRunnerBtnEvent.onClick();
            }
        });

        photoDownloadBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (photoDownloadBtnEvent != null)
                    photoDownloadBtnEvent.onClick();
            }
        });

		// Selection callbacks are attached only after the user touches the spinner
		runnerSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Every touch attaches a fresh listener that replaces the previous one. Returning
				// false leaves the touch unconsumed, so the spinner still opens its drop-down.
				runnerSpinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
											   View view, int i,
											   long l) {
						if (runnerSpinnerEvent != null)
							runnerSpinnerEvent.onSelected(i,
								rSpinnerAdapter.getItem(i).toString());
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> adapterView) {
					}
				});
				return false;
			}
		});

		// Sets the initial state as the race-info page with sub-id 0. That falls to the default
		// branch: the app name as title and only the share button visible.
		updateActionBar(R.id.nav_race_info, 0);
    }

    /**
     * Each setter holds a single callback. Calling it again replaces the previous callback, and
     * passing null silences the button.
     */
    public interface RaceShareBtnEvent{
        void onClick();
    }
    public void setRaceShareBtnCallback(RaceShareBtnEvent event) {
        raceShareBtnEvent = event;
    }

	public interface AddRunnerBtnEvent{
		void onClick();
	}
	public void setAddRunnerBtnCallback(AddRunnerBtnEvent event) {
		addRunnerBtnEvent = event;
	}

	public interface DeleteRunnerBtnEvent{
		void onClick();
	}
	public void setDeleteRunnerBtnCallback(DeleteRunnerBtnEvent event) {
		deleteRunnerBtnEvent = event;
	}

	public interface PhotoDownloadBtnEvent{
		void onClick();
	}
	public void setPhotoDownloadBtnCallback(PhotoDownloadBtnEvent event) {
		photoDownloadBtnEvent = event;
	}

    public interface RunnerSpinnerEvent{
        void onSelected(int position, String bid);
    }
	public void setRunnerSpinnerCallback(RunnerSpinnerEvent event) {
		runnerSpinnerEvent = event;
	}

	public void hideTitle() {
		toolbar.setTitle(null);
	}

	public void showTitle(String title) {
		toolbar.setTitle(title);
	}

    public void hideControlBar() {
        rootView.setVisibility(View.GONE);
    }

    public void showControlBar() {
		rootView.setVisibility(View.VISIBLE);
    }

    public void showShareBtn(boolean isShow) {
		if (raceShareBtn != null)
			raceShareBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void showAddRunnerBtn(boolean isShow) {
		if (addRunnerBtn != null)
			addRunnerBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

	public void showDeleteRunnerBtn(boolean isShow) {
		if (deleteRunnerBtn != null)
			deleteRunnerBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void showPhotoDownloadBtn(boolean isShow) {
		if (photoDownloadBtn != null)
			photoDownloadBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void showRunnerSpinner(boolean isShow) {
        if(runnerSpinner != null)
		    runnerSpinner.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}



	/**
	 * On the race-info page, sub-ids 1 and 2 show the runner controls through updateRunner, 3
	 * hides every control, and 5 shows only photo download and share. Any other sub-id shows the
	 * app name with only share visible. Navigation ids not listed leave the controls untouched but
	 * are still recorded.
	 */
	public void updateActionBar(int id, int subId) {
		navId = id;
		this.subId = subId;
		switch (id) {
			case R.id.nav_race_info:
				switch (subId) {
					case 1:
						toolbar.setTitle(R.string.track_runners);
						// updateRunner blanks the title when runners exist, so it must run after
						// setTitle; this lets the spinner take the title's place.
						updateRunner();
						photoDownloadBtn.setVisibility(View.GONE);
						raceShareBtn.setVisibility(View.GONE);
						break;
					case 2:
						toolbar.setTitle(R.string.download_photos);
						updateRunner();
						photoDownloadBtn.setVisibility(View.GONE);
						raceShareBtn.setVisibility(View.GONE);
						break;
					case 3:
						toolbar.setTitle(R.string.my_score);
						runnerSpinner.setVisibility(View.GONE);
						addRunnerBtn.setVisibility(View.GONE);
						deleteRunnerBtn.setVisibility(View.GONE);
						photoDownloadBtn.setVisibility(View.GONE);
						raceShareBtn.setVisibility(View.GONE);
						break;
					case 5:
						toolbar.setTitle(R.string.download_photos);
						runnerSpinner.setVisibility(View.GONE);
						addRunnerBtn.setVisibility(View.GONE);
						deleteRunnerBtn.setVisibility(View.GONE);
						photoDownloadBtn.setVisibility(View.VISIBLE);
						raceShareBtn.setVisibility(View.VISIBLE);
						break;
					default:
						toolbar.setTitle(R.string.app_name);
						runnerSpinner.setVisibility(View.GONE);
						addRunnerBtn.setVisibility(View.GONE);
						deleteRunnerBtn.setVisibility(View.GONE);
						photoDownloadBtn.setVisibility(View.GONE);
						raceShareBtn.setVisibility(View.VISIBLE);
						break;
				}
					break;
			case R.id.nav_my_page:
				raceShareBtn.setVisibility(View.GONE);
				runnerSpinner.setVisibility(View.GONE);
				addRunnerBtn.setVisibility(View.GONE);
				deleteRunnerBtn.setVisibility(View.GONE);
				photoDownloadBtn.setVisibility(View.GONE);
				toolbar.setTitle(R.string.my_page);
				break;
			case R.id.nav_race_leaderboard:
				raceShareBtn.setVisibility(View.GONE);
				runnerSpinner.setVisibility(View.GONE);
				addRunnerBtn.setVisibility(View.GONE);
				deleteRunnerBtn.setVisibility(View.GONE);
				photoDownloadBtn.setVisibility(View.GONE);
				toolbar.setTitle(R.string.race_leaderboard);
				break;
			case R.id.nav_race_weather:
				raceShareBtn.setVisibility(View.GONE);
				runnerSpinner.setVisibility(View.GONE);
				addRunnerBtn.setVisibility(View.GONE);
				deleteRunnerBtn.setVisibility(View.GONE);
				photoDownloadBtn.setVisibility(View.GONE);
				toolbar.setTitle(R.string.race_event_detail_meteorology);
				break;
			case R.id.nav_race_traffic:
				raceShareBtn.setVisibility(View.GONE);
				runnerSpinner.setVisibility(View.GONE);
				addRunnerBtn.setVisibility(View.GONE);
				deleteRunnerBtn.setVisibility(View.GONE);
				photoDownloadBtn.setVisibility(View.GONE);
				// Traffic pages pick their title from the sub-id: 0 and 1 have their own titles,
				// and any other value shows the route title.
				switch (subId) {
					case 0:{
						toolbar.setTitle(R.string.race_event_detail_traffic1);
					}
					break;
					case 1:{
						toolbar.setTitle(R.string.race_event_detail_traffic2);
					}
					break;
					default:
						toolbar.setTitle(R.string.race_route);
						break;
				}
				break;
			case R.id.nav_race_news:
				raceShareBtn.setVisibility(View.GONE);
				runnerSpinner.setVisibility(View.GONE);
				addRunnerBtn.setVisibility(View.GONE);
				deleteRunnerBtn.setVisibility(View.GONE);
				photoDownloadBtn.setVisibility(View.GONE);
				toolbar.setTitle(R.string.race_event_detail_news);
				break;
		}
	}

    /**
     * Reloads the bibs from the cache and sets the controls from the count. With no bibs, delete
     * is disabled, the spinner is hidden and the title for sub-id 1 or 2 is restored. With bibs,
     * the spinner shows, the title is blanked and adding is capped at ten; for example, 9 bibs
     * leave add enabled and 10 disable it.
     */
    public void updateRunner() {
		rSpinnerAdapter.clear();
    	rSpinnerAdapter.addAll(CacheOri.getCache(context).getAllBibs());
		addRunnerBtn.setVisibility(View.VISIBLE);
		deleteRunnerBtn.setVisibility(View.VISIBLE);
		int count = rSpinnerAdapter.getCount();
		if(count == 0){
			deleteRunnerBtn.setEnabled(false);
			addRunnerBtn.setEnabled(true);
			runnerSpinner.setVisibility(View.GONE);
			if(navId == R.id.nav_race_info){
				if(subId == 1){
					toolbar.setTitle(R.string.track_runners);
				}
				if(subId == 2){
					toolbar.setTitle(R.string.download_photos);
				}
			}
		}
		else{
			runnerSpinner.setVisibility(View.VISIBLE);
			toolbar.setTitle("");
			deleteRunnerBtn.setEnabled(true);
			if(count >= 10){
				addRunnerBtn.setEnabled(false);
			}
			else{
				addRunnerBtn.setEnabled(true);
			}
		}
	}

    /**
     * The chosen bib is the last-read one, or the first cached bib when the last-read value is
     * empty. For example, a last-read value of "" with bibs [A, B] selects A and stores it as
     * CURRENT_RUNNER_BIB.
     */
    public void queryFinish() {
		rSpinnerAdapter.clear();
		if (CacheOri.getCache(context).getBibSize() > 0) {
			rSpinnerAdapter.addAll(CacheOri.getCache(context).getAllBibs());
	    	String bib = CacheOri.getCache(context).getLastReadBib();
			if(bib.equals("")){
				bib = CacheOri.getCache(context).getBib(0);
			}
			// updateRunner clears and refills the adapter, so the selection is set only after it
			// has run.
			updateRunner();
			if (runnerSpinner != null)
				runnerSpinner.setSelection(rSpinnerAdapter.getPosition(bib));
		    AppSettings.CURRENT_RUNNER_BIB = bib;
			rSpinnerAdapter.notifyDataSetChanged();
		}
		else{
			updateRunner();
		}
    }

    /**
     * This reloads the list and moves the spinner to the given bib without changing
     * AppSettings.CURRENT_RUNNER_BIB. A bib not in the list gives position -1.
     */
    public void updateSelected(String bib) {
		rSpinnerAdapter.clear();
		rSpinnerAdapter.addAll(CacheOri.getCache(context).getAllBibs());

		updateRunner();
		if (runnerSpinner != null)
		    runnerSpinner.setSelection(rSpinnerAdapter.getPosition(bib));
    }

	/**
	 * Removes the bibs from the adapter and from the cache for the current event. updateRunner
	 * then rebuilds the adapter from the cache.
	 */
	public void removeItems(ArrayList<String> result) {
    	for (String bib : result) {
    		rSpinnerAdapter.remove(bib);
		}
		CacheOri.getCache(context).removeRunner(AppSettings.CURRENT_EVENTID, result);

		updateRunner();

		// If the current bib was among those removed, the selection falls back to the first cached
		// bib.
		if(rSpinnerAdapter.getCount() > 0){
			if (!CacheOri.getCache(context).getAllBibs()
					.contains(AppSettings.CURRENT_RUNNER_BIB)) {
				AppSettings.CURRENT_RUNNER_BIB =
						CacheOri.getCache(context).getBib(0);
			}
			if(runnerSpinner != null)
			    runnerSpinner.setSelection(rSpinnerAdapter.getPosition(AppSettings.CURRENT_RUNNER_BIB));
		}
		else if(rSpinnerAdapter.getCount() == 0){
			AppSettings.CURRENT_RUNNER_BIB = Constants.NO_BIB;
		}
	}

	/**
	 * Returns 0 when the adapter does not exist.
	 */
	public int getRunnerNum() {
		return rSpinnerAdapter != null ? rSpinnerAdapter.getCount() : 0;
	}

}
