package Zenrovik;

import java.lang.reflect.Field;
import org.junit.Test;

public class ExploreCalTest {
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    static String glyphs(int[] g) {
        StringBuilder b = new StringBuilder();
        for (int i = g.length - 1; i >= 0; i--) {
            int c = g[i];
            b.append(c == 0xe4 ? "/" : c == 216 ? "0" : String.valueOf(c - 206));
        }
        return b.toString();
    }
    static void dump(String what) throws Exception {
        CalendarView v = Phone.canvas.calendarView;
        System.out.println(what + ": mode=" + GameCanvas.currentMode + " view=" + get(v, "viewYear") + "/" + get(v, "viewMonth") + "/" + get(v, "viewDay")
            + " cursor=" + get(v, "cursorDay") + " dim=" + get(v, "daysInMonth") + " wd=" + get(v, "viewWeekday")
            + " greg=" + glyphs((int[]) get(v, "gregorianGlyphs")) + " hij=" + glyphs((int[]) get(v, "lunarGlyphs"))
            + " hol=" + get(v, "holidayDays") + " codes=" + get(v, "charCodes") + " markers=" + get(v, "markerIndexes")
            + " events=" + ((java.util.Vector) get(v, "eventTexts")).size() + " started=" + GameCanvas.started);
    }
    @Test
    public void explore() throws Exception {
        Phone.start();
        for (int i = 0; i < 13; i++) Phone.keys(Phone.RIGHT);
        Phone.keys(Phone.FIRE);
        Phone.waitUntil("calendar", () -> GameCanvas.currentMode == 18 && GameCanvas.started);
        dump("open");
        for (int i = 0; i < 5; i++) Phone.keys(Phone.LEFT);
        dump("5 left");
        Phone.keys('5');
        dump("5");
        Phone.keys('7', '7', '7');
        dump("777");
        Phone.keys('3');
        dump("3");
        Phone.keys('5');
        Phone.keys(Phone.FIRE);
        System.out.println("menu " + get(Phone.canvas.calendarView, "menuOpen"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        System.out.println("detail " + get(Phone.canvas.calendarView, "showingDetail"));
        byte[] buf = (byte[]) get(Phone.canvas.calendarView, "calendarBuffer");
        StringBuilder b = new StringBuilder();
        for (byte x : buf) b.append(String.format("%02x", x & 255));
        System.out.println(b);
        Phone.keys(Phone.LEFT_SOFT);
        System.out.println("after 1 soft detail " + get(Phone.canvas.calendarView, "showingDetail"));
        Phone.keys(Phone.LEFT_SOFT);
        System.out.println("after 2 soft detail " + get(Phone.canvas.calendarView, "showingDetail"));
    }
}
