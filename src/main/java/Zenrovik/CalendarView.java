/*
 * Shows a Persian month grid with the selected day's Gregorian and Hijri equivalents and a strip
 * of that day's event text, and it handles keypad navigation and a two-item menu. initialize reads
 * today's date, fills the glyph arrays and text lists, and builds the menu. After that, a date
 * change updates the view fields and recomputes daysInMonth and viewWeekday, then refreshes the
 * glyph slots (updateDateGlyphs), the month's record lists (loadDayTexts, which ends in
 * loadEventTexts) and the day's code list (buildCodeList) before a repaint. paint only reads what
 * those steps leave behind, and it starts a scroll or blink timer when the bottom strip needs one;
 * the timer tasks reach this object's state through the static accessors at the end. The menu
 * shows either the day's text or a template from /cal/0.dat with the date, city name and the day's
 * times written into fixed byte slots.
 */
package Zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Persian calendar view with Gregorian and Hijri equivalents, day events, and time table.
 * Displays a month grid with keypad navigation, a scrolling line of the selected day's
 * events, and a menu for viewing the day's detail or times. Date conversion handled by
 * CalendarDate and HijriDate objects.
 */
public final class CalendarView {
    private GameCanvas canvas;
    /**
     * Set true by initialize and cleared by resetInitialized; callers read it through
     * isInitialized.
     */
    private boolean initialized;
    /**
     * offsetX is fixed at 0 by the constructor and added to horizontal anchors. width and height
     * come from the constructor, and height picks one of three layouts: up to 165, from 166 to
     * 240, or taller.
     */
    private int offsetX, width, height;
    /**
     * Shared converter. convertFromJalali overwrites its year, month and day fields, so each
     * method that reads them converts first.
     */
    private CalendarDate calendarDate;

    /**
     * One entry per Persian day record of the shown month, at index day - 1, with null for an
     * empty record.
     */
    private Vector dayTexts;
    /**
     * Hijri event records lined up with the Persian days of the shown month, at index day - 1,
     * filled by loadEventTexts.
     */
    private Vector eventTexts;
    /**
     * The selected day's text as unsigned byte values (0 to 255) held as decimal strings, rebuilt
     * by buildCodeList.
     */
    private Vector charCodes;
    /**
     * Positions in charCodes where each text segment ends, as decimal strings. drawScrollingText
     * and menu item 0 read them.
     */
    private Vector markerIndexes;
    /**
     * Persian day numbers, as strings, whose record ends in -26. loadDayTexts clears the list,
     * both loaders add to it, and paint compares each entry with the day being drawn.
     */
    private Vector holidayDays;
    /**
     * Scratch list that updateDateGlyphs replaces with each encodeNumber result in turn.
     */
    private Vector digitCodes;

    /**
     * A non-null scrollTimer means the strip is scrolling; paint and drawScrollingText check it so
     * a second timer is never started.
     */
    private ListScrollTask scrollTask = null;
    private Timer scrollTimer;
    private NextEventTask blinkTask = null;
    /**
     * Rebuilt by each conversion in updateDateGlyphs and loadEventTexts and read right after it is
     * built.
     */
    private HijriDate hijriDate;
    private Timer blinkTimer;

    /**
     * displayYear and displayMonth as they were in initialize; key '5' restores them.
     */
    private int[] savedYearMonth = new int[2];

    /**
     * Row n holds the glyph codes for the number n, 0 to 31, as one or two codes drawn left to
     * right. paint indexes it by day and by the two year digits.
     */
    private int[][] dayNumberGlyphs = {
        {0xd8}, {0xcf}, {0xd0}, {0xd1}, {0xd2}, {0xd3}, {0xd4}, {0xd5}, {0xd6}, {0xd7},
        {0xcf, 0xd8}, {0xcf, 0xcf}, {0xcf, 0xd0}, {0xcf, 0xd1}, {0xcf, 0xd2}, {0xcf, 0xd3}, {0xcf, 0xd4}, {0xcf, 0xd5}, {0xcf, 0xd6}, {0xcf, 0xd7},
        {0xd0, 0xd8}, {0xd0, 0xcf}, {0xd0, 0xd0}, {0xd0, 0xd1}, {0xd0, 0xd2}, {0xd0, 0xd3}, {0xd0, 0xd4}, {0xd0, 0xd5}, {0xd0, 0xd6}, {0xd0, 0xd7},
        {0xd1, 0xd8}, {0xd1, 0xcf}
    };

    /**
     * Row month - 1 holds that month's title glyph codes from index 1 on. paint draws them right
     * to left and uses index 0, which initialize fills, to center the title.
     */
    private int[][] monthNameGlyphs = {
        {0x00,0x6f,0x1e,0x43,0x1d,0x19,0x81,0x40},
        {0x00,0x07,0x1d,0x19,0x81,0x50,0x7e,0x62,0x0e},
        {0x00,0x5d,0x1e,0x19,0x07,0x19},
        {0x00,0x53,0x82,0x1e},
        {0x00,0x7a,0x1e,0x19,0x07,0x19},
        {0x00,0x61,0x7e,0x1e,0x81,0x44,0x1d},
        {0x00,0x7a,0x7e,0x1e},
        {0x00,0x05,0x4f,0x08,0x3f},
        {0x00,0x05,0x1b,0x1d},
        {0x00,0x19,0x49},
        {0x00,0x4f,0x7e,0x79,0x40},
        {0x00,0x07,0x5f,0x70,0x7c,0x1a}
    };

    /**
     * Seven header glyphs. paint puts entry 6 - col in loop column col, so entry i lands at the
     * same x as the days placed in loop column i.
     */
    private int[] weekdayHeaderGlyphs = {
        0x25, 0x49, 0x19, 0x23, 0x13, 0x0b, 0x11
    };

    /**
     * Ten slots drawn right to left: 0 and 1 hold the day, 3 and 4 the month, and 6 to 9 the year.
     * updateDateGlyphs overwrites those, and slots 2 and 5 keep their initial codes.
     */
    private int[] gregorianGlyphs = {
        0xcf, 0xd8, 0xe4, 0xd2, 0xd8, 0xe4, 0xd1, 0xd8, 0xd8, 0xd8
    };

    /**
     * Same slot layout as gregorianGlyphs, filled with the Hijri date.
     */
    private int[] lunarGlyphs = {
        0xd8, 0xd8, 0xe4, 0xd8, 0xd8, 0xe4, 0xd8, 0xd8, 0xd8, 0xd8
    };

    /**
     * Two rows of glyph codes handed to SelectorPanel in initialize; rows 0 and 1 are the selector
     * indices 0 and 1 that handleKey acts on.
     */
    private short[][] menuData = new short[2][];

    /**
     * Gregorian year, month and day from the device clock, set by readToday. nextMonth and
     * previousMonth then step displayMonth and displayYear by one for each Persian month moved.
     */
    private int displayYear, displayMonth, displayDay;
    /**
     * Length of the shown Persian month from PersianCalendar, recomputed whenever viewYear or
     * viewMonth changes.
     */
    private int daysInMonth;
    /**
     * Value 1 to 7 from weekdayOf for day 1 of the shown month. Row 1 of the grid leaves
     * viewWeekday - 1 cells empty, counted from the right.
     */
    private int viewWeekday;
    /**
     * Today's Persian day while today's month is shown, or -1 after keys '1' and '3' leave it.
     */
    private int highlightDay;
    /**
     * todayYear, todayMonth and todayDay hold today's Persian date from initialize. cursorDay is
     * the selected day; the keys that move the selection change it together with viewDay.
     * eventIndex picks the charCodes segment that the strip shows.
     */
    private int todayYear, cursorDay, eventIndex;
    private int todayMonth;
    /**
     * x where the strip text starts; the text is drawn leftward from it. It is reset to width - 10
     * by stopScroll and before a new scroll timer starts.
     */
    private int scrollX;
    /**
     * How far the strip text has passed the left margin offsetX + 10, computed by
     * drawScrollingText and read by the timer tasks through getTextEndX.
     */
    private int textEndX, todayDay;
    private int gridTop;
    /**
     * cursorX is a scratch pen position for paint and initialize. paint reuses gridOffsetY as the
     * y of the title row, then of the date row, then as the grid's vertical offset.
     */
    private int cursorX, gridOffsetY;
    private int viewYear, viewMonth, viewDay;
    /**
     * firstWeekday is viewWeekday for today's month, which key '5' restores without recomputing.
     * currentWeekday is filled by readToday.
     */
    private int firstWeekday, currentWeekday;
    private int cellWidth, cellHeight;
    private int gridGap = 1;
    private int gridWidth, gridHeight;
    private int gridLeft;
    /**
     * active is false while a menu item's content is shown; paint draws nothing then and the arrow
     * keys do nothing. menuOpen routes keys to the selector panel.
     */
    private boolean active;
    private boolean menuOpen;
    /**
     * Set by drawScrollingText when the text does not fit and no scroll timer runs; paint consumes
     * it and clears it.
     */
    private boolean needsScroll = false;
    /**
     * Mirrors whether blinkTimer exists, so paint does not call startBlink again while it runs.
     */
    private boolean blinkActive = false;
    /**
     * True while textView shows a menu item; paint then only supplies the command label and most
     * keys go to textView.
     */
    private boolean showingDetail = false;
    /**
     * timesData caches the city's times file and calendarBuffer caches the /cal/0.dat template.
     * Both are loaded on the first use of menu item 1 and dropped when the view is left.
     */
    private byte[] timesData = null;
    private byte[] calendarBuffer = null;

    public CalendarView(GameCanvas canvas, int x, int y, int w, int h) {
        this.canvas = canvas;
        this.offsetX = 0;
        this.width = w;
        this.height = h;
        // In pointer mode the pointer panel switches to mode 1 before initialize builds the view
        // state.
        if (GameCanvas.pointerMode) {
            canvas.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        }
        initialize();
    }

    public final void paint(Graphics graphics) {
        // While a menu item is shown, textView draws the content and paint only sets the left
        // command.
        if (showingDetail) {
            if (GameCanvas.pointerMode)
                this.canvas.pointerPanel.setCommands(this.canvas.leftKeyLabel, null, null);
            else
                this.canvas.frameView.drawCommands(graphics, this.canvas.leftKeyLabel, null, null, false);
            return;
        }
        if (!this.active)
            return;

        graphics.setColor(0x76b9);
        graphics.fillRect(0, 0, this.width, this.height);

        // The header band is 40 pixels tall for heights up to 240 and 46 above that.
        if (this.height <= 165) {
            this.gridOffsetY = 40;
            GradientPainter.fillGradient(graphics, 13232120, 4038613, 3, 3, this.width - 6, 40, 0);
        } else if (this.height > 165 && this.height <= 240) {
            this.gridOffsetY = 40;
            GradientPainter.fillGradient(graphics, 13232120, 4038613, 3, 3, this.width - 6, 40, 0);
        } else {
            this.gridOffsetY = 50;
            GradientPainter.fillGradient(graphics, 13232120, 4038613, 3, 3, this.width - 6, 46, 0);
        }

        // From here gridOffsetY is the y of the month title row.
        if (this.height <= 165)
            this.gridOffsetY = -4;
        else if (this.height > 165 && this.height <= 240)
            this.gridOffsetY = -4;
        else
            this.gridOffsetY = 0;

        // The year shows as two digits of viewYear - 1300. For viewYear 1403, yearRem is 103,
        // yearHigh 10 becomes 0 and yearLow is 3, so rows 0 and 3 are drawn, with 3 at the right.
        int yearRem = this.viewYear - 1300;
        int yearHigh = yearRem / 10;
        if (yearHigh == 10) yearHigh = 0;
        int yearLow = yearRem % 10;
        // Starts at the right end of a centered run: half of the month-name width (element 0) plus
        // the two digit widths is added to the screen's middle.
        this.cursorX = this.offsetX + this.width / 2 + (this.monthNameGlyphs[this.viewMonth - 1][0]
                + MBook.fonts.charWidth(this.dayNumberGlyphs[yearLow][0])
                + MBook.fonts.charWidth(this.dayNumberGlyphs[yearHigh][0])) / 2;
        // Glyphs are laid out right to left: each is drawn at cursorX, and then cursorX moves left
        // by its width.
        for (int i = 1; i < this.monthNameGlyphs[this.viewMonth - 1].length; ++i) {
            MBook.fonts.drawGlyph(graphics, this.cursorX, this.gridOffsetY, this.monthNameGlyphs[this.viewMonth - 1][i]);
            this.cursorX -= MBook.fonts.charWidth(this.monthNameGlyphs[this.viewMonth - 1][i]);
        }
        // A 5-pixel gap separates the month name from the year digits.
        this.cursorX -= 5;
        MBook.fonts.drawGlyph(graphics, this.cursorX, this.gridOffsetY, this.dayNumberGlyphs[yearLow][0]);
        this.cursorX -= MBook.fonts.charWidth(this.dayNumberGlyphs[yearLow][0]);
        MBook.fonts.drawGlyph(graphics, this.cursorX, this.gridOffsetY, this.dayNumberGlyphs[yearHigh][0]);

        // gridOffsetY is now the y of the date row. The Gregorian slots start at offsetX + 60, 80
        // or 100 and run leftward.
        if (this.height <= 165) {
            this.gridOffsetY = 18;
            this.cursorX = this.offsetX + 60;
        } else if (this.height > 165 && this.height <= 240) {
            this.gridOffsetY = 18;
            this.cursorX = this.offsetX + 80;
        } else {
            this.gridOffsetY = 25;
            this.cursorX = this.offsetX + 100;
        }
        for (int i = 0; i < this.gregorianGlyphs.length; ++i) {
            MBook.fonts.drawGlyph(graphics, this.cursorX, this.gridOffsetY, this.gregorianGlyphs[i]);
            this.cursorX -= MBook.fonts.charWidth(this.gregorianGlyphs[i]);
        }

        // The Hijri slots start near the right edge, 2 or 20 pixels in, and also run leftward.
        if (this.height <= 165)
            this.cursorX = this.offsetX + this.width - 2;
        else if (this.height > 165 && this.height <= 240)
            this.cursorX = this.offsetX + this.width - 2;
        else
            this.cursorX = this.offsetX + this.width - 20;
        for (int i = 0; i < this.lunarGlyphs.length; ++i) {
            MBook.fonts.drawGlyph(graphics, this.cursorX, this.gridOffsetY, this.lunarGlyphs[i]);
            this.cursorX -= MBook.fonts.charWidth(this.lunarGlyphs[i]);
        }

        // gridOffsetY now shifts the whole grid down below the header band.
        if (this.height <= 165)
            this.gridOffsetY = 40;
        else if (this.height > 165 && this.height <= 240)
            this.gridOffsetY = 40;
        else
            this.gridOffsetY = 50;

        // For width 176 and height 208: gridWidth 164, cellWidth (164 - 6) / 7 = 22, gridLeft 6 +
        // (164 - 160) / 2 = 8, and gridTop 6 + (140 - 139) / 2 = 6.
        this.gridWidth = this.width - 12;
        if (this.height <= 165) { this.gridHeight = 112; this.cellHeight = 15; }
        else if (this.height > 165 && this.height <= 240) { this.gridHeight = 140; this.cellHeight = 19; }
        else { this.gridHeight = 210; this.cellHeight = 29; }
        this.cellWidth = (this.gridWidth - 6 * this.gridGap) / 7;
        this.gridLeft = 6 + (this.gridWidth - (7 * this.cellWidth + 6 * this.gridGap)) / 2;
        this.gridTop = 6 + (this.gridHeight - (7 * this.cellHeight + 6 * this.gridGap)) / 2;
        graphics.setColor(0x80bbdc);

        // Every one of the 49 cells, header row included, first gets the plain background.
        for (int row = 0; row <= 6; ++row) {
            for (int col = 0; col <= 6; ++col) {
                graphics.fillRect(this.gridLeft + col * (this.cellWidth + this.gridGap),
                        this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY,
                        this.cellWidth, this.cellHeight);
            }
        }
        // currentDay advances only on cells that receive a day, so blanks before day 1 do not
        // consume numbers.
        int currentDay = 1;
        for (int row = 0; row <= 6; ++row) {
            for (int col = 0; col <= 6; ++col) {
                // At the start of each row, the leftmost cell gets the same white-framed blue as
                // holidays while currentDay + 6 is still within the month. In row 0 the header
                // fill that follows paints over it.
                if ((col == 0) && (currentDay + 6 <= this.daysInMonth)) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(this.gridLeft + col * (this.cellWidth + this.gridGap),
                            this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY,
                            this.cellWidth, this.cellHeight);
                    graphics.setColor(0x5aa6d1);
                    graphics.fillRect(1 + this.gridLeft + col * (this.cellWidth + this.gridGap),
                            1 + this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY,
                            this.cellWidth - 2, this.cellHeight - 2);
                    graphics.setColor(0xdedebb);
                }
                // Row 0 holds the weekday headers. Each header is centered on its cell, and its y
                // depends on the layout bucket.
                if (row == 0) {
                    graphics.setColor(0xc9e7f8);
                    graphics.fillRect(this.gridLeft + col * (this.cellWidth + this.gridGap),
                            this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY,
                            this.cellWidth, this.cellHeight);
                    if (this.height <= 165) {
                        MBook.fonts.drawGlyph(graphics,
                                this.gridLeft + col * (this.cellWidth + this.gridGap) + this.cellWidth / 2
                                + MBook.fonts.charWidth(this.weekdayHeaderGlyphs[6 - col]) / 2,
                                this.gridOffsetY - 3, this.weekdayHeaderGlyphs[6 - col]);
                    } else if (this.height > 165 && this.height <= 240) {
                        MBook.fonts.drawGlyph(graphics,
                                this.gridLeft + col * (this.cellWidth + this.gridGap) + this.cellWidth / 2
                                + MBook.fonts.charWidth(this.weekdayHeaderGlyphs[6 - col]) / 2,
                                this.gridOffsetY, this.weekdayHeaderGlyphs[6 - col]);
                    } else {
                        MBook.fonts.drawGlyph(graphics,
                                this.gridLeft + col * (this.cellWidth + this.gridGap) + this.cellWidth / 2
                                + MBook.fonts.charWidth(this.weekdayHeaderGlyphs[6 - col]) / 2,
                                this.gridTop + this.gridOffsetY, this.weekdayHeaderGlyphs[6 - col]);
                    }
                    graphics.setColor(0xdedebb);
                }
                // This skips the header row, the viewWeekday - 1 empty cells of row 1, and every
                // cell after the month's last day.
                if ((row == 0) || ((row == 1) && (col < this.viewWeekday - 1))
                        || ((currentDay > this.daysInMonth))) continue;
                int day = currentDay;

                // Linear search over the string entries; a day listed twice just matches the first
                // entry.
                boolean isHoliday = false;
                for (int j = 0; j < this.holidayDays.size(); ++j) {
                    if (Integer.parseInt(this.holidayDays.elementAt(j) + "") == day) {
                        isHoliday = true;
                        break;
                    }
                }
                // Days are mirrored: loop column col is drawn at x column 6 - col, so day 1 fills
                // from the right.
                if (isHoliday) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(this.gridLeft + (6 - col) * (this.cellWidth + this.gridGap),
                            this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY,
                            this.cellWidth, this.cellHeight);
                    graphics.setColor(0x5aa6d1);
                    graphics.fillRect(1 + this.gridLeft + (6 - col) * (this.cellWidth + this.gridGap),
                            1 + this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY,
                            this.cellWidth - 2, this.cellHeight - 2);
                    graphics.setColor(0xdedebb);
                }

                // The selected day gets a light gradient inside the cell frame.
                if ((day == this.cursorDay) && (row != 1 || col >= this.viewWeekday - 1)
                        && (row > 0) && (this.daysInMonth >= day))
                    GradientPainter.fillGradient(graphics, 0xffffff, 0xc9ffff,
                            this.gridLeft + (6 - col) * (this.cellWidth + this.gridGap) + 1,
                            this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY + 1,
                            this.cellWidth - 2, this.cellHeight - 2, 0);

                // Today's cell is painted after the selection, so when both fall on the same day,
                // today's orange gradient is the one shown.
                if ((this.viewYear == this.todayYear) && (this.viewMonth == this.todayMonth)
                        && (day == this.highlightDay))
                    GradientPainter.fillGradient(graphics, 0xffffff, 0xea9f0e,
                            this.gridLeft + (6 - col) * (this.cellWidth + this.gridGap) + 1,
                            this.gridTop + row * (this.cellHeight + this.gridGap) + this.gridOffsetY + 1,
                            this.cellWidth - 2, this.cellHeight - 2, 0);

                // A one-digit day starts 5 pixels further right, so its single glyph sits about as
                // centered as two digits.
                if (day < 10)
                    this.cursorX = this.gridLeft + (6 - col) * (this.cellWidth + this.gridGap) + this.cellWidth / 2 + 5;
                else
                    this.cursorX = this.gridLeft + (6 - col) * (this.cellWidth + this.gridGap) + this.cellWidth / 2;

                // The smallest layout ignores gridTop. The two larger ones add it and nudge the
                // text up 4 pixels or down 2 pixels.
                int cursorY = 0;
                if (this.height <= 165)
                    cursorY = this.gridOffsetY + row * (this.cellHeight + this.gridGap);
                else if (this.height > 165 && this.height <= 240)
                    cursorY = this.gridTop + this.gridOffsetY + row * (this.cellHeight + this.gridGap) - 4;
                else
                    cursorY = this.gridTop + this.gridOffsetY + row * (this.cellHeight + this.gridGap) + 2;

                // Day digits run left to right, unlike the title and date rows.
                for (int j = 0; j < this.dayNumberGlyphs[day].length; ++j) {
                    MBook.fonts.drawGlyph(graphics, this.cursorX, cursorY, this.dayNumberGlyphs[day][j]);
                    this.cursorX += MBook.fonts.charWidth(this.dayNumberGlyphs[day][j]);
                }
                currentDay++;
            }
        }

        // A gradient strip for the event text exists only above height 165. At 165 or less
        // needsScroll is forced false and no text is drawn.
        graphics.setColor(0x3d9fd5);
        if (this.height <= 165) {
            this.needsScroll = false;
        } else if (this.height > 165 && this.height <= 240) {
            GradientPainter.fillGradient(graphics, 0xc9e7f8, 0x3d9fd5,
                    6, this.height - 34, this.width - 13, 30, 0);
        } else {
            GradientPainter.fillGradient(graphics, 0xc9e7f8, 0x3d9fd5,
                    6, this.height - 36, this.width - 13, 32, 0);
        }

        // drawScrollingText decides whether the text overflows. Overflowing text starts a
        // ListScrollTask after 1500 ms, repeating every 150 ms. Text that fits, with at least two
        // segments and no scroll running, starts the blink timer instead.
        if ((this.height > 165) && (this.charCodes.size() > 0)) {
            this.drawScrollingText(graphics);
            if (this.needsScroll) {
                if (this.scrollTimer == null) {
                    this.scrollX = this.width - 10;
                    this.scrollTimer = new Timer();
                    this.scrollTask = new ListScrollTask(this);
                    this.scrollTimer.schedule(this.scrollTask, 1500L, 150L);
                }
                this.needsScroll = false;
            } else if ((!this.blinkActive) && (this.scrollTimer == null) && (this.markerIndexes.size() > 1)) {
                this.startBlink();
            }
        }

        // Pointer mode routes the command labels to the pointer panel; otherwise frameView draws
        // them at the bottom.
        if (GameCanvas.pointerMode)
            this.canvas.pointerPanel.setCommands(this.canvas.leftKeyLabel, null, this.canvas.rightKeyLabel);
        else
            this.canvas.frameView.drawCommands(graphics, this.canvas.leftKeyLabel, null, this.canvas.rightKeyLabel, false);
    }

    public final void handleKey(int key) {
        // Keys -5 and -7 open the menu or run its selected item, and -6 backs out one level. Keys
        // -4 and -3 move one day, -2 and -1 move seven days, and '1', '3', '5', '7' and '9' jump
        // by year or month or back to today.
        switch (key) {
            case -7:
            case -5:
                if (this.showingDetail) break;
                if (this.menuOpen) {
                    // -1 means no row is selected, so the panel is shown again instead of running
                    // an item.
                    switch (this.canvas.selectorPanel.getSelected()) {
                        case -1:
                            this.canvas.selectorPanel.show();
                            this.menuOpen = true;
                            this.canvas.repaint();
                            break;
                        // Item 0 shows the selected day's text full screen, or a fixed 19-byte
                        // title when charCodes is empty.
                        case 0:
                            this.canvas.selectorPanel.handleKey(-6);
                            this.menuOpen = false;
                            this.active = false;
                            byte title[] = new byte[19];
                            title[0] = 29;
                            title[1] = 67;
                            title[2] = -127;
                            title[3] = 26;
                            title[4] = 7;
                            title[5] = 25;
                            title[6] = 73;
                            title[7] = -13;
                            title[8] = 67;
                            title[9] = 87;
                            title[10] = 68;
                            title[11] = 25;
                            title[12] = -13;
                            title[13] = 123;
                            title[14] = 26;
                            title[15] = 7;
                            title[16] = 29;
                            title[17] = 25;
                            title[18] = -24;
                            // Codes are copied back to signed bytes behind a leading -35. Each 221
                            // separator from buildCodeList becomes -10 then -35, and shift moves
                            // later codes one slot on. For example, codes 200, 221, 65 with two
                            // markers give -35, -56, -10, -35, 65.
                            if (this.charCodes.size() > 0) {
                                title = new byte[this.charCodes.size() + this.markerIndexes.size()];
                                title[0] = -35;
                                short shift = 1;
                                for (int idx = 0; idx < this.charCodes.size(); idx++) {
                                    short code = Short.parseShort(this.charCodes.elementAt(idx) + "");
                                    if (code == 221) {
                                        title[idx + shift] = -10;
                                        shift += 1;
                                        title[idx + shift] = -35;
                                    }
                                    else if (code > 127)
                                        title[idx + shift] = (byte)(code - 256);
                                    else
                                        title[idx + shift] = (byte)code;
                                }
                            }
                            this.canvas.offsetX = -GameCanvas.screenWidth;
                            // With MBook.FULLSCR 0 the text area is inset 25 by 45 pixels with
                            // margins on every side; otherwise it starts at 10,0 and spans nearly
                            // the whole screen.
                            if (MBook.FULLSCR == 0)
                                this.canvas.textView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, GameCanvas.screenHeight - 45 - 45);
                            else
                                this.canvas.textView.setBounds(10, 0, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
                            this.canvas.textView.setFontSize(true);
                            this.canvas.textView.setText(title, 0);
                            this.canvas.textView.setFlag(true);

                            if (GameCanvas.pointerMode)
                                this.canvas.pointerPanel.reset();
                            // From now on paint only draws the command label, and -6 returns to
                            // the grid.
                            this.showingDetail = true;
                            if (GameCanvas.pointerMode) {
                                this.canvas.pointerPanel.setMode(1);
                                GameCanvas.inputMode = 1;
                                this.canvas.pointerPanel.reset();
                            }
                            this.canvas.frameView.reset();
                            this.canvas.frameView.clear();
                            new ScreenTransition(this.canvas, 6, new boolean[]{true, false});
                            break;
                        // Item 1 fills the template with the city, the viewed Persian date and
                        // that day's times, then shows it full screen.
                        case 1:
                            this.canvas.selectorPanel.handleKey(-6);
                            this.menuOpen = false;
                            this.active = false;

                            // The template is read once per visit. Its buffer is one byte shorter
                            // than available(), so the final byte is not copied, and the city's
                            // glyph words then overwrite bytes from offset 5 on.
                            if (this.calendarBuffer == null) {
                                InputStream stream = this.getClass().getResourceAsStream("/cal/0.dat");
                                try {
                                    this.calendarBuffer = new byte[stream.available() - 1];
                                    stream.read(this.calendarBuffer);
                                    stream.close();
                                } catch (IOException err) {
                                    err.printStackTrace();
                                }
                                for (int i = 0; i < this.canvas.glyphWords[MBook.CITY].length; ++i) {
                                    this.calendarBuffer[i + 5] = (byte) this.canvas.glyphWords[MBook.CITY][i];
                                }
                            }
                            Vector numberVector;

                            // The day, month and year digits go into fixed slots at offsets 28, 31
                            // and 34. Each slot is overwritten in place, so the template must
                            // reserve room there.
                            // A one-digit day or month leaves a space (243) in its second byte, not
                            // the digit an earlier two-digit value or the template left there.
                            this.calendarBuffer[29] = this.calendarBuffer[32] = (byte) 243;
                            numberVector = GameCanvas.encodeNumber(this.viewDay);
                            for (int i = 0; i < numberVector.size(); ++i) {
                                this.calendarBuffer[i + 28] = (byte) Short.parseShort(numberVector.elementAt(i) + "");
                            }
                            numberVector = GameCanvas.encodeNumber(this.viewMonth);
                            for (int i = 0; i < numberVector.size(); ++i) {
                                this.calendarBuffer[i + 31] = (byte) Short.parseShort(numberVector.elementAt(i) + "");
                            }
                            numberVector = GameCanvas.encodeNumber(this.viewYear);
                            for (int i = 0; i < numberVector.size(); ++i) {
                                this.calendarBuffer[i + 34] = (byte) Short.parseShort(numberVector.elementAt(i) + "");
                            }
                            // This must come after the template is loaded, since it writes the
                            // times into calendarBuffer.
                            this.loadTimesData();

                            this.canvas.offsetX = -GameCanvas.screenWidth;
                            if (MBook.FULLSCR == 0)
                                this.canvas.textView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, GameCanvas.screenHeight - 45 - 45);
                            else
                                this.canvas.textView.setBounds(10, 0, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
                            this.canvas.textView.setFontSize(true);
                            this.canvas.textView.setText(this.calendarBuffer, 0);
                            this.canvas.textView.setFlag(true);

                            if (GameCanvas.pointerMode)
                                this.canvas.pointerPanel.reset();
                            this.showingDetail = true;
                            if (GameCanvas.pointerMode) {
                                this.canvas.pointerPanel.setMode(1);
                                GameCanvas.inputMode = 1;
                                this.canvas.pointerPanel.reset();
                            }
                            this.canvas.frameView.reset();
                            this.canvas.frameView.clear();
                            new ScreenTransition(this.canvas, 6, new boolean[]{true, false});
                            break;
                    }
                } else if (this.active) {
                    this.canvas.frameView.reset();
                    this.canvas.selectorPanel.show();
                    this.menuOpen = true;
                    this.canvas.repaint();
                }
                break;
            case -6:
                // From the detail view: textView gets the key, then the scroll panel is hidden,
                // bookPage is cleared and the grid is repainted as active.
                if (this.showingDetail) {
                    this.canvas.textView.handleKey(-6);
                    if (GameCanvas.pointerMode) {
                        this.canvas.pointerPanel.setMode(1);
                        GameCanvas.inputMode = 1;
                    }
                    this.canvas.scrollPanel.setVisible(false);
                    this.showingDetail = false;
                    this.active = true;
                    this.canvas.textView.reset();
                    this.canvas.bookPage = null;
                    this.canvas.frameView.reset();
                    this.canvas.frameView.setDirty(true);
                    this.canvas.repaint();
                    break;
                }
                // From the open menu: the panel closes and the grid takes keys again.
                if (this.menuOpen) {
                    this.canvas.selectorPanel.handleKey(-6);
                    this.menuOpen = false;
                    this.active = true;
                    if (GameCanvas.pointerMode) {
                        GameCanvas.inputMode = 1;
                        this.canvas.pointerPanel.setMode(1);
                    }
                    this.canvas.frameView.setDirty(true);
                    this.canvas.repaint();
                    break;
                }
                // From the grid: both timers are cancelled so their tasks stop touching this view,
                // the cached buffers are dropped, the shelf view is activated, and
                // canvas.calendarView is cleared.
                if (this.active) {
                    this.stopScroll();
                    this.stopBlink();
                    this.timesData = null;
                    this.calendarBuffer = null;
                    this.canvas.offsetX = GameCanvas.screenWidth;
                    this.canvas.shelfView.activate();

                    // MBook.MSHOW chooses the first flag passed to ScreenTransition.
                    if (MBook.MSHOW == 0)
                        new ScreenTransition(this.canvas, 2, new boolean[]{false, false});
                    else
                        new ScreenTransition(this.canvas, 2, new boolean[]{true, false});
                    this.canvas.calendarView = null;
                }
                break;
            case -4:
                if (this.showingDetail || this.menuOpen || !this.active) break;
                this.stopScroll();
                this.stopBlink();
                // Inside the month only the code list and date rows change; the month's record
                // lists stay as they are.
                if (this.cursorDay - 1 >= 1) {
                    this.cursorDay--;
                    this.viewDay--;
                    this.buildCodeList();
                    this.updateDateGlyphs();
                    this.canvas.repaint();
                }
                else {
                    // previousMonth refreshes glyphs and texts with the old viewDay.
                    // updateDateGlyphs therefore runs again once viewDay is set to the new month's
                    // last day.
                    this.canvas.offsetX = -GameCanvas.screenWidth;
                    this.previousMonth();
                    this.viewDay = this.daysInMonth;
                    this.cursorDay = this.daysInMonth;
                    this.buildCodeList();
                    this.updateDateGlyphs();
                    this.stopBlink();
                    this.stopScroll();
                    this.canvas.frameView.reset();
                    new ScreenTransition(this.canvas, 6, new boolean[]{true, false});
                }
                break;
            case -3:
                if (this.showingDetail || this.menuOpen || !this.active) break;
                this.stopScroll();
                this.stopBlink();
                // Past the last day, nextMonth loads the new month and the selection lands on day
                // 1.
                if (this.cursorDay + 1 <= this.daysInMonth) {
                    this.cursorDay++;
                    this.viewDay++;
                    this.buildCodeList();
                    this.updateDateGlyphs();
                    this.canvas.repaint();
                }
                else {
                    this.canvas.offsetX = +GameCanvas.screenWidth;
                    this.nextMonth();
                    this.viewDay = 1;
                    this.cursorDay = 1;
                    this.buildCodeList();
                    this.updateDateGlyphs();
                    this.stopBlink();
                    this.stopScroll();
                    this.canvas.frameView.reset();
                    new ScreenTransition(this.canvas, 2, new boolean[]{true, false});
                }
                break;
            // In detail or menu mode the key scrolls textView or moves the selector; on the grid
            // it moves seven days later.
            case -2:
                if (this.showingDetail) {
                    this.canvas.textView.handleKey(-2);
                }
                else if (this.menuOpen) {
                    this.canvas.selectorPanel.handleKey(-2);
                }
                else if (this.active) {
                    this.stopScroll();
                    this.stopBlink();
                    // While day + 7 still fits, the cursor stays in the same column one row lower.
                    if (this.cursorDay + 7 <= this.daysInMonth) {
                        this.cursorDay += 7;
                        this.viewDay += 7;
                        this.buildCodeList();
                        this.updateDateGlyphs();
                        this.canvas.repaint();
                    }
                    else {
                        // This keeps the same weekday column when moving down into the next month.
                        // columnCode is the 0-based grid column plus one, taken mod 7. For
                        // example, day 29 with viewWeekday 3 gives (28 + 3) % 7 = 3, which is
                        // column 2. If the next month has viewWeekday 5, then 3 < 5, so the new
                        // day is 7 + 3 - 5 + 1 = 6, and day 6 there also sits in column 2.
                        int columnCode = (this.viewDay - 1 + this.viewWeekday) % 7;
                        this.canvas.offsetY = -GameCanvas.screenHeight;
                        this.nextMonth();
                        // columnCode is 0 for the last column. That is below every viewWeekday
                        // (1..7), so that column always takes the else branch: day 8 -
                        // viewWeekday.
                        if (columnCode >= this.viewWeekday) {
                            this.viewDay = columnCode - this.viewWeekday + 1;
                            this.cursorDay = columnCode - this.viewWeekday + 1;
                        }
                        else {
                            this.viewDay = 7 + columnCode - this.viewWeekday + 1;
                            this.cursorDay = 7 + columnCode - this.viewWeekday + 1;
                        }
                        this.buildCodeList();
                        this.updateDateGlyphs();
                        this.stopBlink();
                        this.stopScroll();
                        this.canvas.frameView.reset();
                        new ScreenTransition(this.canvas, 8, new boolean[]{true, false});
                    }
                }
                break;
            case -1:
                // In detail or menu mode the key goes to textView or the selector; on the grid it
                // moves seven days earlier.
                if (this.showingDetail) {
                    this.canvas.textView.handleKey(-1);
                }
                else if (this.menuOpen) {
                    this.canvas.selectorPanel.handleKey(-1);
                }
                else if (this.active) {
                    this.stopScroll();
                    this.stopBlink();
                    // While day - 7 is still at least 1, the cursor stays in the same column one
                    // row higher.
                    if (this.cursorDay - 7 >= 1) {
                        this.cursorDay -= 7;
                        this.viewDay -= 7;
                        this.buildCodeList();
                        this.updateDateGlyphs();
                        this.canvas.repaint();
                    }
                    else {
                        // This keeps the weekday column when moving up into the previous month.
                        // columnCode k maps to grid cell 35 + k (1-based). The loop then steps that
                        // cell up one row at a time until it is no later than the month's last
                        // occupied cell.
                        int columnCode = (this.viewDay - 1 + this.viewWeekday) % 7;
                        int gridCell = 42 - (7 - columnCode);
                        this.canvas.offsetY = GameCanvas.screenHeight;
                        this.previousMonth();
                        // Here is an example. Day 3 with viewWeekday 5 gives columnCode 0, so the
                        // start cell is 35. If the previous month has 31 days and viewWeekday 2,
                        // the limit is 32, so the cell becomes 28 and the day is 28 - 2 + 1 = 27.
                        // That is the same last column.
                        for (int lastCell = this.daysInMonth + this.viewWeekday - 1;
                                gridCell > lastCell; gridCell -= 7) {}
                        this.viewDay = gridCell - this.viewWeekday + 1;
                        this.cursorDay = gridCell - this.viewWeekday + 1;
                        this.buildCodeList();
                        this.updateDateGlyphs();
                        this.stopBlink();
                        this.stopScroll();
                        this.canvas.frameView.reset();
                        new ScreenTransition(this.canvas, 4, new boolean[]{true, false});
                    }
                }
                break;
            // One Persian year back with the same month; cursorDay and viewDay keep their values.
            case '1':
                if (this.menuOpen || this.showingDetail) break;
                --this.viewYear;
                --this.displayYear;
                this.daysInMonth = PersianCalendar.daysInMonth(this.viewYear, this.viewMonth);
                // viewWeekday comes from the Gregorian date of day 1 of the new month.
                this.calendarDate.convertFromJalali(this.viewYear, this.viewMonth, 1L);
                this.viewWeekday = weekdayOf(
                    (int) this.calendarDate.year,
                    (int) this.calendarDate.month,
                    (int) this.calendarDate.day
                );
                if ((this.viewYear == this.todayYear)
                        && (this.viewMonth == this.todayMonth))
                    this.highlightDay = this.todayDay;
                else
                    this.highlightDay = -1;
                this.updateDateGlyphs();
                // The Hijri events and holidays of this month differ from year to year.
                this.loadDayTexts();
                this.buildCodeList();
                this.canvas.repaint();
                break;
            // One Persian year forward with the same month, computed the same way as key '1'.
            case '3':
                if (this.menuOpen || this.showingDetail) break;
                ++this.viewYear;
                ++this.displayYear;
                this.daysInMonth = PersianCalendar.daysInMonth(this.viewYear, this.viewMonth);
                this.calendarDate.convertFromJalali(this.viewYear, this.viewMonth, 1L);
                this.viewWeekday = weekdayOf(
                    (int) this.calendarDate.year,
                    (int) this.calendarDate.month,
                    (int) this.calendarDate.day
                );
                if ((this.viewYear == this.todayYear)
                        && (this.viewMonth == this.todayMonth))
                    this.highlightDay = this.todayDay;
                else
                    this.highlightDay = -1;
                this.updateDateGlyphs();
                // The Hijri events and holidays of this month differ from year to year.
                this.loadDayTexts();
                this.buildCodeList();
                this.canvas.repaint();
                break;
            // Jumps back to today. firstWeekday and savedYearMonth restore the weekday and display
            // counters without a new conversion, and updateDateGlyphs converts the date itself.
            case '5':
                if (this.menuOpen || this.showingDetail) break;
                this.viewYear = this.todayYear;
                this.viewMonth = this.todayMonth;
                this.viewDay = this.todayDay;
                this.daysInMonth = PersianCalendar.daysInMonth(this.viewYear, this.viewMonth);
                this.highlightDay = this.viewDay;
                this.viewWeekday = this.firstWeekday;
                this.cursorDay = this.highlightDay;
                this.displayYear = this.savedYearMonth[0];
                this.displayMonth = this.savedYearMonth[1];
                if ((this.viewYear == this.todayYear)
                        && (this.viewMonth == this.todayMonth))
                    this.highlightDay = this.todayDay;
                else
                    this.highlightDay = -1;
                this.updateDateGlyphs();
                this.loadDayTexts();
                this.buildCodeList();
                this.canvas.repaint();
                break;
            // The next month keeps viewDay and cursorDay. nextMonth already refreshed the glyphs
            // and texts, so only the code list is rebuilt here.
            case '7':
                if (this.menuOpen || this.showingDetail) break;
                this.nextMonth();
                this.buildCodeList();
                this.canvas.repaint();
                break;
            // Moves to the previous month, the same way as key '7'.
            case '9':
                if (this.menuOpen || this.showingDetail) break;
                this.previousMonth();
                this.buildCodeList();
                this.canvas.repaint();
                break;
        }
    }

    /**
     * The order matters. readToday fills the view fields and calendarDate first. The Vectors
     * must exist before updateDateGlyphs clears digitCodes and before loadDayTexts fills the lists.
     */
    private void initialize() {
        this.canvas.resetPanels();
        this.initialized = true;
        GameCanvas.currentMode = 18;
        this.readToday(0, -1);
        // Today's month weekday is kept in firstWeekday for key '5'.
        this.viewWeekday = this.currentWeekday;
        this.firstWeekday = this.viewWeekday;
        // The display counters at startup are kept for key '5'.
        this.savedYearMonth[0] = this.displayYear;
        this.savedYearMonth[1] = this.displayMonth;
        this.highlightDay = this.viewDay;
        this.todayYear = this.viewYear;
        this.todayMonth = this.viewMonth;
        this.todayDay = this.viewDay;
        this.cursorDay = this.viewDay;
        this.dayTexts = new Vector();
        this.eventTexts = new Vector();
        this.charCodes = new Vector();
        this.markerIndexes = new Vector();
        this.holidayDays = new Vector();
        this.digitCodes = new Vector();
        this.updateDateGlyphs();
        this.loadDayTexts();
        this.buildCodeList();
        // element 0 of each month name holds its total glyph width
        for (int i = 0; i < this.monthNameGlyphs.length; ++i) {
            this.cursorX = 0;
            for (int j = 1; j < this.monthNameGlyphs[i].length; ++j)
                this.cursorX += MBook.fonts.charWidth(this.monthNameGlyphs[i][j]);
            this.monthNameGlyphs[i][0] = this.cursorX;
        }
        this.active = true;
        this.menuOpen = false;
        // The strip text starts 10 pixels in from the right edge.
        this.scrollX = this.width - 10;
        // The two selector rows; their order gives the indices 0 and 1 that handleKey acts on.
        this.menuData[0] = new short[8];
        this.menuData[0][0] = 29;
        this.menuData[0][1] = 67;
        this.menuData[0][2] = 129;
        this.menuData[0][3] = 26;
        this.menuData[0][4] = 7;
        this.menuData[0][5] = 25;
        this.menuData[0][6] = 125;
        this.menuData[0][7] = 8;
        this.menuData[1] = new short[9];
        this.menuData[1][0] = 7;
        this.menuData[1][1] = 67;
        this.menuData[1][2] = 113;
        this.menuData[1][3] = 8;
        this.menuData[1][4] = 13;
        this.menuData[1][5] = 97;
        this.menuData[1][6] = 30;
        this.menuData[1][7] = 107;
        this.menuData[1][8] = 74;
        // A new SelectorPanel replaces the canvas's panel on each initialize.
        this.canvas.selectorPanel = new SelectorPanel(this.canvas);
        this.canvas.selectorPanel.setRows(this.menuData);
    }

    private static int weekdayOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). (d + 1) % 8 maps Sunday to 2
        // and Friday to 7, and Saturday gives 0, which is raised to 1. So Saturday is 1 and the
        // week counts from there.
        int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 1) % 8;
        if (weekday == 0)
            weekday++;
        return weekday;
    }

    private Calendar readToday(int year, int month) {
        Calendar calendar;
        calendar = Calendar.getInstance();
        try {
            // The Gregorian date of the device clock fills the display fields.
            displayYear = calendar.get(Calendar.YEAR);
            displayMonth = calendar.get(Calendar.MONTH) + 1;
            displayDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.get(Calendar.DAY_OF_WEEK);
            // The CalendarDate constructor receives the month minus one. Its persian fields then
            // give the Persian date of today.
            calendarDate = new CalendarDate(displayYear, displayMonth - 1, displayDay);
            viewYear = (int) calendarDate.persianYear;
            viewMonth = (int) calendarDate.persianMonth;
            viewDay = (int) calendarDate.persianDay;
            // The date is converted back from Persian day 1 of the same month, so currentWeekday
            // is the weekday that month starts on.
            calendarDate.convertFromJalali(viewYear, viewMonth, 1L);
            currentWeekday = weekdayOf((int) this.calendarDate.year, (int) this.calendarDate.month, (int) this.calendarDate.day);
            if (displayDay > viewDay) {
                calendar.set(Calendar.DAY_OF_MONTH, displayMonth - viewDay);
            }
            else {
                calendar.set(Calendar.MONTH, displayMonth - 1);
            }
        }
        catch (Exception e) {
        }
        // This runs outside the try, so daysInMonth is always set from whatever viewYear and
        // viewMonth hold.
        daysInMonth = PersianCalendar.daysInMonth(viewYear, viewMonth);
        if (displayDay > viewDay) {
            calendar.set(Calendar.DAY_OF_MONTH, displayDay - viewDay + 1);
        } else {
            calendar.set(Calendar.MONTH, displayMonth - 1);
            calendar.set(Calendar.DAY_OF_MONTH, viewDay - displayDay - 1);
        }
        return calendar;
    }

    private void nextMonth() {
        // The Persian month wraps from 12 to 1 and moves into the next year.
        if (viewMonth == 12) {
            viewMonth = 1;
            ++viewYear;
        } else {
            ++viewMonth;
        }
        // daysInMonth and the weekday of day 1 must be recomputed before paint lays out the grid.
        daysInMonth = PersianCalendar.daysInMonth(viewYear, viewMonth);
        calendarDate.convertFromJalali(viewYear, viewMonth, 1L);
        viewWeekday = weekdayOf(
            (int) calendarDate.year,
            (int) calendarDate.month,
            (int) calendarDate.day
        );
        // The display counters step by one month, separately from the actual Gregorian dates.
        if (displayMonth < 12) {
            ++displayMonth;
        } else {
            displayMonth = 1;
            ++displayYear;
        }
        // viewDay is left unchanged here; callers set it afterwards when they need a different
        // day.
        updateDateGlyphs();
        loadDayTexts();
    }

    private void previousMonth() {
        if (viewMonth == 1) {
            viewMonth = 12;
            --viewYear;
        } else {
            --viewMonth;
        }
        daysInMonth = PersianCalendar.daysInMonth(viewYear, viewMonth);
        calendarDate.convertFromJalali(viewYear, viewMonth, 1L);
        viewWeekday = weekdayOf(
            (int) calendarDate.year,
            (int) calendarDate.month,
            (int) calendarDate.day
        );
        if (displayMonth > 1) {
            --displayMonth;
        } else {
            displayMonth = 12;
            --displayYear;
        }
        updateDateGlyphs();
        loadDayTexts();
    }

    /**
     * "/cal/esh<month>.dat" holds one record per Persian day. Records end in -14 or -26, and -26
     * marks a holiday. An empty record is stored as null, and bytes after the last terminator are
     * dropped. The file must hold 31 records (7 and 9 keep viewDay), since buildCodeList indexes by
     * viewDay.
     */
    private void loadDayTexts() {
        // lineNo numbers the records from 1, so it equals the Persian day of each record.
        int lineNo = 1;
        InputStream stream = this.getClass().getResourceAsStream("/cal/esh" + String.valueOf(viewMonth) + ".dat");
        // Both lists are cleared here; loadEventTexts then appends its holidays to the same
        // holidayDays.
        dayTexts.removeAllElements();

        holidayDays.removeAllElements();
        int start = 0;
        try {
            // The whole resource is read at once, sized by available().
            byte[] buf = new byte[stream.available()];
            stream.read(buf);
            for (int i = 0; i < buf.length; ++i) {
                if ((buf[i] == -14) || (buf[i] == -26)) {
                    if (buf[i] == -26)
                        holidayDays.addElement(lineNo + "");

                    // A terminator right after the previous one is an empty record and is stored
                    // as null so that later days keep their index.
                    if (start != i) {
                        String line = new String(buf, start, i - start);
                        dayTexts.addElement(line);
                        start = i + 1;
                    }
                    else {
                        dayTexts.addElement(null);
                        start = i + 1;
                    }
                    lineNo++;
                }
            }
            stream.close();
        }
        catch (IOException err) {
            err.printStackTrace();
            err.getMessage();
        }
        // The Hijri events must be loaded after the Persian records, because both add to
        // holidayDays.
        this.loadEventTexts();
    }

    private void loadEventTexts() {
        this.eventTexts.removeAllElements();
        // The Hijri date of Persian day 1, moved by MBook.CALCAL days, selects the first Hijri
        // month file.
        calendarDate.convertFromJalali(viewYear, viewMonth, 1L);
        hijriDate = new HijriDate((int) calendarDate.day, (int) calendarDate.month, (int) calendarDate.year);
        hijriDate.addDays(MBook.CALCAL);
        InputStream stream = this.getClass().getResourceAsStream("/cal/egh" + String.valueOf((int) hijriDate.getMonth()) + ".dat");
        int lineNo = 1;
        try {
            byte[] buf = new byte[stream.available()];
            stream.read(buf);
            int start = 0;
            for (int i = 0; i < buf.length; ++i) {
                if ((buf[i] == -14) || (buf[i] == -26)) {
                    // Records beyond the Hijri month's length, taken from hijriMonthLengths, are
                    // ignored.
                    if (lineNo > PersianCalendar.hijriMonthLengths[(int) hijriDate.getMonth() - 1])
                        break;
                    // Records before the Hijri day of Persian day 1 are skipped. If day 1 is Hijri
                    // 25 in a 30-day month, records 25 to 30 become the events for Persian days 1
                    // to 6.
                    if (lineNo >= hijriDate.getDay()) {
                        if (start != i) {
                            String line = new String(buf, start, i - start);
                            eventTexts.addElement(line);
                        } else {
                            eventTexts.addElement(null);
                        }
                        if (buf[i] == -26) {
                            // The day number is the list size after the add, which is the Persian
                            // day this record belongs to.
                            holidayDays.addElement(eventTexts.size() + "");
                        }
                    }
                    start = i + 1;
                    ++lineNo;
                }
            }
            stream.close();
        } catch (Exception err) {
            err.printStackTrace();
            err.getMessage();
        }
        // The second pass reads the Hijri month that holds the shown month's last day.
        calendarDate.convertFromJalali(viewYear, viewMonth, daysInMonth);
        hijriDate = new HijriDate((int) calendarDate.day, (int) calendarDate.month, (int) calendarDate.year);
        hijriDate.addDays(MBook.CALCAL);
        stream = this.getClass().getResourceAsStream("/cal/egh" + String.valueOf((int) hijriDate.getMonth()) + ".dat");
        try {
            byte[] buf = new byte[stream.available()];
            stream.read(buf);
            int start = 0;
            // skip counts the Persian days still without an event. After 6 of 31 are filled, skip
            // is 25, so records 1 to 25 of that month cover Persian days 7 to 31.
            int skip = daysInMonth - eventTexts.size();
            for (int i = 0; i < buf.length; ++i) {
                if ((buf[i] == -14) || (buf[i] == -26)) {
                    // Once skip reaches 0, further records are ignored.
                    if (skip < 1) {}
                    else {
                        if (start != i) {
                            String line = new String(buf, start, i - start);
                            eventTexts.addElement(line);
                        } else {
                            eventTexts.addElement(null);
                        }
                        if (buf[i] == -26) {
                            holidayDays.addElement(eventTexts.size() + "");
                        }
                        --skip;
                    }
                    start = i + 1;
                }
            }
            stream.close();
        }
        catch (Exception err) {
            err.printStackTrace();
            err.getMessage();
        }
    }

    private void buildCodeList() {
        int nextMarker = 0;
        this.charCodes.removeAllElements();
        this.markerIndexes.removeAllElements();
        this.eventIndex = 0;
        // viewDay must be 1 or more and no larger than dayTexts.size(), or elementAt throws.
        String dayText = (String) this.dayTexts.elementAt(this.viewDay - 1);
        if (dayText != null) {
            for (int i = 0; i < dayText.getBytes().length; ++i) {
                // Each -35 byte (221 unsigned) starts a new segment; its position is recorded as
                // the end of the segment before it.
                if (dayText.getBytes()[i] == -35) {
                    this.markerIndexes.addElement(i + "");
                }
                // Negative bytes are stored as their unsigned value, byte + 256.
                if (dayText.getBytes()[i] < 0)
                    this.charCodes.addElement(dayText.getBytes()[i] + 256 + "");
                else
                    this.charCodes.addElement(dayText.getBytes()[i] + "");
            }
            // The text's length ends the last segment, and the event part starts one position
            // later, after the separator.
            this.markerIndexes.addElement(dayText.getBytes().length + "");
            nextMarker = dayText.getBytes().length + 1;
        }
        String eventText = null;
        if (this.viewDay - 1 < this.eventTexts.size())
            eventText = (String) this.eventTexts.elementAt(this.viewDay - 1);
        if (eventText != null) {
            // A separator code 221 goes between the day text and the event text only when there is
            // day text. For a 5-byte day text with -35 at index 2 and a 4-byte event, the markers
            // are 2, 5 and 10.
            if (this.markerIndexes.size() > 0)
                this.charCodes.addElement("221");
            for (int i = 0; i < eventText.getBytes().length; ++i) {
                if (eventText.getBytes()[i] == -35)
                    this.markerIndexes.addElement(i + nextMarker + "");
                if (eventText.getBytes()[i] < 0)
                    this.charCodes.addElement(eventText.getBytes()[i] + 256 + "");
                else
                    this.charCodes.addElement(eventText.getBytes()[i] + "");
            }
            this.markerIndexes.addElement(eventText.getBytes().length + nextMarker + "");
        }
    }

    /**
     * This draws segment eventIndex of charCodes, starting at scrollX and moving left.
     * markerIndexes must hold at least eventIndex + 1 entries.
     */
    private void drawScrollingText(Graphics graphics) {
        int segmentStart;
        int segmentEnd;
        int yPos;
        short textX = (short)this.scrollX;
        // Segment k runs from one past marker k - 1 up to marker k, so the separator itself is
        // never drawn. With markers 2, 5 and 10 the segments are 0 to 1, 3 to 4 and 6 to 9.
        if (this.eventIndex <= 0)
            segmentStart = 0;
        else
            segmentStart = Integer.parseInt(this.markerIndexes.elementAt(this.eventIndex - 1) + "") + 1;
        segmentEnd = Integer.parseInt(this.markerIndexes.elementAt(this.eventIndex) + "");

        // paint only calls this when height is above 165, so in practice the y comes from the two
        // larger layouts.
        if (this.height <= 165)
            yPos = 165;
        else if (this.height > 165 && this.height <= 240)
            yPos = this.height - 34;
        else
            yPos = this.height - 36;
        // The clip keeps the glyphs inside the strip, 8 pixels from either side and one glyph row
        // tall.
        graphics.setClip(8, yPos, this.width - 16, GlyphSet.altGlyphHeight);
        for (int i = segmentStart; i < segmentEnd; ++i) {
            short decodedChar = Short.parseShort(this.charCodes.elementAt(i) + "");
            MBook.fonts.drawGlyph(graphics, textX, yPos, decodedChar);
            // Glyphs for which GameCanvas.isHarakat is true are drawn without moving the pen left.
            if (!GameCanvas.isHarakat(decodedChar))
                textX -= MBook.fonts.charWidth(decodedChar);
            this.textEndX = this.offsetX + 10 - textX;
            // Drawing stops at the first glyph that passes the left margin. If no scroll timer
            // runs yet, needsScroll asks paint to start one.
            if (textX >= this.offsetX + 10) continue;
            if (this.scrollTimer == null)
                this.needsScroll = true;
            break;
        }
        // The clip is reset to the whole view so later drawing is not cut off.
        graphics.setClip(0, 0, this.width, this.height);
    }

    public final void stopScroll() {
        if (this.scrollTimer != null) {
            // The next scroll starts again from the right edge.
            this.scrollX = this.width - 10;
            this.scrollTimer.cancel();
            this.scrollTimer = null;
            this.scrollTask = null;
        }
    }

    private void startBlink() {
        if (this.blinkTimer == null) {
            this.blinkTimer = new Timer();
            this.blinkTask = new NextEventTask(this);
            // The first run comes after 2 seconds, then one every 2 seconds until stopBlink.
            this.blinkTimer.schedule(this.blinkTask, 2000L, 2000L);
            this.blinkActive = true;
        }
    }

    public final void stopBlink() {
        if (this.blinkTimer != null) {
            // Clearing blinkActive lets paint start the timer again on a later repaint.
            this.blinkActive = false;
            this.blinkTimer.cancel();
            this.blinkTimer = null;
            this.blinkTask = null;
        }
    }

    private void updateDateGlyphs() {
        // The viewed Persian date is converted to Gregorian, and that date, moved by MBook.CALCAL
        // days, gives the Hijri date.
        calendarDate.convertFromJalali(viewYear, viewMonth, viewDay);
        hijriDate = new HijriDate((int) calendarDate.day, (int) calendarDate.month, (int) calendarDate.year);
        hijriDate.addDays(MBook.CALCAL);
        digitCodes.removeAllElements();
        digitCodes = GameCanvas.encodeNumber((int) hijriDate.getDay());
        // Two-digit values go in reversed order, because slot 0 is drawn rightmost. A one-digit
        // value takes slot 0 and puts the glyph of dayNumberGlyphs[0] in slot 1.
        if (digitCodes.size() > 1) {
            lunarGlyphs[0] = Integer.parseInt(digitCodes.elementAt(1) + "");
            lunarGlyphs[1] = Integer.parseInt(digitCodes.elementAt(0) + "");
        }
        else {
            lunarGlyphs[0] = Integer.parseInt(digitCodes.elementAt(0) + "");
            lunarGlyphs[1] = 0xd8;
        }
        digitCodes.removeAllElements();
        digitCodes = GameCanvas.encodeNumber((int) hijriDate.getMonth());
        if (digitCodes.size() > 1) {
            lunarGlyphs[3] = Integer.parseInt(digitCodes.elementAt(1) + "");
            lunarGlyphs[4] = Integer.parseInt(digitCodes.elementAt(0) + "");
        }
        else {
            lunarGlyphs[3] = Integer.parseInt(digitCodes.elementAt(0) + "");
            lunarGlyphs[4] = 0xd8;
        }
        digitCodes.removeAllElements();
        digitCodes = GameCanvas.encodeNumber((int) hijriDate.getYear());
        // The year must encode to at least four entries, or elementAt throws.
        lunarGlyphs[6] = Integer.parseInt(digitCodes.elementAt(3) + "");
        lunarGlyphs[7] = Integer.parseInt(digitCodes.elementAt(2) + "");
        lunarGlyphs[8] = Integer.parseInt(digitCodes.elementAt(1) + "");
        lunarGlyphs[9] = Integer.parseInt(digitCodes.elementAt(0) + "");
        digitCodes.removeAllElements();
        // The Gregorian day, month and year fill gregorianGlyphs the same way.
        digitCodes = GameCanvas.encodeNumber((int) calendarDate.day);
        if (digitCodes.size() > 1) {
            gregorianGlyphs[0] = Integer.parseInt(digitCodes.elementAt(1) + "");
            gregorianGlyphs[1] = Integer.parseInt(digitCodes.elementAt(0) + "");
        }
        else {
            gregorianGlyphs[0] = Integer.parseInt(digitCodes.elementAt(0) + "");
            gregorianGlyphs[1] = 0xd8;
        }
        digitCodes.removeAllElements();
        digitCodes = GameCanvas.encodeNumber((int) calendarDate.month);
        if (digitCodes.size() > 1) {
            gregorianGlyphs[3] = Integer.parseInt(digitCodes.elementAt(1) + "");
            gregorianGlyphs[4] = Integer.parseInt(digitCodes.elementAt(0) + "");
        }
        else {
            gregorianGlyphs[3] = Integer.parseInt(digitCodes.elementAt(0) + "");
            gregorianGlyphs[4] = 0xd8;
        }
        digitCodes.removeAllElements();
        digitCodes = GameCanvas.encodeNumber((int) calendarDate.year);
        gregorianGlyphs[6] = Integer.parseInt(digitCodes.elementAt(3) + "");
        gregorianGlyphs[7] = Integer.parseInt(digitCodes.elementAt(2) + "");
        gregorianGlyphs[8] = Integer.parseInt(digitCodes.elementAt(1) + "");
        gregorianGlyphs[9] = Integer.parseInt(digitCodes.elementAt(0) + "");
    }

    private void loadTimesData() {
        try {
            // The city's file is read once and kept until the view is left. MBook.CITY + 1 names
            // the file.
            if (this.timesData == null) {
                InputStream stream = this.getClass().getResourceAsStream("/cal/times/" + String.valueOf(MBook.CITY + 1) + ".dat");
                this.timesData = new byte[stream.available()];
                stream.read(this.timesData);
                stream.close();
            }
            int offset = 0;
            // Persian months 1 to 6 have 31 days and 7 to 12 have 30, so the offset is the day of
            // the year minus one. For month 7, day 1, that is 180 + 6 + 0 = 186.
            offset = (this.viewMonth - 1) * 30;
            if (this.viewMonth - 1 < 6)
                offset += this.viewMonth - 1;
            else
                offset += 6;
            offset += this.viewDay - 1;
            // Each day holds 24 bytes, copied as twelve byte pairs into six groups of slots 18
            // apart, each group two pairs 3 apart, running from the end of the template backward.
            this.calendarBuffer[144] = this.timesData[offset * 24];
            this.calendarBuffer[145] = this.timesData[offset * 24 + 1];
            this.calendarBuffer[141] = this.timesData[offset * 24 + 2];
            this.calendarBuffer[142] = this.timesData[offset * 24 + 3];
            this.calendarBuffer[126] = this.timesData[offset * 24 + 4];
            this.calendarBuffer[127] = this.timesData[offset * 24 + 5];
            this.calendarBuffer[123] = this.timesData[offset * 24 + 6];
            this.calendarBuffer[124] = this.timesData[offset * 24 + 7];
            this.calendarBuffer[108] = this.timesData[offset * 24 + 8];
            this.calendarBuffer[109] = this.timesData[offset * 24 + 9];
            this.calendarBuffer[105] = this.timesData[offset * 24 + 10];
            this.calendarBuffer[106] = this.timesData[offset * 24 + 11];
            this.calendarBuffer[90] = this.timesData[offset * 24 + 12];
            this.calendarBuffer[91] = this.timesData[offset * 24 + 13];
            this.calendarBuffer[87] = this.timesData[offset * 24 + 14];
            this.calendarBuffer[88] = this.timesData[offset * 24 + 15];
            this.calendarBuffer[72] = this.timesData[offset * 24 + 16];
            this.calendarBuffer[73] = this.timesData[offset * 24 + 17];
            this.calendarBuffer[69] = this.timesData[offset * 24 + 18];
            this.calendarBuffer[70] = this.timesData[offset * 24 + 19];
            this.calendarBuffer[54] = this.timesData[offset * 24 + 20];
            this.calendarBuffer[55] = this.timesData[offset * 24 + 21];
            this.calendarBuffer[51] = this.timesData[offset * 24 + 22];
            this.calendarBuffer[52] = this.timesData[offset * 24 + 23];
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public final void resetInitialized(boolean flag) {
        this.initialized = false;
    }

    // Accessors used by the timer tasks.

    static int getTextEndX(CalendarView view) {
        return view.textEndX;
    }

    static Vector getMarkerIndexes(CalendarView view) {
        return view.markerIndexes;
    }

    static Timer getScrollTimer(CalendarView view) {
        return view.scrollTimer;
    }

    static void requestBlink(CalendarView view) {
        view.startBlink();
    }

    static int setScrollX(CalendarView view, int value) {
        view.scrollX = value;
        return value;
    }

    static int getWidth(CalendarView view) {
        return view.width;
    }

    static GameCanvas getCanvas(CalendarView view) {
        return view.canvas;
    }

    /**
     * Returns the new scrollX after the change.
     */
    static int addScrollX(CalendarView view, int delta) {
        return view.scrollX += delta;
    }

    /**
     * Returns the index before the increment.
     */
    static int nextEvent(CalendarView view) {
        return view.eventIndex++;
    }

    static int getEventIndex(CalendarView view) {
        return view.eventIndex;
    }

    /**
     * Sets eventIndex to 0 and returns 0 whatever value is passed.
     */
    static int resetEventIndex(CalendarView view, int value) {
        view.eventIndex = 0;
        return 0;
    }
}
