/*
 * Replays the introduction as a four-page pager that, unlike the first-run guide, never reads or
 * writes the FIRST preference. The Adapter builds one PageFragment per page from an image chosen
 * by the device language. Only the last page's text button is shown, and tapping it simply
 * finishes this activity, returning to the screen that opened it.
 */
package com.galdador.wjs2018;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

public class Welcome3Activity extends AActivity {
	private String TAG = "Welcome3Activity";

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.marathon_welcome2);

		// No first-run check: the pages are shown every time this screen opens.
		ViewPager viewpage = (ViewPager) findViewById(R.id.viewpage);
		viewpage.setAdapter(new Adapter(getSupportFragmentManager()));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static class PageFragment extends Fragment {
		public Point size;
		private static Bitmap b;

		public PageFragment() {

		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Display d = getActivity().getWindowManager().getDefaultDisplay();
			size = new Point();
			d.getSize(size);
		}

		public static PageFragment newInstance(int id, int potition) {
			PageFragment f = new PageFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("img_id", id);
			bundle.putInt("potition", potition);
			f.setArguments(bundle);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.marathon_welcome2_item, container, false);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			TextView text = (TextView) view.findViewById(R.id.text);
			int id = getArguments().getInt("img_id");
			img.setImageBitmap(readBitMap(getActivity(), id));
			int potition = getArguments().getInt("potition");
			// Index 3 is the last of four pages here, not 4 as in the first-run guide.
			if (potition == 3) {
				text.setVisibility(View.VISIBLE);
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only closes the screen; nothing is recorded and no other activity is
						// started.
						getActivity().finish();
						
						System.gc();
					}
				});
			} else {
				text.setVisibility(View.GONE);
			}
			Log.i("text", "" + text.getText().toString());
			return view;

		}

		/**
		 * Same unfiltered nearest-neighbour scaling as the first-run guide's helper.
		 */
		public static Bitmap setimg(Bitmap b, int w, int h) {
			b = Bitmap.createScaledBitmap(b, w, h, false);
			return b;
		}

		public static Bitmap readBitMap(Context context, int resId) {
			// The same decoding as the first-run guide.
			return Welcome2Activity.PageFragment.readBitMap(context, resId);
		}

	}

	public class Adapter extends FragmentPagerAdapter {
		/**
		 * Four entries each, one fewer than the first-run guide, so the button index above must
		 * equal getCount minus one.
		 */
		private int[] img_id = {R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4};
		private int[] img_id2 = {R.drawable.welcome1_en, R.drawable.welcome2_en, R.drawable.welcome3_en, R.drawable.welcome4_en};

		public Adapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			// Chooses by language code only, so every zh locale gets the Chinese images and all
			// others get the English ones.
			if (Locale.getDefault().getLanguage().equals("zh")) {
				return PageFragment.newInstance(img_id[position], position);
			} else {
				return PageFragment.newInstance(img_id2[position], position);
			}
		}

		@Override
		public int getCount() {
			return img_id.length;
		}

	}
}
