/*
 * Supplies the image slide pages of a pager, making each page's fragment from its position when
 * the pager first needs it.
 */
package com.galdador.acermarathon.uiComp;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ImageSlidesPagerAdapter extends FragmentPagerAdapter{

    private final String TAG = "ImageSlidesPagerAdapter";

    /**
     * Six matches pages 0 to 5, the ones ImageSlidesFragment has images for.
     */
    private int mPagerNum = 6;

    public ImageSlidesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return ImageSlidesFragment.create(position);
    }

    @Override
    public int getCount() {
        return mPagerNum;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        Log.i(TAG, "Destroy Item...");

    }
}
