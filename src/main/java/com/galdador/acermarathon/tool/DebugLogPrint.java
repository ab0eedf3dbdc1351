package com.galdador.acermarathon.tool;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.galdador.acermarathon.tool.exception.InputArgumentsErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This is for printing debug log
 * */
public class DebugLogPrint {
    private final static String TAG_THIS_CLASS = "DebugLogPrint";
    /**
     * Debug Switch
     */

    /** if print DEBUG message. */
    private static boolean PRINT_DEBUG_MSG = true;
    /** if print Info message. */
    private static boolean PRINT_INFO_MSG = false;

    /**
     * While false, debugToast shows nothing.
     */
    private static boolean TOAST_DEBUG_SHOW = false;	//for self test

    public static void setPRINT_DEBUG_MSG(boolean toPrint){
        PRINT_DEBUG_MSG = toPrint;
    }

    public static boolean getPRINT_DEBUG_MSG(){
        return PRINT_DEBUG_MSG;
    }

    public static void setPRINT_INFO_MSG(boolean toPrint){
        PRINT_INFO_MSG = toPrint;
    }

    public static boolean getPRINT_INFO_MSG(){
        return PRINT_INFO_MSG;
    }

    public static void debugToast(Context context, String debugmsg){
        if(TOAST_DEBUG_SHOW)
            Toast.makeText(context, debugmsg, Toast.LENGTH_LONG).show();
    }

    /** use for exception */
    public static void e(String tage, String msg, Exception e) {
        Log.e(tage, msg);
        // The stack trace goes to standard error, not through Log, and is printed even when debug
        // messages are off.
        e.printStackTrace();
    }

    public static void eNoException(String tage, String msg) {
        Log.e(tage, msg);
    }

    public static void d(String tage, String msg) {
        if (PRINT_DEBUG_MSG)
            Log.d(tage, msg);
    }

    public static void d(String tage, String msg, Exception e) {
        if (PRINT_DEBUG_MSG) {
            Log.d(tage, msg);
            e.printStackTrace();
        }
    }

    public static void i(String tage, String msg) {
        // Info messages are written with Log.d, not Log.i, and only when PRINT_INFO_MSG is set.
        if (PRINT_INFO_MSG)
            Log.d(tage, msg);
    }

    public static void i(String tage, String msg, Exception e) {
        if (PRINT_INFO_MSG) {
            Log.d(tage, msg);
            e.printStackTrace();
        }
    }

    /**
     * Return current stack.
     * @return The stack string
     */
    public static String getCurrentStackString(){
        StringWriter sw = new StringWriter();
        // A new Throwable captures the call stack at this point, and this method's own frame sits
        // at its top.
        Throwable t = new Throwable();
        t.printStackTrace(new PrintWriter(sw));
        return "Current Stack:\n" + sw.toString();
    }

    /**
     * print current stack with system err from Exception.
     */
    public static void printCurrentStackAsError(){
        new Exception().printStackTrace();
    }


    /**
     * checkNull and checkEmpty: if both are false, nothing will happen.
     * @param checkNull to deter null or not
     * @param checkEmpty to deter empty or not
     * @param objByTypeAny  This is object, please set all the arguments that you hope to check.
     * @throws InputArgumentsErrorException, if both checkNull and checkEmpty are false, nothing check, and return. (no exception)
     */
    public static void checkArguments(boolean checkNull, boolean checkEmpty, Object... objByTypeAny) throws InputArgumentsErrorException{
        // With both checks off the method returns at once and never throws.
        if(checkNull == false && checkEmpty == false){
            DebugLogPrint.d(TAG_THIS_CLASS, "You turn off all the check. Is this correct?");
            return;
        }
        if(objByTypeAny == null){
            Log.e(TAG_THIS_CLASS, "Weird, the arguments == null");
            if(PRINT_DEBUG_MSG == true){
                // The exception is thrown only while PRINT_DEBUG_MSG is true; otherwise a null
                // array is only logged.
                throw new InputArgumentsErrorException("arguments == null");
            }
            return ;
        }

        boolean returnValue = true;
        for(int i=0; i<=(objByTypeAny.length-1); i++){
            /** Check null */
            if(checkNull == true){
                if(objByTypeAny[i] == null){
                    Log.e(TAG_THIS_CLASS, "Argument is null. Index:" + (i+1) + "Call Stack: " + DebugLogPrint.getCurrentStackString());
                    returnValue = false;
                    // A null argument skips the empty check, which would otherwise throw
                    // NullPointerException on equals.
                    continue;
                }
            }

            /** Check empty (String to do..)*/
            if(checkEmpty == true){

                // If checkNull is false, a null element throws NullPointerException here. Only
                // objects equal to "" count as empty.
                if(objByTypeAny[i].equals("")){
                    Log.e(TAG_THIS_CLASS, "Argument is empty. Index:" + (i+1)+"Call Stack: " + DebugLogPrint.getCurrentStackString());
                    returnValue = false;
                    continue;
                }
            }
        }

        if(returnValue == false)
        {
            if(PRINT_DEBUG_MSG == true){
                // Every argument is checked and logged first; a single exception is thrown at the
                // end, again only while PRINT_DEBUG_MSG is true.
                throw new InputArgumentsErrorException("checkArguments fail.");
                //if you see this message, maybe means the arguments given to method has null data.
            }
        }

    }
}
