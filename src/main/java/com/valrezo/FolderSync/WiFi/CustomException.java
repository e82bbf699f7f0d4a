/*
 * Exception carrying a message, a numeric location code, an error class and an optional wrapped
 * exception, plus static helpers that turn a stack trace into text. The user-facing text is the
 * full trace only when logging is on and a cause is present.
 */
package com.valrezo.FolderSync.WiFi;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.valrezo.tools.Logger;

public class CustomException
    extends Exception
{

    private static final long serialVersionUID = 6947418807687539713L;
    static final String NEW_LINE = System.getProperty("line.separator");
    public String mMessage = null;
    public int mLocation = 0;
    public int mClass = -1;
    public Exception mE = null;

    public CustomException(String message, int location, int errorClass)
    {
        mMessage = message;
        mLocation = location;
        mClass = errorClass;
    }

    public CustomException(int location, int errorClass, Exception e)
    {
        // The message comes from the cause's toString, so e must not be null here.
        mMessage = e.toString();
        mLocation = location;
        mClass = errorClass;
        mE = e;
    }

    public CustomException(String message, int location, int errorClass, Exception e)
    {
        mMessage = message;
        mLocation = location;
        mClass = errorClass;
        mE = e;
    }

    public String getUserVisibleExplanation()
    {
        // With logging off, or with no cause, the text is the message plus the location, e.g.
        // "Timeout -- Error Code: 12".
        if (Logger.isLoggingEnabled())
        {
            // Show full stack trace to the user
            if (mE != null) return Stack2String(mE);
            return mMessage + " -- Error Code: " + mLocation;

        }
        else
        {
            return mMessage + " -- Error Code: " + mLocation;
        }
    }

    public static String Stack2String(Exception e)
    {
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            sw.flush();
            return sw.toString();

        }
        catch (Exception ex)
        {
            return "bad stack2String";
        }
    }

    public static String GetTopNLinesOfStack(int Nlines, Exception e)
    {
        try
        {
            String B = new String();
            String S = Stack2String(e);
            // Kept lines are joined with no separator, so with Nlines 2 and a five-line trace the
            // first two lines come back run together; a trace of Nlines lines or fewer is returned
            // whole.
            String[] toks = S.split(NEW_LINE);
            if (toks.length > Nlines)
            {
                // reconstruct string
                for (int j = 0; j < Nlines; ++j)
                    B += toks[j];
                S = B;
            }
            return S;
        }
        catch (Exception ex)
        {
            return "bad get top N lines";
        }
    }

}
