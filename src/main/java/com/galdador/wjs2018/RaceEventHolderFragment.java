/*
 * Hosts four tabs in a FragmentTabHost (race info, map, photo list and score), each with an
 * indicator view from the same tab_item layout whose image switches between a pressed drawable and
 * a normal one. onCreateView builds the tabs and installs mTabChangedListener. The listener uses
 * tabString to remember which tab is pressed, so it can return that tab to its normal image before
 * pressing the new one and telling the hosting RaceDrawerActivity which index, 0 to 3, to show in
 * its action bar. onResume always sends the host back to the first tab, and the casts assume the
 * activity is a RaceDrawerActivity.
 */
package com.galdador.wjs2018;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.fragment.app.FragmentTabHost;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.map.MapFragment;
import com.galdador.acermarathon.photo.PhotoListFragment;

public class RaceEventHolderFragment extends AFragment
{
    public static String TAG = "RaceEventHolderFragment";

    /**
     * Holds the id of the tab whose indicator now shows the pressed image; it must use the same
     * strings that are passed to newTabSpec, or the listener below cannot reset the old tab.
     */
    private String tabString = "RaceInfo";
    private FragmentTabHost mTabHost;

    private ImageView infoImg;
    private ImageView locationImg;
    private ImageView photoImg;
    private ImageView scoreImg;

    boolean mDataLoadingFinished = false;

    MenuFragment mMenuFragment = null;

    /**
     * Switches indicator images and the action bar together, so the highlighted tab and the title
     * stay in step.
     */
    private TabHost.OnTabChangeListener mTabChangedListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // If tabString matches none of the four ids, no image is reset and the old tab would
            // stay pressed.
            if (tabString.equals("RaceInfo"))
                infoImg.setImageResource(R.drawable.btn_tab_info_n);
            else if (tabString.equals("RaceMap"))
                locationImg.setImageResource(R.drawable.btn_tab_location_n);
            else if (tabString.equals("RacePhoto"))
                photoImg.setImageResource(R.drawable.btn_tab_photo_n);
            else if (tabString.equals("RaceScore"))
                scoreImg.setImageResource(R.drawable.btn_tab_score_n);

            // tabString is updated before the new tab is pressed, so the next change resets this
            // tab. For example, going from RaceInfo to RaceScore sets info to btn_tab_info_n,
            // stores RaceScore, sets score to btn_tab_score_p and passes index 3.
            tabString = tabId;

            if (tabId.equals("RaceInfo"))
            {
                infoImg.setImageResource(R.drawable.btn_tab_info_p);
                ((RaceDrawerActivity)getActivity()).updateActionBar(R.id.nav_race_info, 0);
            }
            else if (tabId.equals("RaceMap"))
            {
                locationImg.setImageResource(R.drawable.btn_tab_location_p);
                ((RaceDrawerActivity)getActivity()).updateActionBar(R.id.nav_race_info, 1);
            }
            else if (tabId.equals("RacePhoto"))
            {
                photoImg.setImageResource(R.drawable.btn_tab_photo_p);
                ((RaceDrawerActivity)getActivity()).updateActionBar(R.id.nav_race_info, 2);
            }
            else if (tabId.equals("RaceScore"))
            {
                scoreImg.setImageResource(R.drawable.btn_tab_score_p);
                ((RaceDrawerActivity)getActivity()).updateActionBar(R.id.nav_race_info, 3);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.race_event_holder_layout, container, false);

        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before any addTab; the child fragment manager places each tab's fragment
        // into realtabcontent.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // All four indicators inflate the same layout. Their starting images must agree with
        // tabString, so only the first is pressed; a view made again starts there too.
        tabString = "RaceInfo";
        View tab1IndicatorView = layoutInflater.inflate(R.layout.tab_item, null);
        infoImg = (ImageView) tab1IndicatorView.findViewById(R.id.tab_item_img);
        infoImg.setImageResource(R.drawable.btn_tab_info_p);
        tab1IndicatorView.setBackgroundResource(R.drawable.tab_indicator_race_info2);

        // The order of addTab calls fixes the indexes 0 to 3 that setCurrentTab and
        // updateActionBar use.
        mTabHost.addTab(mTabHost.newTabSpec("RaceInfo").setIndicator(tab1IndicatorView), CalendarEventDetailFragment.class, null);

        View tab2IndicatorView = layoutInflater.inflate(R.layout.tab_item, null);
        locationImg = (ImageView) tab2IndicatorView.findViewById(R.id.tab_item_img);
        locationImg.setImageResource(R.drawable.btn_tab_location_n);
        tab2IndicatorView.setBackgroundResource(R.drawable.tab_indicator_race_info2);

        mTabHost.addTab(mTabHost.newTabSpec("RaceMap").setIndicator(tab2IndicatorView), MapFragment.class, null);

        View tab3IndicatorView = layoutInflater.inflate(R.layout.tab_item, null);
        photoImg = (ImageView) tab3IndicatorView.findViewById(R.id.tab_item_img);
        photoImg.setImageResource(R.drawable.btn_tab_photo_n);
        tab3IndicatorView.setBackgroundResource(R.drawable.tab_indicator_race_info2);

        mTabHost.addTab(mTabHost.newTabSpec("RacePhoto").setIndicator(tab3IndicatorView), PhotoListFragment.class, null);

        View tab4IndicatorView = layoutInflater.inflate(R.layout.tab_item, null);
        scoreImg = (ImageView) tab4IndicatorView.findViewById(R.id.tab_item_img);
        scoreImg.setImageResource(R.drawable.btn_tab_score_n);
        tab4IndicatorView.setBackgroundResource(R.drawable.tab_indicator_race_info2);

        mTabHost.addTab(mTabHost.newTabSpec("RaceScore").setIndicator(tab4IndicatorView), ScoreFragment.class, null);

        // The listener is installed only after all four tabs are added, so it does not run for the
        // selection made while tabs are being added.
        mTabHost.setOnTabChangedListener(mTabChangedListener);

        AppSettings.BASEFRAGMENT_HAS_LOAD_DB = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume returns to the first tab, whichever tab was showing before the fragment
        // paused.
        mTabHost.setCurrentTab(0);
    }

    /**
     * Takes a tab index in the order the tabs were added, not one of the string tab ids.
     */
    public void setCurrentTab(int tabId)
    {
        mTabHost.setCurrentTab(tabId);
    }

    public void setMenuFragment(MenuFragment menuFragment)
    {
        mMenuFragment = menuFragment;
    }

    public void setDataLoadingFinished(boolean finished)
    {
        mDataLoadingFinished = finished;
    }
}
