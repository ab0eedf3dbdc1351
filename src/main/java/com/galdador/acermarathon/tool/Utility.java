package com.galdador.acermarathon.tool;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utility {
	/**
     * Check whether a package is installed
     *
     * @param packageName package to look up
     * @return true if the package exists
     */
	public static boolean isPackageExisted(Context context, String packageName){ 
		// Any lookup failure, including a missing package, is reported as false.
		PackageManager pm = context.getPackageManager(); 
		try { 
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA); 
		} catch (Exception e) { 
			return false;
		} 
		return true; 
    }
}
