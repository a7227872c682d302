package Zenrovik;

public final class HijriDate {
    private long day;
    private long month;
    private long year;

    // Converts a Gregorian date to the Hijri calendar through its Julian day number.
    public HijriDate(int day, int month, int year) {
        // Worked example: 1 January 2000 gives Julian day 2451545, which converts to day 24, month
        // 9, year 1420.
        long julianDay = 1461L * (year + 4800L + (month - 14L) / 12L) / 4L
                + 367L * (month - 2L - 12L * ((month - 14L) / 12L)) / 12L - 3L * ((year + 4900L + (month - 14L) / 12L) / 100L) / 4L
                + day - 32075L;
        long shifted = julianDay - 1948440L + 10632L;
        long cycle = (shifted - 1L) / 10631L;
        long dayInCycle = shifted - 10631L * cycle + 354L;
        // Integer division is the point of these terms: each quotient is 0 or 1 and switches a
        // term on or off.
        long yearInCycle = (10985L - dayInCycle) / 5316L * (50L * dayInCycle / 17719L) + dayInCycle / 5670L * (43L * dayInCycle / 15238L);
        long dayOfYear = dayInCycle - (30L - yearInCycle) / 15L * (17719L * yearInCycle / 50L) - yearInCycle / 16L * (15238L * yearInCycle / 43L) + 29L;
        this.month = 24L * dayOfYear / 709L;
        this.day = dayOfYear - 709L * this.month / 24L;
        this.year = 30L * cycle + yearInCycle - 30L;
    }

    public final long getDay() {
        return this.day;
    }

    public final long getMonth() {
        return this.month;
    }

    public final long getYear() {
        return this.year;
    }

    /**
     * Rolls over by at most one month, and the year with it. A day above 30 keeps its
     * remainder mod 30, e.g. 28 + 5 gives day 3 of the next month. A day below 1 counts back from
     * 29.
     */
    public final void addDays(int days) {
        this.day += days;
        if (this.day > 30L) {
            this.day %= 30L;
            this.month += 1L;
            if (this.month > 12L) {
                this.month = 1L;
                this.year += 1L;
            }
            return;
        }
        if (this.day < 1L) {
            this.day = 29L + this.day;
            this.month -= 1L;
            if (this.month < 1L) {
                this.month = 12L;
                this.year -= 1L;
            }
        }
    }
}
