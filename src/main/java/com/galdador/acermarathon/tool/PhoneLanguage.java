package com.galdador.acermarathon.tool;

import java.util.HashMap;
import java.util.Locale;

/**
 *  Phone Language Tool
 *  
 *  Also contain class for language used in program.
 *  Currently, just for the EBBG use
 */
public class PhoneLanguage {
	
	/**
	* Mapping between local phone Language tag (only two char) and sent to set out value 
	* <br>
	* Please update this. if there is new language pack. 
	* <br>
	* This is used to convert real phone language code to code used in BAAS/EBBG.
	*/
	private static final HashMap<String,String> mLocalLangUsedToSendOut =new HashMap();
    static {	//	Please update this!!!!!
        // Keys are bare language codes, so every "zh" locale, traditional or simplified, maps to
        // "zh_TW".
        mLocalLangUsedToSendOut.put(new Locale("zh").getLanguage(), "zh_TW");
        mLocalLangUsedToSendOut.put(new Locale("en").getLanguage(), "en");
        // Japanese is sent as "jp", not the ISO code "ja".
        mLocalLangUsedToSendOut.put(new Locale("ja").getLanguage(), "jp");
    }
	
	
	/**
	 * Get send out value for Baas/EBBG Lang
	 * <br>
	 * @return some string.
	 * there has suppose there has en when calling this.
	 *  Never send "".
	 */
	public static String getSendEBBGValue(){
		//currently, just give need send value by mapping.
		String sendEBBG_value = mLocalLangUsedToSendOut.get(Locale.getDefault().getLanguage());
		// Languages missing from the map fall back to "en", so the result is never null or empty.
		if(sendEBBG_value==null || sendEBBG_value.equalsIgnoreCase("")){
			sendEBBG_value ="en";
		}
		return sendEBBG_value;
	}
}
