/*
 * Formats the abbreviated day-of-week name for a date in the default locale, optionally
 * lowercased, and returns an empty string for a null date.
 */
package com.melnero.utility.date;

import java.util.Date;

public class DateUtils
    {
    public static String getDow(Date aDate, boolean aLowerCase)
        {
        String dow = "";

        if(aDate != null)
            {
            dow = String.format("%1$ta", aDate);

            if(aLowerCase == true)
                dow = dow.toLowerCase();
            }

        return dow;
        }
    }
