/*
 * Tests that the settings screen writes its rows into the one mainRS record and that a restart
 * reads them back into MBook and the calendar. Each test starts the phone, moves the settings rows
 * with key presses and checks the record after saving, either by driving the screen or by seeding
 * the record before a restart.
 */
package Zenrovik;

import static Zenrovik.CalendarTest.get;
import static Zenrovik.CalendarTest.line;
import static Zenrovik.CalendarTest.resource;
import static Zenrovik.CalendarTest.sheetTimes;
import static Zenrovik.CalendarTest.times;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The settings screen (shelf entry 6): its rows are kept in the single mainRS record. */
public class SettingsTest {

    /**
     * Reads the first record as text in the platform charset; opening with create false means the
     * store must already exist.
     */
    static String record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mainRS", false);
        String record = new String(store.enumerateRecords(null, null, false).nextRecord());
        store.closeRecordStore();
        return record;
    }

    @Test
    public void aHijriOffsetAndCityChosenSurviveARestartAndReachTheCalendar() throws Exception {
        Phone.start();
        Phone.openEntry(6);
        // Eleven presses reach the CALCAL row, and then right raises it by one.
        for (int row = 0; row < 11; row++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT, Phone.DOWN); // CALCAL +1, then the city row
        // The city starts at 26, the default record's last field, so 26 lefts bring it to 0.
        for (int city = 26; city > 0; city--) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertNotNull("the saved popup", Phone.canvas.popupView);
        assertTrue(record(), record().endsWith(":1:1:0:")); // CALCAL, SECURITY, CITY

        Phone.restart();
        assertEquals(0, MBook.CITY);
        assertEquals(1, MBook.CALCAL);
        Phone.openEntry(13);
        CalendarView view = Phone.canvas.calendarView;
        LocalDate today = LocalDate.now();
        // Today's Hijri date plus one day, matching the CALCAL offset of 1 just saved.
        HijriDate hijri = new HijriDate(today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        hijri.addDays(1);
        assertEquals(String.format("%d/%02d/%02d", hijri.getYear(), hijri.getMonth(), hijri.getDay()),
                line(view, "lunarGlyphs"));
        int month = (Integer) get(view, "viewMonth"), day = (Integer) get(view, "viewDay");
        String shown = sheetTimes(CalendarTest.openTimes(view));
        // The times shown match 1.dat and differ from 27.dat, so the city change reached the
        // calendar.
        assertEquals(times(resource("/cal/times/1.dat"), month, day), shown);
        assertNotEquals(times(resource("/cal/times/27.dat"), month, day), shown);
    }

    @Test
    public void turningTheReadingClockOffAsksFirstAndZeroesTheReadingTime() throws Exception {
        Phone.start();
        // Deleting and recreating leaves the seeded record as the only one, which record() reads.
        RecordStore.deleteRecordStore("mainRS");
        RecordStore store = RecordStore.openRecordStore("mainRS", true);
        byte[] clockOn = "0:511:1:1:1:1:0:0:1:2:1:2:3:1:0:0:1:26:".getBytes(); // SHOWTIME 1, read 1:02:03
        store.addRecord(clockOn, 0, clockOn.length);
        store.closeRecordStore();
        Phone.restart();
        Phone.openEntry(6);
        SettingsCanvas settings = Phone.canvas.settingsCanvas;
        // Seven presses reach the reading clock row.
        for (int row = 0; row < 7; row++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(settings.dialogOpen);
        Phone.press(Phone.LEFT_SOFT); // keep it on
        assertTrue((Boolean) get(settings, "showTimeFlag"));
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT); // turn it off
        assertFalse((Boolean) get(settings, "showTimeFlag"));
        // The flag is off but nothing is written until the right soft key saves.
        assertEquals(new String(clockOn), record());
        Phone.press(Phone.RIGHT_SOFT);
        // Field 9 drops from 1 to 0, and the read time 1:02:03 in fields 11 to 13 becomes 0:0:0.
        assertEquals("0:511:1:1:1:1:0:0:0:2:0:0:0:1:0:0:1:26:", record());
    }
}
