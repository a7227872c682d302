/*
 * Checks CalendarDate in both directions, from Gregorian fields to Persian ones and from Persian
 * back through convertFromJalali, on hand-worked dates. The dates sit around Nowruz, the leap 30th
 * of Esfand, the Shahrivar-to-Mehr change and the end of December. HijriDate is checked for its
 * conversion and for addDays across a month boundary. The default zone is UTC for the whole class,
 * because CalendarDate reads its fields in the default zone.
 */
package Zenrovik;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Persian, Gregorian and Hijri conversions the calendar job draws, on dates worked out by hand. */
public class CalendarDateTest {

    @BeforeClass
    public static void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private static String persian(int year, int month, int day) {
        // The helper takes a 1-based month and the constructor a 0-based one, so persian(2024, 3,
        // 20) passes month 2.
        CalendarDate date = new CalendarDate(year, month - 1, day);
        return date.persianYear + "/" + date.persianMonth + "/" + date.persianDay;
    }

    private static String gregorian(int year, int month, int day) {
        CalendarDate date = new CalendarDate();
        date.convertFromJalali(year, month, day);
        return date.year + "-" + date.month + "-" + date.day;
    }

    @Test
    public void gregorianToPersianAcrossNowruzAndTheLeapEsfand() {
        assertEquals("1402/12/29", persian(2024, 3, 19));
        assertEquals("1403/1/1", persian(2024, 3, 20));
        assertEquals("1403/12/30", persian(2025, 3, 20)); // 1403 is a leap year
        assertEquals("1404/1/1", persian(2025, 3, 21));
        assertEquals("1403/6/31", persian(2024, 9, 21));
        assertEquals("1403/7/1", persian(2024, 9, 22));
        assertEquals("1378/12/10", persian(2000, 2, 29));
        // a zone a day ahead of UTC, where the date is always a day later than in UTC
        TimeZone.setDefault(new java.util.SimpleTimeZone(24 * 3600000, "ahead"));
        // The fields are still read as that local date, so it is Nowruz here too.
        assertEquals("1403/1/1", persian(2024, 3, 20));
        // The default zone is global to the JVM, so it is reset for the tests that run later.
        utc();
    }

    @Test
    public void theLastDaysOfDecemberStayInTheirYear() {
        // December falls after Nowruz, so 2027-01-01 is still in 1405, not 1406.
        assertEquals("1403/10/11", persian(2024, 12, 31));
        assertEquals("1405/9/26", persian(2026, 12, 17));
        assertEquals("1405/10/11", persian(2027, 1, 1));
    }

    @Test
    public void persianToGregorian() {
        assertEquals("2025-3-20", gregorian(1403, 12, 30));
        assertEquals("2025-3-21", gregorian(1404, 1, 1));
        assertEquals("2024-9-22", gregorian(1403, 7, 1));
        assertEquals("1600-3-20", gregorian(979, 1, 1));
    }

    @Test
    public void hijriDate() {
        // The arguments are the Gregorian day, month and year; 11 March 2024 gives 1 Ramadan
        // (month 9) 1445.
        HijriDate date = new HijriDate(11, 3, 2024);
        assertEquals("1/9/1445", date.getDay() + "/" + date.getMonth() + "/" + date.getYear());
        date = new HijriDate(1, 1, 2000);
        assertEquals("24/9/1420", date.getDay() + "/" + date.getMonth() + "/" + date.getYear());
    }

    @Test
    public void hijriAddDaysRollsOneMonthEitherWay() {
        HijriDate date = new HijriDate(11, 3, 2024); // 1 Ramadan 1445
        date.addDays(-2);
        assertEquals("28/8", date.getDay() + "/" + date.getMonth());
        date.addDays(5);
        assertEquals("3/9", date.getDay() + "/" + date.getMonth());
    }
}
