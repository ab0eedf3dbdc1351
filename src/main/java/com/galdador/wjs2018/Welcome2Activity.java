/*
 * Shows a five-page swipeable introduction on first launch and otherwise forwards straight to
 * WelcomeActivity. onCreate checks the FIRST preference: any stored value sends the user on at
 * once, while an empty one installs an Adapter that builds a PageFragment for each page. Each
 * fragment decodes its image from the resource id in its arguments, and only the last page shows a
 * text button that writes the preference and moves on, so the guide keeps appearing until that
 * button is tapped.
 */
package com.galdador.wjs2018;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdador.acermarathon.uiComp.FitWidthAtBottomImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Welcome2Activity extends AActivity {
	private String TAG = "Welcome2Activity";

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.marathon_welcome2);
		if (!getfirst().equals("")) {
			gotonext();
		} else {
			ViewPager viewpage = (ViewPager) findViewById(R.id.viewpage);
			viewpage.setAdapter(new Adapter(getSupportFragmentManager()));
		}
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

	@SuppressLint("CommitPrefEdits")
	public static class PageFragment extends Fragment {
		public Point size;
		private static Bitmap b;

		public PageFragment() {

		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getActivity is available here because the fragment is already attached; size
			// receives the display's width and height in pixels.
			Display d = getActivity().getWindowManager().getDefaultDisplay();
			size = new Point();
			d.getSize(size);
		}

		/**
		 * Image id and page index travel in the arguments Bundle, which the system restores when
		 * it recreates the fragment.
		 */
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
			FitWidthAtBottomImageView img = (FitWidthAtBottomImageView) view.findViewById(R.id.img);
			TextView text = (TextView) view.findViewById(R.id.text);
			int id = getArguments().getInt("img_id");
			img.setImageBitmap(readBitMap(getActivity(), id));
			int potition = getArguments().getInt("potition");
			// Index 4 is the fifth and last page of this Adapter.
			if (potition == 4) {
				text.setVisibility(View.VISIBLE);
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setfirst();
						Intent it = new Intent();
						it.setClass(getActivity(), WelcomeActivity.class);
						// finish removes the guide from the back stack, so Back from
						// WelcomeActivity does not return to it.
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(it);// 進入app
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
		 * Scales to w by h without filtering (nearest-neighbour sampling) and returns the new
		 * bitmap.
		 */
		public static Bitmap setimg(Bitmap b, int w, int h) {
			b = Bitmap.createScaledBitmap(b, w, h, false);
			return b;
		}

		public static Bitmap readBitMap(Context context, int resId) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel instead of four, halving memory for these
			// full-screen images at the cost of alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = context.getResources().openRawResource(resId);
			// decodeStream returns null when the data cannot be decoded, and that null goes
			// straight to the ImageView.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		private void setfirst() {
			// Any non-empty value marks the guide as seen; commit writes it synchronously before
			// the next activity starts.
			getActivity().getSharedPreferences("FIRST", 0).edit().putString("FIRST", "FIRST").commit();
		}
	}

	public class Adapter extends FragmentPagerAdapter {
		private int[] img_id = {R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4, R.drawable.welcome5};
		private int[] img_id2 = {R.drawable.welcome1_en, R.drawable.welcome2_en, R.drawable.welcome3_en, R.drawable.welcome4_en, R.drawable.welcome5_en};

		public Adapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {  //當前設備語言為中文就加載中文圖片，否則加載英文圖片
			// Compares the language code only, so every zh locale gets the Chinese images; both
			// arrays must stay the same length because getCount uses img_id.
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

	private String getfirst() {
		// Mode 0 is MODE_PRIVATE; the empty default means the guide has not been completed.
		return getSharedPreferences("FIRST", 0).getString("FIRST", "");
	}

	private void gotonext() {
		Intent it = new Intent();
		it.setClass(this, WelcomeActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);// 進入app
		finish();
	}
}
