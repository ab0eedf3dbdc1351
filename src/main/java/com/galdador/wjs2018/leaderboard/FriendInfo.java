/*
 * Mutable holder for one friend's leaderboard entry, filled by FriendListAdapter from a matched
 * JSON record. Every field starts as an empty string and each setter simply replaces it; a race of
 * "MA" places the friend in the 42K section.
 */
package com.galdador.wjs2018.leaderboard;

public class FriendInfo {
	public String name = "";
	public String friend_id = "";
	public String run_number = "";
	public String citizenchip = "";
	public String distance = "";
	public String time = "";
	public String race = "";

	public FriendInfo(){}

	public void setFriendName(String friend_name){
		name = friend_name;
	}

	public void setFriendId(String friend_id){
		this.friend_id = friend_id;
	}

	public void setRunnerNumber(String number){
		run_number = number;
	}

	public void setCitizenchip(String citizenchip){
		this.citizenchip = citizenchip;
	}

	public void setDistance(String distance){
		this.distance = distance;
	}

	public void setTime(String time){
		this.time = time;
	}

	public void setRace(String race){
		this.race = race;
	}

}
