package com.galdador.acermarathon.tool;

import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;

/**
 * This is for all functional calculation about Calendar
 */
public class CalendarTool {
    /**
     * TAG_THIS_CLASS
     */
    private static final String TAG = "Tool.Calendar";
    /**
     * OPEN TRACE_SWITCH
     */
    public static final boolean DEBUG = true;
    /**
     * STANDARD_DATE_FORMAT_LENGTH = 14
     * YYYYMMDDhhmmss, such as: 20140612000000
     */
    private static final int STANDARD_DATE_FORMAT_LENGTH = 14;

    /**
     *  minimum valid values of inputting
     */
    private static final int MINIMUM_VALUE_YEAR = 0;
    /**
     * Month bounds are zero-based because they are checked after subtracting one from the parsed
     * month, so 0..11 accepts input months 01..12.
     */
    private static final int MINIMUM_VALUE_MONTH = 0;
    /**
     * Day bounds are not tied to the month; a day past the month's end, such as "20140231000000",
     * is caught after the set, where Calendar's lenient set rolls it into the next month.
     */
    private static final int MINIMUM_VALUE_DAY = 1;

    /**
     *  maximum valid values of inputting
     */
    private static final int MAXIMUM_VALUE_YEAR = 9999;
    private static final int MAXIMUM_VALUE_MONTH = 11;
    private static final int MAXIMUM_VALUE_DAY = 31;

    /**
     * INVALID_CALENDAR_VALUE, use to return Calendar in error
     */
    public static final Calendar INVALID_CALENDAR_VALUE = null;

    /**
     *  stCalendar = CalendarTool.dateStringToCalendar("STRING");
     *  if(stCalendar == CalendarTool.INVALID_CALENDAR_VALUE){
     *      Log.e(TAG_THIS_CLASS, "Invalid Date when convert to calendar.");
     *      return ... ;
     *  }
     * @param      dateString       the format: YYYYMMDDhhmmss. Such as:  "20140612000000"
     * @return     the Calendar match input string. If dateString format error, return INVALID_CALENDAR_VALUE;
     */
    public static Calendar dateStringToCalendar(String dateString){

        /**
         *  !!!!!!!!!!!!!! This area is the RULE of inputString !!!!!!!!!!!!!!!!!!
         *  format: YYYYMMDDhhmmss. Such as:  20140612000000
         */
        if (!isDateStringValid(dateString))
        {
            return INVALID_CALENDAR_VALUE;
        }

        /** Start to convert */
        long tempValue =	Long.parseLong(dateString);
        long valY, valM, valD;

        // Worked example: 20140612000000 / 1000000 = 20140612, giving day 12, then month 06, then
        // year 2014.
        tempValue /= 1000000; /** drop hhmmss */

        valD  = tempValue % 100;
        tempValue /= 100;
        valM = tempValue % 100;
        tempValue /= 100;
        valY = tempValue;

        /** Be cautious with value member type , there may compare fail */
        int yearTemp =	(int)valY;
        /** The month value in Calendar is start from 0. */
        int monthTemp = (int)valM - 1;
        int dayTemp = (int)valD;
        if(DEBUG)
            Log.i(TAG, "dateStringToCalendar, valY: " + yearTemp + ", valM: " + monthTemp + ", valD: " + dayTemp);

        // The year can never exceed 9999 here, since 14 digits leave at most four for the year.
        if (yearTemp < MINIMUM_VALUE_YEAR || yearTemp > MAXIMUM_VALUE_YEAR)
        {
            return INVALID_CALENDAR_VALUE;
        }
        if (monthTemp < MINIMUM_VALUE_MONTH || monthTemp > MAXIMUM_VALUE_MONTH)
        {
            return INVALID_CALENDAR_VALUE;
        }
        if (dayTemp < MINIMUM_VALUE_DAY || dayTemp > MAXIMUM_VALUE_DAY)
        {
            return INVALID_CALENDAR_VALUE;
        }

        // getInstance uses the current time, and set only clears fields down to seconds, so the
        // milliseconds are cleared as well.
        Calendar calTemp = Calendar.getInstance();
        /**
         *  NOTE: Calendar.set(Month field value) is the same as Date month field.
         */
        calTemp.set(yearTemp, monthTemp, dayTemp, 0, 0, 0);
        calTemp.set(Calendar.MILLISECOND, 0);
        if (calTemp.get(Calendar.DAY_OF_MONTH) != dayTemp)
        {
            return INVALID_CALENDAR_VALUE;
        }
        // Hours, minutes and seconds from the input are dropped; the result is always midnight of
        // that day.
        return calTemp;
    }



    /**
     * A null dateString throws NullPointerException here rather than returning false.
     */
    private static boolean isDateStringValid(String dateString){
        /**  Deter Length and digits.   */
        if(dateString.length() != STANDARD_DATE_FORMAT_LENGTH || !dateString.matches("[0-9]+"))
        {
            return false;
        }
        return true;
    }

    public static int getCurrentYear(){
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);
    }

    /**
     * 
     * @return current month. EX: 1 = Jan.  12 = Dec
     */
    public static int getCurrentMonth(){
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.MONTH) + 1;
    }
    
    /**
     * 
     * @return current day of month value.
     */
    public static int getCurrentDay(){
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DATE);
    }
	
    /**
     * 
     * @return TODAY's yyyymmdd
     *      EX: 20140706
     */
    public static String getCurrentDateStringInTimeZone(){
        // Year, month and day all come from this one Time read, so they name the same day.
        Time nowTime = new Time(Time.getCurrentTimezone());
        nowTime.setToNow();
        String currYear, currMonth, currDay, todayDateStringIn;
        currYear = String.valueOf(nowTime.year);

        /**
         * Month
         * this value is start from 1. 
         */
        int currMonth_temp = nowTime.month + 1;
        // Zero padding keeps the result at eight characters, e.g. month 7 becomes "07".
        if(currMonth_temp <=9)
            currMonth = "0" + String.valueOf(currMonth_temp);
        else
            currMonth = String.valueOf(currMonth_temp);
        if(nowTime.monthDay <=9)
            currDay = "0" + String.valueOf(nowTime.monthDay);
        else
            currDay = String.valueOf(nowTime.monthDay);
        // Example: year 2014, month 7 and day 6 give "20140706".
        todayDateStringIn = currYear+currMonth+currDay;

        return todayDateStringIn;

    }

    public static Calendar timeStringToCalendar(String timeString)
    {

        Calendar toReturn = null;


        // Always returns null whatever timeString is given.
        return toReturn;
    }
}
