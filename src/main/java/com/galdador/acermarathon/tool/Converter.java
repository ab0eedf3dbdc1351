/*
 * Static helpers that parse a bracketed, comma-space separated string back into a list of strings
 * and convert text to and from Base64 without line breaks.
 */
package com.galdador.acermarathon.tool;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

public class Converter {
    /** TAG_THIS_CLASS */
    private static final String TAG = "Converter";



    /**
     * Convert String to ArrayList<String>
     * ex: "[AAA, BBB, CCC]"
     * */
    public static ArrayList<String> StringToList(String str_inputString)
    {
        if (null == str_inputString || str_inputString.equals("")){

            return new ArrayList<String>() ;
        }

        // "[]" is the only two-character string taken as empty; any other input has its first and
        // last characters dropped, so "[AAA, BBB, CCC]" becomes "AAA, BBB, CCC" and splits into
        // three items.
        if (str_inputString.length() == 2 && str_inputString.contains("[]") ){

            return new ArrayList<String>() ;
        }

        /** remove brackets */
        String strTemp = str_inputString.substring(1, str_inputString.length()-1);
        return new ArrayList<String>(Arrays.asList(strTemp.split(", ")));
    }

    /**
     * encode String with base64
     * */
    public static String encodeWithBase64(String inputText){
        return Base64.encodeToString(inputText.getBytes(), Base64.NO_WRAP);
    }

    /**
     * decode String with base64
     * */
    public static String decodeWithBase64(String baseText){
        return new String(Base64.decode(baseText, Base64.NO_WRAP));
    }
	
}
