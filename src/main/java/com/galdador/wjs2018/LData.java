/*
 * Holds the logged-in user's details and copies them to and from the app's default
 * SharedPreferences under fixed keys. save writes eight fields, each with its own synchronous
 * commit, but not pkno. pkno is written only by updatePKNO and read back by load. load falls back
 * to "" for strings and 0 for numbers when a key is missing.
 */
package com.galdador.wjs2018;

import android.content.Context;
import android.preference.PreferenceManager;

public class LData {
	public String email = "";
	public String password = "";
	public String nameEn = "";
	public String nameTw = "";
	public String token = "";
	public String idNumber = "";
	public int loginType = 0;
	public long loginTime = 0;
	public String pkno = "";

	/**
	 * Whatever the fields hold, including the "" and 0 defaults, overwrites the stored values, so
	 * call load or set every field first.
	 */
	public void save(Context ctx){
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("email_key", email)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("password_key", password)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("name_en_key", nameEn)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("name_tw_key", nameTw)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("token_key", token)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("idnumber_key", idNumber)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putInt("login_type_key", loginType)
		.commit();
		
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putLong("login_time_key", loginTime)
		.commit();
	}
	
	/**
	 * Updates the field and its stored copy together under the key "pkno".
	 */
	public void updatePKNO(Context ctx,String pkno_) {
		pkno = pkno_;
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit()
		.putString("pkno", pkno)
		.commit();
	}
	
	/**
	 * Overwrites every field, pkno included, from storage, so values set in memory since the last
	 * save are lost.
	 */
	public void load(Context ctx) {
		email = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("email_key", "");
		password = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("password_key", "");
		nameEn = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("name_en_key", "");
		nameTw = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("name_tw_key", "");
		token = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("token_key", "");
		idNumber = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("idnumber_key", "");
		loginType = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getInt("login_type_key", 0);
		loginTime = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getLong("login_time_key", 0);
		pkno = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("pkno", "");
	}

}
