package Zenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Vector;

import org.junit.Test;

/** The calendar (shelf entry 13) as the user drives it, and the date rules it rests on. */
public class CalendarTest {

    static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static int number(Object view, String name) throws Exception {
        return (Integer) get(view, name);
    }

    /** A date line of the header: its glyphs are drawn right to left, so read them backwards. */
    static String line(Object view, String name) throws Exception {
        int[] glyphs = (int[]) get(view, name);
        StringBuilder text = new StringBuilder();
        for (int i = glyphs.length - 1; i >= 0; i--) {
            text.append(glyph(glyphs[i]));
        }
        return text.toString();
    }

    /** Digit glyphs 207..215 are 1..9 and 216 is 0; 228 '/', 233 ':', 243 a space. */
    static char glyph(int code) {
        code &= 255;
        return code == 216 ? '0' : code >= 207 && code <= 215 ? (char) ('1' + code - 207)
                : code == 228 ? '/' : code == 233 ? ':' : code == 243 ? ' ' : '?';
    }

    static String text(byte[] bytes, int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            text.append(glyph(bytes[i]));
        }
        return text.toString();
    }

    static String slashed(LocalDate date) {
        return String.format("%d/%02d/%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    static byte[] resource(String path) throws Exception {
        InputStream in = CalendarTest.class.getResourceAsStream(path);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    /** The sheet's six times, first line first, as the times file holds them for a Persian day. */
    static String times(byte[] file, int month, int day) {
        int at = 24 * ((month - 1) * 30 + Math.min(month - 1, 6) + day - 1);
        StringBuilder text = new StringBuilder();
        for (int k = 5; k >= 0; k--) {
            text.append(text(file, at + 4 * k + 2, at + 4 * k + 4)).append(':')
                    .append(text(file, at + 4 * k, at + 4 * k + 2)).append(' ');
        }
        return text.toString();
    }

    static String sheetTimes(byte[] sheet) {
        StringBuilder text = new StringBuilder();
        for (int at = 51; at <= 141; at += 18) {
            text.append(text(sheet, at, at + 5)).append(' ');
        }
        return text.toString();
    }

    /** Opens the select menu's second row, the day's times, and returns the sheet. */
    static byte[] openTimes(Object view) throws Exception {
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue((Boolean) get(view, "showingDetail"));
        return (byte[]) get(view, "calendarBuffer");
    }

    @Test
    public void opensOnTodayMovesAcrossMonthsAndYearsAndShowsHolidaysEventsAndTimes() throws Exception {
        Phone.start();
        Phone.openEntry(13);
        assertEquals(18, GameCanvas.currentMode);
        CalendarView view = Phone.canvas.calendarView;

        // today's month, today marked, and today's Persian, Gregorian and Hijri dates
        LocalDate today = LocalDate.now();
        int day = number(view, "viewDay"), month = number(view, "viewMonth"), year = number(view, "viewYear");
        assertEquals(day, number(view, "highlightDay"));
        CalendarDate gregorian = new CalendarDate();
        gregorian.convertFromJalali(year, month, day);
        assertEquals(today, LocalDate.of((int) gregorian.year, (int) gregorian.month, (int) gregorian.day));
        assertEquals(slashed(today), line(view, "gregorianGlyphs"));
        HijriDate hijri = new HijriDate(today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        assertEquals(String.format("%d/%02d/%02d", hijri.getYear(), hijri.getMonth(), hijri.getDay()),
                line(view, "lunarGlyphs"));

        // day by day back across the start of the month, and forward again
        for (int i = 0; i < day; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(month == 1 ? 12 : month - 1, number(view, "viewMonth"));
        assertEquals(number(view, "daysInMonth"), number(view, "viewDay"));
        assertEquals(slashed(today.minusDays(day)), line(view, "gregorianGlyphs"));
        Phone.press(Phone.LEFT);
        assertEquals(month, number(view, "viewMonth"));
        assertEquals(1, number(view, "viewDay"));

        // month by month into the first month of the next year, which starts at Nowruz
        while (number(view, "viewYear") == year) {
            Phone.press('7');
        }
        assertEquals(1, number(view, "viewMonth"));
        assertTrue(line(view, "gregorianGlyphs").matches((today.getYear() + 1) + "/03/2[01]"));
        assertEquals(31, number(view, "daysInMonth"));
        assertEquals(31, ((Vector) get(view, "eventTexts")).size());

        // the year keys show the holidays and events that moving by months shows
        Phone.press('1');
        Object byYear = get(view, "holidayDays").toString() + get(view, "eventTexts");
        Phone.press('9', '7');
        assertEquals(get(view, "holidayDays").toString() + get(view, "eventTexts"), byYear);
        Phone.press('3');

        // from day 31 into a shorter month and back, the day kept; then day 7 of Farvardin
        for (int i = 1; i < 31; i++) Phone.press(Phone.LEFT);
        Phone.press('9');
        assertEquals(12, number(view, "viewMonth"));
        Phone.press('7');
        assertEquals(31, number(view, "viewDay"));
        for (int i = 31; i > 7; i--) Phone.press(Phone.RIGHT);
        // day 7: a holiday in the grid, its text on the event line
        assertTrue(((Vector) get(view, "holidayDays")).contains("7"));
        byte[] esh = resource("/cal/esh1.dat");
        Vector codes = (Vector) get(view, "charCodes");
        for (int i = 0, record = 1, at = 0; record <= 7; i++) {
            if (esh[i] == -14 || esh[i] == -26) {
                record++;
            } else if (record == 7) {
                assertEquals(String.valueOf(esh[i] & 255), codes.elementAt(at++));
            }
        }

        // the day's times sheet: the date with one-digit day and month, and the default city's times
        byte[] sheet = openTimes(view);
        assertEquals("7 /1 /" + (year + 1), text(sheet, 28, 38));
        assertEquals(times(resource("/cal/times/27.dat"), 1, 7), sheetTimes(sheet));
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.currentMode);
    }

    @Test
    public void aLongEventScrollsThenHandsOverToTheNextEvent() throws Exception {
        // Farvardin 10 holds a first event wider than the strip, then a second one
        Phone.start();
        Phone.openEntry(13);
        CalendarView view = Phone.canvas.calendarView;
        int day = number(view, "viewDay");
        for (; day < 10; day++) {
            Phone.press(Phone.LEFT);
        }
        for (; day > 10; day--) {
            Phone.press(Phone.RIGHT);
        }
        while (number(view, "viewMonth") != 1) {
            Phone.press('7');
        }
        Phone.canvas.serviceRepaints();
        Phone.waitUntil("the line to scroll", () -> number(view, "scrollX") > GameCanvas.screenWidth - 10);
        assertEquals(0, number(view, "eventIndex"));
        Phone.waitUntil("the next event", () -> number(view, "eventIndex") == 1);
    }

    @Test
    public void persianLeapYearsAndMonthLengthsAgreeWithTheConversion() {
        int[] leap = {1370, 1375, 1379, 1383, 1387, 1391, 1395, 1399, 1403, 1408, 1412, 1416, 1420};
        for (int year = 1370, next = 0; year <= 1420; year++) {
            boolean isLeap = next < leap.length && leap[next] == year;
            if (isLeap) {
                next++;
            }
            assertEquals("Esfand " + year, isLeap ? 30 : 29, PersianCalendar.daysInMonth(year, 12));
            // the last month ends the day before the next Nowruz that CalendarDate gives
            CalendarDate first = new CalendarDate(), nowruz = new CalendarDate();
            first.convertFromJalali(year, 12, 1);
            nowruz.convertFromJalali(year + 1, 1, 1);
            assertEquals(PersianCalendar.daysInMonth(year, 12),
                    LocalDate.of((int) nowruz.year, (int) nowruz.month, (int) nowruz.day).toEpochDay()
                    - LocalDate.of((int) first.year, (int) first.month, (int) first.day).toEpochDay());
        }
        for (int month = 1; month <= 11; month++) {
            assertEquals(month <= 6 ? 31 : 30, PersianCalendar.daysInMonth(1403, month));
            assertEquals(month <= 6 ? 31 : 30, PersianCalendar.daysInMonth(1404, month));
        }
    }

    @Test
    public void theCalcalShiftCarriesTheHijriMonthAndYear() {
        HijriDate date = new HijriDate(15, 6, 2026); // 29 Dhu al-Hijjah 1447, a 30-day month
        date.addDays(2);
        assertEquals("1448/1/1", date.getYear() + "/" + date.getMonth() + "/" + date.getDay());
        date = new HijriDate(6, 6, 2027); // 1 Muharram 1449, after a 29-day Dhu al-Hijjah
        date.addDays(-1);
        assertEquals("1448/12/29", date.getYear() + "/" + date.getMonth() + "/" + date.getDay());
        date = new HijriDate(17, 12, 2026); // 7 Rajab 1448
        date.addDays(-2);
        assertEquals("1448/7/5", date.getYear() + "/" + date.getMonth() + "/" + date.getDay());
    }
}
