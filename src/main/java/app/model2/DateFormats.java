/*
 * Hands out lazily created SimpleDateFormat instances, one per pattern, held in static fields so
 * that repeated calls return the same object. Each getter builds its formatter on first use with
 * the default locale; the two UTC getters also fix the zone to GMT+0. clearCache drops the cached
 * instances, so the next calls rebuild them with the default locale and time zone current at that
 * time. formatTime instead builds a locale-specific pattern on newer Android versions.
 */
package app.model2;

import android.os.Build;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract  class DateFormats {
    private static SimpleDateFormat fullFormat;
    private static SimpleDateFormat utcFullFormat;
    private static  SimpleDateFormat utcDateTimeFormat;
    private static  SimpleDateFormat timeOfDayFormat;
    private static  SimpleDateFormat localeFormat;
    private static  SimpleDateFormat dateFormat;
    private static  SimpleDateFormat underscoreDateFormat;
    private static  SimpleDateFormat timeFormat;
    private static  SimpleDateFormat fileNameFormat;
    private static  SimpleDateFormat minuteFormat;
    private static  SimpleDateFormat cachedFormat;

    /**
     * Nulls all eleven cached fields, so each getter creates a new formatter on its next call.
     */
    public static void clearCache()
    {
        fullFormat =  null;
        utcFullFormat =  null;
        utcDateTimeFormat =  null;
        timeOfDayFormat =  null;
        localeFormat =  null;
        dateFormat =  null;
        underscoreDateFormat =  null;
        timeFormat =  null;
        fileNameFormat =  null;
        minuteFormat =  null;
        cachedFormat =  null;
    }


    /**
     * Asks Android to arrange the month, day, year and 12-hour time fields named by the skeleton
     * into the order and separators preferred by the given locale.
     */
    public static String getBestDatePattern(Locale locale) {
        return DateFormat.getBestDateTimePattern(locale, "MM/dd/yyyy hh:mm:ss");
    }

    public static SimpleDateFormat getFullFormat()
    {
        if( fullFormat == null)
            fullFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS z");

        return fullFormat;

    }

    public static SimpleDateFormat getMinuteFormat()
    {
        if( minuteFormat == null)
            minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        return minuteFormat;

    }

    public static SimpleDateFormat getUtcFullFormat()
    {

        if( utcFullFormat == null)
        {
            utcFullFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS z");

              // With the zone fixed to GMT+0, a given instant formats the same way on every
              // device, unlike getFullFormat, which uses the device zone.
              utcFullFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        }

        return utcFullFormat;

    }

    public static SimpleDateFormat getDateFormat()
    {

        if( dateFormat == null)
        {
            dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        }

        return dateFormat;
    }

    public static SimpleDateFormat getFileNameFormat()
    {
        if( fileNameFormat == null)
        {
            // Uses digits only, with one underscore between date and time, so a four-digit year
            // always gives 15 characters.
            fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        }

        return fileNameFormat;

    }

    public static SimpleDateFormat getTimeFormat()
    {
        if( timeFormat == null)
        {
            timeFormat = new SimpleDateFormat("HH_mm_ss_SSS");
        }

        return timeFormat;
    }

    public static SimpleDateFormat getUnderscoreDateFormat()
    {
        if( underscoreDateFormat == null)
        {
            underscoreDateFormat = new SimpleDateFormat("yyyy_MM_dd");
        }

        return underscoreDateFormat;
    }


    public static SimpleDateFormat getUtcDateTimeFormat()
    {
        if( utcDateTimeFormat == null)
        {
            utcDateTimeFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

              utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }

        return utcDateTimeFormat;
    }

    public static SimpleDateFormat getTimeOfDayFormat()
    {
      if( timeOfDayFormat == null)
        timeOfDayFormat = new SimpleDateFormat("a h:mm");

       return  timeOfDayFormat;

    }

    public static String formatTime(Locale locale, long time) {
                SimpleDateFormat fmtDateUtility;

        // The best-pattern lookup is used only from API 18 (JELLY_BEAN_MR2), and a new formatter
        // is built on each such call. Older devices reuse the cached UTC date-time format, so
        // their output is in GMT+0 with a fixed yyyy-MM-dd HH:mm:ss layout, while newer devices
        // use the default zone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fmtDateUtility = new SimpleDateFormat(getBestDatePattern(locale));
        }
        else
            fmtDateUtility = DateFormats.getUtcDateTimeFormat();

        return fmtDateUtility.format(new Date( time));
    }
}
