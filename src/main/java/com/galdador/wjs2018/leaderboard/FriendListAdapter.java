/*
 * Builds a two-section list of the user's friends on the leaderboard. setAdapterData matches each
 * leaderboard JSON record to a known friend by runner number. It then prebuilds one view per row:
 * a "42K" header followed by friends whose race is "MA", and a "10K" header followed by everyone
 * else, with each section numbered from 1. A header is dropped when its section is empty. getView
 * returns these prebuilt views by position, so getCount is 0 until setAdapterData runs.
 */
package com.galdador.wjs2018.leaderboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.acermarathon.tool.Loog;
import com.galdador.wjs2018.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter {

	private static final String TAG = "FriendListAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Prebuilt rows, headers included, in display order.
	 */
	private List<View> view_list = new ArrayList<View>();

	private ArrayList<FriendInfo> friend_list;

	public FriendListAdapter(Context c) {
		mContext = c;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setAdapterData(JSONArray friend_data, ArrayList<FriendInfo> friend_id_list){
		Loog.d(TAG, "setAdapterData list size = "+ friend_id_list.size());
		friend_list = new ArrayList<FriendInfo>();
		for(int i = 0; i < friend_data.length(); i++){
			// A record missing any of the keys read below throws before add, so it is skipped and
			// the outer loop moves on.
			try{
				JSONObject tmp_obj = (JSONObject)(friend_data.get(i));
				for(int j = 0; j < friend_id_list.size(); j++){
					// Each JSON record yields at most one FriendInfo, taken from the first friend
					// whose run_number matches; the break stops further matching.
					if(friend_id_list.get(j).run_number.equals(tmp_obj.getJSONObject("leaderboard").getString("RunNumber"))){
						Loog.d(TAG, "run_number="+friend_id_list.get(j).run_number);
						FriendInfo info = new FriendInfo();
						info.setFriendId(friend_id_list.get(j).friend_id);
						info.setFriendName(tmp_obj.getJSONObject("leaderboard").getString("Name"));
						info.setRunnerNumber(tmp_obj.getJSONObject("leaderboard").getString("RunNumber"));
						info.setCitizenchip(tmp_obj.getJSONObject("time").getString("Nation"));
						info.setRace(tmp_obj.getJSONObject("time").getString("Race"));
						info.setDistance(tmp_obj.getJSONObject("leaderboard").getString("Distance"));
						info.setTime(tmp_obj.getJSONObject("leaderboard").getString("Time"));
						friend_list.add(info);
						break;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		view_list = new ArrayList<View>();
		view_list.add(new FriendView(-1, "42K", null, null, null));
		int marathon_index = 0;
		for(int i = 0; i < friend_list.size(); i++){
			if(friend_list.get(i).race.equals("MA")){
				view_list.add(new FriendView(marathon_index, friend_list.get(i).name, friend_list.get(i).citizenchip, friend_list.get(i).distance, friend_list.get(i).time));
				marathon_index++;
			}
		}
		// Only the 42K header is present, so no marathon friend matched; the header is removed and
		// the list is left empty.
		if(view_list.size() == 1){
			view_list.remove(0);
		}
		// This is the size the list will have if the 10K section stays empty. For example, a
		// header plus 2 marathon rows gives size 3 and tmp_index 4. Adding the 10K header makes
		// size 4, which equals tmp_index, so index 3, the 10K header, is removed.
		int tmp_index = view_list.size()+1;

		view_list.add(new FriendView(-1, "10K", null, null, null));
		int race_index = 0;
		for(int i = 0; i < friend_list.size(); i++){
			if(!friend_list.get(i).race.equals("MA")){
				view_list.add(new FriendView(race_index, friend_list.get(i).name, friend_list.get(i).citizenchip, friend_list.get(i).distance, friend_list.get(i).time));
				race_index++;
			}
		}
		if(view_list.size() == tmp_index){
			view_list.remove(tmp_index-1);
		}
	}

	public int getCount() {
		return view_list.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored because every row is a distinct prebuilt view.
		return view_list.get(position);
	}


	private class FriendView extends RelativeLayout{
		public FriendView(int index, String name, String citizenchip, String distance, String time){
			super(FriendListAdapter.this.mContext);
			View view = mInflater.inflate(R.layout.item_friend_view, null);
			TextView tv_race = (TextView)view.findViewById(R.id.tv_race);
			// An index of -1 marks a section header, where only tv_race shows the name and the
			// friend layout is hidden; other rows show index+1 as their rank.
			if(index > -1){
				tv_race.setVisibility(View.GONE);
				((Button)view.findViewById(R.id.btn_index)).setText((index+1)+"");
				((TextView)view.findViewById(R.id.tv_name)).setText(name);
				((TextView)view.findViewById(R.id.tv_record)).setText(mContext.getString(R.string.citizenship)+" "+citizenchip+"\n"+mContext.getString(R.string.distance)+" "+distance+" | "+mContext.getString(R.string.time)+" "+time);
			}
			else{
				tv_race.setText(name);
				tv_race.setVisibility(View.VISIBLE);
				((RelativeLayout)view.findViewById(R.id.layout_friend_item)).setVisibility(View.GONE);
			}
			LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.addView(view, rl);
		}
	}
}
