/*
 * Converts a Gregorian date to the Jalali calendar and a Jalali date back to Gregorian. The
 * constructor sets the date on a GMT Calendar and passes its epoch milliseconds to
 * convertFromMillis. That method rebuilds the Gregorian date from 365-day years since 1970 with
 * leap-day corrections, then counts days from 1600 to fill the persian fields. convertFromJalali
 * runs the reverse count on its own and fills only year, month and day, so each direction writes
 * its own set of public fields.
 */
package Zenrovik;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts dates between the Gregorian and the Jalali (Persian) calendars.
 */
final class CalendarDate {

    //--------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------
    private long gregYear;
    private long gregMonth;
    private long gregDay;

    /**
     * Day within gregYear while convertFromMillis runs, counted from 0 at first, then shifted by
     * the leap-day counts before it is split into month and day.
     */
    private long dayOfYear;
    private long persianDayOfYear;

    public long persianYear;
    public long persianMonth;
    public long persianDay;

    /**
     * Gregorian result of convertFromJalali, with month counted from 1; the constructor leaves
     * these at 0.
     */
    public long year;
    public long month;
    public long day;
    
    public CalendarDate()
    {
    }

    /**
     * month goes straight to Calendar.MONTH, which counts from 0, so January is 0 here. The date
     * is set in GMT, as convertFromMillis reads it; hour, minute and second keep the current time.
     */
    public CalendarDate(int year, int month, int day)
    {
        long time = 0;
        
        Calendar tmpCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        tmpCal.set(Calendar.DAY_OF_MONTH, day);
        tmpCal.set(Calendar.MONTH, month);
        tmpCal.set(Calendar.YEAR, year);

        Date theDate = tmpCal.getTime();
        time = theDate.getTime();

        this.convertFromMillis(time);
    }

    /**
     * Convert milli seconds to CalendarDate
     * @param time
     */
    private void convertFromMillis(long time)
    {
        int[] daysInGMonths = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] daysInJMonths = new int[]{31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        int i;
        boolean leap = false;
        long totalSecondsInYear = 365*24*3600;

        time /= 1000;

        gregYear = time / totalSecondsInYear; // year

        dayOfYear = (time % totalSecondsInYear) / (24 * 3600); // days

        if (dayOfYear < (gregYear + 1) / 4) // the leap days so far carried the last days of a year into the next
        {
            gregYear--;
            dayOfYear += 365;
        }

        dayOfYear -= ((gregYear - 2) / 4);

        long mod = ((gregYear - 2) % 4);

        if (mod == 0)
        {
            dayOfYear ++;
            leap = true;
        }

        gregYear += 1970;

        mod = dayOfYear; //Days of year

        i = 0;

        // Gives February 29 days in a leap year; in the loop below, a remainder equal to a month's
        // length stays in that month as its last day.
        daysInGMonths[1] += leap ? 1 : 0;

        while (mod > daysInGMonths[i])
        {
            mod -= daysInGMonths[i];
            i++;
        }

        gregDay = mod;
        gregMonth = i + 1;

        {
            // Convert the Gregorian date to a Jalali date
    /* Gregorian & Jalali (Hijri_Shamsi,Solar) Date Equivalents */
            int[] gdaysInGMonths = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            int[] gdaysInJMonths = new int[]{31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

            long gyear = gregYear;
            long gmonth = gregMonth;
            long gday = gregDay;
            long gy = gyear - 1600;
            long gm = gmonth - 1;
            long gd = gday - 1;

            // Days from the start of 1600 to the start of gy: (gy + 3) / 4 counts the years before
            // gy that divide by 4, then century years are taken off and every 400th year is added
            // back.
            long g_day_no = 365 * gy + (int) ((gy + 3) / 4) - (int) ((gy + 99) / 100) + (int) ((gy + 399) / 400);

            for (i = 0; i < gm; i++)
            {
                g_day_no += gdaysInGMonths[i];
            }

            if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0)))
            /* leap and after Feb */
            {
                g_day_no++;
            }

            g_day_no += gd;

            // For 20 March 2000, gy is 400 and g_day_no is 146097 + 59 + 1 + 19 = 146176. That
            // makes j_day_no 146097: 12 blocks of 12053 leave 1461, so jy = 979 + 396 + 4 = 1379
            // with 0 days left, which gives month 1, day 1.
            long j_day_no = g_day_no - 79;

            long j_np = (int) (j_day_no / 12053);
            /* 12053 = 365*33 + 32/4 */
            j_day_no = j_day_no % 12053;

            long jy = 979 + 33 * j_np + 4 * (int) (j_day_no / 1461);
            /* 1461 = 365*4 + 4/4 */

            j_day_no = j_day_no % 1461;

            // In a four-year block only the first year has 366 days; later days lose that extra
            // day before they are split into 365-day years.
            if (j_day_no >= 366)
            {
                jy += (int) ((j_day_no - 1) / 365);
                j_day_no = (j_day_no - 1) % 365;
            }
            // Stopping at i = 11 puts every remaining day in the twelfth month.
            for (i = 0; i < 11 && j_day_no >= gdaysInJMonths[i]; i++)
            {
                j_day_no -= gdaysInJMonths[i];
            }
            long jm = i + 1;
            long jd = j_day_no + 1;

            persianYear = jy;
            persianMonth = jm;
            persianDay = jd;
       }

       this.persianDayOfYear = 0;

       for (i = 1; i < this.persianMonth; i++)
       {
           this.persianDayOfYear += daysInJMonths[i - 1];
       }

       this.persianDayOfYear += this.persianDay;
    }

    public final void convertFromJalali(long jyear, long jmonth, long jday)
    {
        int[] daysInGMonths = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] daysInJMonths = new int[]{31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        // Convert a Jalali date to a Gregorian date
    /* Gregorian & Jalali (Hijri_Shamsi,Solar) Date Equivalents */
        int i=0;
        long jy1 = jyear - 979;
        long jm1 = jmonth - 1;
        long jd1 = jday - 1;

        // Days from the Jalali base year: 365 per year, 8 leap days per full 33 years, and (r + 3)
        // / 4 for the r years of an unfinished 33-year block.
        long j_day_no = 365 * jy1 + (jy1 / 33) * 8 + (jy1 % 33 + 3) / 4;
        for (i = 0; i < jm1; i++) j_day_no += daysInJMonths[i];

        j_day_no += jd1;

        long g_day_no = j_day_no + 79;

        long gy1 = 1600 + 400 * (g_day_no / 146097);
        /* 146097 = 365*400 + 400/4 - 400/100 + 400/400 */
        g_day_no = g_day_no % 146097;

        boolean leap = true;

        // Past the first 36525 days of the 400-year block, the count is moved back a day and split
        // into 36524-day spans. A remainder under 365 lies in a year without February 29, so leap
        // is cleared; otherwise the day is restored so the four-year split below lines up.
        if (g_day_no >= 36525)
        {
            g_day_no--;
            gy1 += 100 * (g_day_no / 36524);
            g_day_no = g_day_no % 36524;

            if (g_day_no >= 365)
            {
                g_day_no++;
            }
            else
            {
                leap = false;
            }
        }

        gy1 += 4 * (g_day_no / 1461);
        g_day_no = g_day_no % 1461;

        if (g_day_no >= 366)
        {
            leap = false;
            g_day_no--;
            gy1 += (int) (g_day_no / 365);
            g_day_no = g_day_no % 365;
        }

        for (i = 0; g_day_no >= daysInGMonths[i] +
                ( (i == 1 && leap==true) ? 1 : 0); i++)
        {
            g_day_no -= daysInGMonths[i] + ( (i == 1 && leap==true) ? 1 : 0);
        }

        // 1379/1/1 gives j_day_no 146097 and g_day_no 146176, which is year 2000 with 79 days
        // left; the loop takes 31 and 29 to leave 19, so the result is 20 March.
        int gm1 = i + 1;
        int gd1 = (int) g_day_no + 1;

        this.year = gy1;
        this.month = gm1;
        this.day = gd1;
    }
}
