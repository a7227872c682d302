package Zenrovik;

/**
 * Month lengths for CalendarView: the Persian (Jalali) months and the tabular Hijri months.
 */
final class PersianCalendar {

    /**
     * Hijri month lengths, 1-based month m at index m - 1. The tabular calendar HijriDate computes
     * alternates 30 and 29 days; the 12th month has 30 days only in a leap year, which this table
     * does not know, so it holds 29. CalendarView reads no more event lines than this.
     */
    static int[] hijriMonthLengths = {30, 29, 30, 29, 30, 29, 30, 29, 30, 29, 30, 29};

    /**
     * Days in Persian month 1..12 of the given year: 31 for months 1-6, 30 for months 7-11, and
     * 29 for month 12, or 30 in a leap year. A year is leap by the 33-year rule that
     * CalendarDate.convertFromJalali counts with: the leap days before year y are
     * (n / 33) * 8 + (n % 33 + 3) / 4 with n = y - 979, so y is leap when that count grows
     * between y and y + 1. For example, 1399 and 1403 are leap years and 1400 is not.
     */
    static int daysInMonth(int year, int month) {
        if (month <= 6)
            return 31;
        if (month <= 11)
            return 30;
        long n = year - 979;
        long before = (n / 33) * 8 + (n % 33 + 3) / 4;
        long after = ((n + 1) / 33) * 8 + ((n + 1) % 33 + 3) / 4;
        return after > before ? 30 : 29;
    }
}
