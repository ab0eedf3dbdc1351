/*
 * Shows one slide image for one page of a pager. create stores the page number in the arguments
 * bundle, onCreate reads it back, and onCreateView picks the drawable for that number. Keeping the
 * number in the arguments rather than only in a field lets a fragment recreated by the system find
 * its page again.
 */
package com.galdador.acermarathon.uiComp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.galdador.wjs2018.R;

public class ImageSlidesFragment extends Fragment {

    private final String TAG = "ImageSlidesFragment";

    public static final String ARG_PAGE = "page_num";
    private int mCurrentPageNum;


    public static ImageSlidesFragment create(int pageNumber) {
        ImageSlidesFragment fragment = new ImageSlidesFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate..");

        // Requires the fragment to have been made by create, the only code shown that sets its
        // arguments.
        mCurrentPageNum = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView..");
        // The layout's root view must be an ImageView for this cast to hold.
        ImageView view = (ImageView) inflater.inflate(R.layout.per_imageslide, container, false);

        // Pages 0 to 5 map to slide1 to slide6; any other number leaves the image the layout
        // defines.
        switch (mCurrentPageNum) {
            case 0:
                view.setImageResource(R.drawable.slide1);
                break;
            case 1:
                view.setImageResource(R.drawable.slide2);
                break;
            case 2:
                view.setImageResource(R.drawable.slide3);
                break;
            case 3:
                view.setImageResource(R.drawable.slide4);
                break;
            case 4:
                view.setImageResource(R.drawable.slide5);
                break;
            case 5:
                view.setImageResource(R.drawable.slide6);
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ImageSlidesFragment Destroy...");
    }
}
