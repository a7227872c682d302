/*
 * Shows a list of text lines in a rectangle of the game canvas and plays a video clip for the
 * chosen line. The constructor loads two token resources, indexed by line number: glyph codes
 * drawn right to left, and the name of each video file. paint and handleKey branch on listMode: in
 * the list they draw and move a selection, and choosing a line builds videoPath and starts a
 * WorkerThread; in player mode they draw four control slots and act on the focused one.
 * playerUpdate passes Player events to the UI thread, and static accessors expose shared fields to
 * helpers.
 */
package Zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerHost implements PlayerListener
{
	// CONTROL VARS
	private boolean ready;
	/**
	 * True while the line list is shown, false while the video controls are shown.
	 */
	private boolean listMode;
	/**
	 * Changed and read only through setReturning and isReturning.
	 */
	private boolean returning;

	/**
	 * Lets startPlayer reuse an existing Player; it is cleared at the start of each creation
	 * attempt and set only once setup gets through without an exception.
	 */
	private boolean playerCreated;
	/**
	 * Last player event stored through setPlayerState; handleKey compares it by identity with the
	 * PlayerListener constants, so it must hold those same String objects.
	 */
	private String playerState;

	/**
	 * Focused control slot, kept in 0..3 by the wrap-around for key codes -3 and -4.
	 */
	private int controlIndex;

	/**
	 * Number of '#' or '$' markers read by loadTextTokens; zero leaves only the first command on
	 * screen.
	 */
	public int lineCount;
	/**
	 * Index of the line in the top row; the window covers firstVisible to firstVisible +
	 * visibleCount - 1.
	 */
	private int firstVisible;
	private int selectedIndex;

	/**
	 * Index into volumeLevels, so the default 2 means level 50; the volume keys clamp it to 0..4.
	 */
	private int volumeLevel;
	private static final int volumeLevels[] = new int[]{0, 25, 50, 75, 100};

	// IMAGES
	private Image scrollArrow;
	private Image playIcon;
	private Image rewindIcon;
	private Image forwardIcon;
	private Image stopIcon;

	/**
	 * Its height also sets the strip kept free for the controls when startPlayer sizes the video.
	 */
	private Image selectorIcon;

	// OBJECTS
	private GameCanvas canvas;
	/**
	 * Created anew for each selected line and dropped on return to the list; closePlayer calls
	 * halt on it, so it must still be set whenever player is.
	 */
	private WorkerThread playerThread;
	/**
	 * Null when the Player offers no volume control; the volume keys then do nothing.
	 */
	private VolumeControl volumeControl;
	private Player player;

	// STRINGS
	private String videoPath;

	// VECTORS
	private Vector textTokens;
	/**
	 * Glyph codes of all video file names back to back, cut into names by clipStarts.
	 */
	private Vector clipTokens;
	/**
	 * Per line, the index in textTokens that drawLine receives; all four token vectors hold
	 * numbers as Strings and are parsed on each use.
	 */
	private Vector lineStarts;
	/**
	 * Holds one entry more than there are clips, the final token count, so clip i spans
	 * clipStarts[i] up to clipStarts[i+1].
	 */
	private Vector clipStarts;

	// BOOLEANS
	private boolean scrollPending;

	// INTEGERS
	private int visibleCount;

	// SHORTS
	private short top;
	private short left;
	private short width;
	private short height;
	/**
	 * Right edge of the text area, the rectangle's right side less the right cap width; glyphs are
	 * laid out leftwards from near here.
	 */
	private short rightEdge;
	/**
	 * Y of the row being drawn; paint resets it to top and adds rowHeight per row, and drawLine
	 * reads it.
	 */
	private short rowY;
	private short rowHeight;
	/**
	 * How far the highlighted line reached past the left edge, left minus the last glyph x.
	 */
	private short offsetX;
	/**
	 * Starting x of the highlighted line's text; every selection change puts it back to rightEdge
	 * minus the arrow width.
	 */
	private short scrollX;
	/**
	 * Y of the highlighted row as recorded by drawLine; paint places the caps and background strip
	 * there.
	 */
	private short selectedRowY;

	// TIMER OBJECTS
	private Timer scrollTimer;
	/**
	 * Created in paint only when scrollPending is set; UP and DOWN cancel the timer and clear both
	 * references.
	 */
	private SlowScrollTask scrollTask;

	// TILEDLAYERS
	private TiledLayer tileLayer;

	// CONSTRUCTOR
	public MediaPlayerHost(GameCanvas gameCanvas, int x, int y, int width, int height)
	{
		volumeControl = null;	// player volume controller
		scrollTask = null;		// arabic scroll task
		scrollTimer = null;		// arabic scroll timer

		// Set canvas dimensions and reference
		canvas = gameCanvas;
		// Coordinates are narrowed to short, so values outside the short range would wrap.
		left = (short)x;
		top = (short)y;
		this.width = (short)width;
		this.height = (short)height;

		// Load resources
		try
		{
			// A failed load is only printed; the images after the failing one stay null.
			scrollArrow = Image.createImage("/gfx/120.png");
			rewindIcon = Image.createImage("/gfx/115.png");
			playIcon = Image.createImage("/gfx/116.png");
			stopIcon = Image.createImage("/gfx/117.png");
			forwardIcon = Image.createImage("/gfx/118.png");
			selectorIcon = Image.createImage("/gfx/119.png");
		}
		catch(IOException ex1)
		{
			ex1.printStackTrace();
		}

		scrollPending = false;

		// Initialize panels
		canvas.resetPanels();
		canvas.frameView.setActive(true);

		ready = true;

		GameCanvas.currentMode = 16;

		// Load text tokens
		lineCount = 0;
		// lineCount is zeroed first so a missing text resource leaves the screen empty, and the
		// layout fields below are set only when at least one line was read.
		loadTextTokens();
		loadClipTokens();

		// Initialize other vars
		if(lineCount > 0)
		{
			rightEdge = (short)(left + this.width - canvas.imageL.getWidth());
			rowY = top;
			selectedIndex = 0;
			firstVisible = 0;
			// Rows are at least 25 pixels tall, taller when the glyphs are.
			rowHeight = (short)Math.max(25, GlyphSet.glyphHeight);
			scrollX = (short)(rightEdge - scrollArrow.getWidth());

			// Visible items
			visibleCount = this.height / rowHeight;
			canvas.scrollPanel.setRange(lineCount - visibleCount, rowHeight);
			canvas.scrollPanel.setVisible(true);

			listMode = true;
			// With no more lines than rows the window shrinks to lineCount, so paint's loop never
			// reads past the last line start, and the scroll panel is hidden.
			if(lineCount <= visibleCount)
			{
				visibleCount = lineCount;
				canvas.scrollPanel.setVisible(false);
			}

			// Fill background tiled layer
			tileLayer = new TiledLayer(this.width - canvas.imageK.getWidth() - canvas.imageL.getWidth(), 1, canvas.imageJ, canvas.imageJ.getWidth(), canvas.imageJ.getHeight());
			tileLayer.fillCells(0, 0, this.width - canvas.imageK.getWidth() - canvas.imageL.getWidth(), 1, 1);
		}

		// Pointer devices get pointer panel mode 1 and input mode 1.
		if(GameCanvas.pointerMode)
		{
			canvas.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}

		// Default volume level
		volumeLevel = 2;
	}

	// PAINT
	public final void paint(Graphics g)
	{
		// Without lines only the first command is offered, in either input mode.
		if(lineCount > 0)
		{
			if(!listMode)
			{
				// Draw selected control icon frame
				switch(controlIndex)
				{
					case 0:
						// The first two slots sit left of screen centre, the last two right of it.
						g.drawImage(selectorIcon, (GameCanvas.screenWidth / 2) - 2 - playIcon.getWidth(), top + height - selectorIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
						break;
					case 1:
						g.drawImage(selectorIcon, (GameCanvas.screenWidth / 2), top + height - selectorIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
						break;
					case 2:
						g.drawImage(selectorIcon, (GameCanvas.screenWidth / 2), top + height - selectorIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						g.drawImage(selectorIcon, (GameCanvas.screenWidth / 2) + 2 + forwardIcon.getWidth(), top + height - selectorIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
				}

				// Draw control icons
				g.drawImage(playIcon, (GameCanvas.screenWidth / 2) - 1, top + height - playIcon.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(rewindIcon, (GameCanvas.screenWidth / 2) - 3 - playIcon.getWidth(), top + height - rewindIcon.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(stopIcon, (GameCanvas.screenWidth / 2) + 1, top + height - stopIcon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
				g.drawImage(forwardIcon, (GameCanvas.screenWidth / 2) + 3 + forwardIcon.getWidth(), top + height - forwardIcon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// rowY restarts at the top on every paint because the loop below advances it once
				// per row.
				rowY = top;
				if(GameCanvas.pointerMode)
				{
					canvas.pointerPanel.setCommands(canvas.imageM, null, canvas.imageO);
				}
				else
				{
					canvas.frameView.drawCommands(g, canvas.imageM, null, canvas.imageO, false);
				}

				// Set clip region
				g.setClip(left, top, width - canvas.imageL.getWidth(), height);
				// Draw visible portion of list
				for(int i = firstVisible; i < firstVisible + visibleCount; i++)
				{
					// Only the selected row is drawn from scrollX, and drawLine records its y in
					// selectedRowY for the cap drawing below.
					if(i == selectedIndex)
					{
						drawLine(g, Integer.parseInt(lineStarts.elementAt(i) + ""), true);
					}
					else
					{
						drawLine(g, Integer.parseInt(lineStarts.elementAt(i) + ""), false);
					}
					rowY += rowHeight;
				}

				// drawLine sets scrollPending when the highlighted text overruns the left edge and
				// no timer runs; the timer starts here after 1500 ms and then fires every 150 ms.
				if(scrollPending)
				{
					// Set scroll initial X
					scrollX = (short)(rightEdge - scrollArrow.getWidth());

					// Start scrolling timer
					scrollTimer = new Timer();
					scrollTask = new SlowScrollTask(this);
					scrollTimer.schedule(scrollTask, 1500, 150);

					scrollPending = false;
				}

				// Reset clip region
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				// Draw background images
				if(lineCount > 0)
				{
					// Right cap image
					g.drawImage(canvas.imageL, left + width - 1, selectedRowY + (rowHeight / 2), Graphics.RIGHT | Graphics.VCENTER);

					// Left cap image
					g.drawImage(canvas.imageK, left, selectedRowY + (rowHeight / 2), Graphics.LEFT | Graphics.VCENTER);

					// Background
					tileLayer.setPosition(left + canvas.imageK.getWidth(), selectedRowY + (rowHeight / 2) - (canvas.imageJ.getHeight() / 2));
					tileLayer.paint(g);

					// Lines counter
					drawCounters(g);
				}
			}
		}
		else
		{
			// Paint pointer panel
			if(GameCanvas.pointerMode)
			{
				canvas.pointerPanel.setCommands(canvas.imageM, null, null);
			}
			else
			{
				canvas.frameView.drawCommands(g, canvas.imageM, null, null, false);
			}
		}
	}

	// HANDLEKEY
	public final void handleKey(int keyCode)
	{
		// Key codes as handled here: -5 and -7 select, -6 goes back, -3 and -4 move control focus,
		// -1 and -2 move the list selection.
		switch(keyCode)
		{
			// Start/pause/resume player
			case -7:
			case -5:
				if(lineCount > 0)
				{
					// Toggle between play and list modes
					if(listMode)
					{
						// Display player mode
						GameCanvas.softKeysEnabled = false;
						listMode = false;

						canvas.scrollPanel.setVisible(false);

						// The clip name is the run of clip tokens from the selected line's start
						// to the next start, decoded by GameCanvas.decodeText and put under the
						// video folder.
						Vector line = new Vector();
						int startToken = Integer.parseInt(clipStarts.elementAt(selectedIndex) + "");
						int endToken = Integer.parseInt(clipStarts.elementAt(selectedIndex + 1) + "");
						for(int i = startToken; i < endToken; i++)
						{
							line.addElement(clipTokens.elementAt(i));
						}
						videoPath = "/video/" + GameCanvas.decodeText(line);

						canvas.frameView.clear();

						// startPlayer reads videoPath, so the path is set before the worker
						// starts.
						playerThread = new WorkerThread(this);
						playerThread.start();

						canvas.repaint();
					}
					else
					{
						// Process control icon
						switch(controlIndex)
						{
							case 0: // PLAY
								// Play only wakes the worker when the player is stopped or at its
								// end; during playback the key does nothing.
								if(playerState == PlayerListener.STOPPED || playerState == PlayerListener.END_OF_MEDIA)
								{
									playerThread.wake();
								}
								break;
							case 1: // STOP
								if(playerState == PlayerListener.STARTED)
									playerThread.stopPlayer();
								break;
							case 2: // VOLUME UP
								if(volumeControl != null)
								{
									// From index 2 one press gives index 3, so volume 75; at index
									// 4 further presses keep 100.
									volumeLevel++;
									if(volumeLevel > 4)
										volumeLevel = 4;
									volumeControl.setLevel(volumeLevels[volumeLevel]);
								}
								break;
							case 3: // VOLUME DOWN
								if(volumeControl != null)
								{
									volumeLevel--;
									if(volumeLevel < 0)
										volumeLevel = 0;
									volumeControl.setLevel(volumeLevels[volumeLevel]);
								}
								break;
							default:
								break;
						}
					}
				}
				break;
			// Leave the screen from the list, or return from the player to the list
			case -6:
				if(listMode)
				{
					// Leaving stops every timer and animated panel this screen may have running
					// before the shelf view takes over.
					canvas.caretIcon.stop();
					canvas.caretIcon.setVisible(false);
					if(scrollTimer != null)
						scrollTimer.cancel();

					if(canvas.itemListPanel != null)
					{
						canvas.itemListPanel.stopScroll();
						canvas.itemListPanel = null;
					}

					if(canvas.popupView != null)
					{
						canvas.popupView.stop();
						canvas.popupView = null;
					}

					// The canvas offset moves one screen width left, and the transition flags
					// depend on whether MBook.MSHOW is zero.
					canvas.offsetX = -GameCanvas.screenWidth;

					canvas.shelfView.activate();
					if(MBook.MSHOW == 0)
					{
						new ScreenTransition(canvas, 2, new boolean[]{false, false});
					}
					else
					{
						new ScreenTransition(canvas, 2, new boolean[]{true, false});
					}
					canvas.videoPlayerPage = null;
				}
				else
				{
					// Stop player
					stopPlayer();

					// Close player
					closePlayer();

					// Restore soft keys
					GameCanvas.softKeysEnabled = true;

					playerThread = null;
					player = null;
					volumeControl = null;

					// Restore list
					listMode = true;

					// The scroll panel comes back only when the list is longer than the window, as
					// in the constructor.
					if(lineCount > visibleCount)
					{
						canvas.scrollPanel.setVisible(true);
					}

					canvas.repaint();
				}
				break;
			// MOVE FOCUS TO NEXT CONTROL
			case -4:
				if(lineCount > 0)
				{
					if(!listMode)
					{
						// Move focus to next control
						controlIndex++;
						if(controlIndex > 3)
							controlIndex = 0;
						canvas.repaint();
					}
				}
				break;
			// MOVE FOCUS TO PREVIOUS CONTROL
			case -3:
				if(lineCount > 0)
				{
					if(!listMode)
					{
						// Move focus to previous control
						controlIndex--;
						if(controlIndex < 0)
							controlIndex = 3;
						canvas.repaint();
					}
				}
				break;
			// DOWN
			case -2:
				if(lineCount > 0 && listMode)
				{
					if(scrollTimer != null)
					{
						scrollTimer.cancel();
						scrollTimer = null;
						scrollTask = null;
					}

					// Restarting the highlighted text from the right means the newly selected line
					// starts unscrolled.
					rowY = top;
					scrollX = (short)(rightEdge - scrollArrow.getWidth());

					// Move focus to next line
					if((firstVisible + visibleCount < lineCount) && (selectedIndex - firstVisible == visibleCount - 1))
					{
						firstVisible++;
						selectedIndex++;
						canvas.scrollPanel.scroll(1);
					}
					else if(selectedIndex == lineCount - 1)
					{
						firstVisible = 0;
						selectedIndex = 0;
						canvas.scrollPanel.reset();
					}
					else
					{
						selectedIndex++;
					}

					canvas.repaint();
				}
				break;
			// UP
			case -1:
				if(lineCount > 0 && listMode)
				{
					if(scrollTimer != null)
					{
						scrollTimer.cancel();
						scrollTimer = null;
						scrollTask = null;
					}

					// Move focus to previous line
					if(selectedIndex == firstVisible)
					{
						if(firstVisible == 0)
						{
							selectedIndex = lineCount - 1;
							firstVisible = lineCount - visibleCount;
							canvas.scrollPanel.scrollToEnd();
						}
						else
						{
							firstVisible--;
							selectedIndex--;
							canvas.scrollPanel.scroll(-1);
						}
					}
					else
					{
						selectedIndex--;
					}

					// Reset positions
					scrollX = (short)(rightEdge - scrollArrow.getWidth());
					rowY = top;

					canvas.repaint();
				}
				break;
			default:
				break;
		}
	}

	// LOAD_TEXT_TOKENS
	private void loadTextTokens()
	{
		InputStream input = getClass().getResourceAsStream("/video/0.bin");
		if(input != null)
		{
			// Read text data into memory
			byte textData[] = null;
			try
			{
				textData = new byte[input.available()];
				input.read(textData);
				input.close();
			}
			catch(IOException ex1)
			{
				ex1.printStackTrace();
			}

			StringBuffer token = new StringBuffer();
			int counter = 1;
			textTokens = new Vector();
			lineStarts = new Vector();
			lineCount = 0;

			// Assemble text tokens
			for(int i = 1; i <= textData.length; i++)
			{
				short byteValue = textData[(i - 1)];
				char value = (char)byteValue;
				if(value == '#' || value == '$')
				{
					lineCount++;
					lineStarts.addElement((textTokens.size()) + "");
					if(value == '#')
					{
						textTokens.addElement("-1");
					}
				}
				else
				{
					token.append(value);
					// Process triplets
					if(counter % 3 == 0)
					{
						short codeValue = Short.parseShort(token.toString());
						codeValue -= 100;
						if(codeValue < 0)
							codeValue += 256;

						textTokens.addElement(codeValue + "");
						token.delete(0, token.length());
					}

					counter++;
				}
			}
			// A final "-1" ends the last line, so drawLine's loop stops inside the vector.
			textTokens.addElement("-1");
		}
	}

	// LOAD_CLIP_TOKENS
	private void loadClipTokens()
	{
		// Uses the same three-digit coding as loadTextTokens, but only '#' marks a clip start and
		// no end tokens are added.
		InputStream input = getClass().getResourceAsStream("/video/c.bin");
		if(input != null)
		{
			// Read text data into memory
			byte textData[] = null;
			try
			{
				textData = new byte[input.available()];
				input.read(textData);
				input.close();
			}
			catch(IOException ex1)
			{
				ex1.printStackTrace();
			}

			StringBuffer token = new StringBuffer();
			int counter = 1;
			clipTokens = new Vector();
			clipStarts = new Vector();

			// Assemble text tokens
			for(int i = 1; i <= textData.length; i++)
			{
				short byteValue = textData[(i - 1)];
				char value = (char)byteValue;
				if(value == '#')
				{
					clipStarts.addElement((clipTokens.size()) + "");
				}
				else
				{
					token.append(value);
					// Process triplets
					if(counter % 3 == 0)
					{
						short codeValue = Short.parseShort(token.toString());
						codeValue -= 100;
						if(codeValue < 0)
							codeValue += 256;

						clipTokens.addElement(codeValue + "");
						token.delete(0, token.length());
					}

					counter++;
				}
			}
			// This closing entry lets clipStarts.elementAt(selectedIndex + 1) work for the last
			// clip.
			clipStarts.addElement((clipTokens.size()) + "");
		}
	}

	// DRAWLINE
	private void drawLine(Graphics graphics, int start, boolean highlight)
	{
		// The token at start is read and passed over; drawing begins at start + 1 and runs to a -1
		// or -2 token. Each glyph is drawn at startX, then startX drops by its width, while a
		// token for which GameCanvas.isHarakat is true is drawn at the previous glyph's x without
		// moving on.
		short glyphWidth = 0;

		// Read first token
		short token = Short.parseShort(textTokens.elementAt(start) + "");

		// Draw line characters based on focus state
		if(highlight)
		{
			start += 1;
			token = Short.parseShort(textTokens.elementAt(start) + "");
			short startX = scrollX;

			while(token != -1 && token != -2)
			{
				if(!GameCanvas.isHarakat(token))
				{
					MBook.fonts.drawGlyph(graphics, startX, rowY, token);
					glyphWidth = (short)MBook.fonts.charWidth(token);
					startX -= glyphWidth;
				}
				else
				{
					MBook.fonts.drawGlyph(graphics, startX + glyphWidth, rowY, token);
				}

				// Stop when the line passes the left edge and request scrolling
				offsetX = (short)(left - startX);
				// Past the left edge the rest of the line is skipped; with left 0 and a glyph
				// ending at -4, offsetX becomes 4.
				if(startX < left)
				{
					if(scrollTimer == null)
						scrollPending = true;
					break;
				}

				start += 1;
				token = Short.parseShort(textTokens.elementAt(start) + "");
			}

			// Draw up/down arrow
			graphics.drawImage(scrollArrow, rightEdge, rowY + (rowHeight / 2), Graphics.RIGHT | Graphics.VCENTER);
			selectedRowY = rowY;
		}
		else
		{
			// Draw up/down arrow
			short startX = (short)(rightEdge - scrollArrow.getWidth());
			graphics.drawImage(scrollArrow, startX, rowY + (rowHeight / 2), Graphics.LEFT | Graphics.VCENTER);

			start += 1;
			token = Short.parseShort(textTokens.elementAt(start) + "");

			while(token != -1 && token != -2)
			{
				if(!GameCanvas.isHarakat(token))
				{
					MBook.fonts.drawGlyph(graphics, startX, rowY, token);
					glyphWidth = (short)MBook.fonts.charWidth(token);
					startX -= glyphWidth;
				}
				else
				{
					MBook.fonts.drawGlyph(graphics, startX + glyphWidth, rowY, token);
				}

				if(startX < left)
					break;

				start += 1;
				token = Short.parseShort(textTokens.elementAt(start) + "");
			}
		}
	}

	// DRAWCOUNTERS
	private void drawCounters(Graphics graphics)
	{
		// Glyph 228 sits near the screen centre, the total's glyphs run to its right, and the
		// 1-based selected number runs leftwards from the centre, its encoded glyphs taken last to
		// first; all sit 15 pixels plus one row above the screen bottom.
		Vector encodedSel = new Vector();
		Vector encodedTotal = new Vector();

		encodedSel = GameCanvas.encodeNumber(selectedIndex + 1);
		encodedTotal = GameCanvas.encodeNumber(lineCount);

		// Draw separator glyph
		int startX = (GameCanvas.screenWidth / 2);
		MBook.fonts.drawAltGlyph(graphics, startX + MBook.fonts.altGlyphWidth(228) / 2, GameCanvas.screenHeight - 15 - rowHeight, 228);
		startX += MBook.fonts.altGlyphWidth(228);

		for(int i = 0; i < encodedTotal.size(); i++)
		{
			startX += MBook.fonts.altGlyphWidth(Integer.parseInt(encodedTotal.elementAt(i) + ""));
			MBook.fonts.drawAltGlyph(graphics, startX, GameCanvas.screenHeight - 15 - rowHeight, Integer.parseInt(encodedTotal.elementAt(i) + ""));
		}

		startX = (GameCanvas.screenWidth / 2) - MBook.fonts.altGlyphWidth(228);
		for(int i = encodedSel.size() - 1; i > -1; i--)
		{
			MBook.fonts.drawAltGlyph(graphics, startX, GameCanvas.screenHeight - 15 - rowHeight, Integer.parseInt(encodedSel.elementAt(i) + ""));
			startX -= MBook.fonts.altGlyphWidth(Integer.parseInt(encodedSel.elementAt(i) + ""));
		}
	}

	// PLAYERUPDATE
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Events arrive on a media thread; callSerially hands each to MediaEventRunner to run on
		// the display's event thread, in order with painting.
		final Display display = Display.getDisplay(canvas.book);

		display.callSerially(new MediaEventRunner(this, event));
	}

	// STOPPLAYER
	final void stopPlayer()
	{
		// Does nothing without a player; a MediaException from stop is printed and not passed on.
		try
		{
			if(player != null)
				player.stop();
		}
		catch(MediaException mex)
		{
			mex.printStackTrace();
		}
	}

	// STARTPLAYER
	final void startPlayer()
	{
		// Builds a Player on first use or after closePlayer, then starts it: a 3GPP Player on the
		// clip stream, with this class as listener, the current volume and video drawn directly on
		// the canvas. Any failure is printed and closes the player.
		try
		{
			if(!playerCreated || (player == null))
			{
				try
				{
					playerCreated = false;

					if(videoPath == null)
					{
						System.out.println("No video file specified");
					}
					else
					{
						player = Manager.createPlayer(getClass().getResourceAsStream(videoPath), "video/3gpp");
						player.addPlayerListener(this);

						player.prefetch();
						player.realize();

						// The volume control is looked up by full class name, the video control by
						// short name; either may be null.
						volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
						if(volumeControl != null)
						{
							volumeControl.setLevel(volumeLevels[volumeLevel]);
						}

						VideoControl videoControler = (VideoControl)player.getControl("VideoControl");
						if(videoControler == null)
						{
							System.out.println("VideoControl not supported");
						}
						else
						{
							videoControler.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);

							int sourceHeight = videoControler.getSourceHeight();
							int sourceWidth = videoControler.getSourceWidth();
							int videoHeight = sourceHeight;
							int videoWidth = sourceWidth;

							// When the source reaches the area width or the height above the
							// controls, it shrinks by whole-percent factors and the smaller factor
							// wins. An area of 176 by 178 and a 320 by 240 clip give factorX 55
							// and factorY 74, so the video is 176 by 132 and placed 23 pixels
							// down.
							if((sourceHeight >= (height - selectorIcon.getHeight() - 2)) || (sourceWidth >= width))
							{
								// Fit video into the available area
								videoHeight = height - selectorIcon.getHeight() - 2;
								videoWidth = width;
								int factorX = width * 100 / sourceWidth;
								int factorY = ((height - selectorIcon.getHeight() - 2) * 100 / sourceHeight);
								if(factorY > factorX && factorX > 0)
								{
									videoHeight = sourceHeight * factorX / 100;
								}
								else
								{
									videoWidth = sourceWidth * factorY / 100;
								}
							}
							videoControler.setDisplaySize(videoWidth, videoHeight);
							videoControler.setDisplayLocation(left + ((width - videoWidth) / 2), top + ((height - selectorIcon.getHeight() - 2 - videoHeight) / 2));
							videoControler.setVisible(true);
						}
						playerCreated = true;
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					closePlayer();
				}
				catch(MediaException mex)
				{
					mex.printStackTrace();
					closePlayer();
				}
				catch(SecurityException sex)
				{
					sex.printStackTrace();
					closePlayer();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					closePlayer();
				}
			}

			// start() then moves the player on from whichever state it reached.
			int playerStatus = player.getState();
			// After a failed creation player is null, so this call throws and the outer handlers
			// print it and run closePlayer, which ignores a null player.
			if(playerStatus == Player.CLOSED)
			{
				player.prefetch();
			}
			else if(playerStatus == Player.UNREALIZED)
			{
				player.realize();
			}
			else if(playerStatus == Player.REALIZED)
			{
				player.prefetch();
			}
			player.start();
		}
		catch(MediaException mex)
		{
			mex.printStackTrace();
			closePlayer();
		}
		catch(SecurityException sex)
		{
			sex.printStackTrace();
			closePlayer();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			closePlayer();
		}
	}

	// CLOSEPLAYER
	private void closePlayer()
	{
		// The worker is halted before the Player closes, and player is nulled so the next
		// startPlayer builds a new one.
		if(player != null)
		{
			playerThread.halt();
			player.close();
			player = null;
		}
	}

	// GETTERS/SETTERS
	public final boolean isReady()
	{
		// ready is set true in the constructor and cleared only by clearReady.
		return ready;
	}

	public final void clearReady(boolean val)
	{
		ready = false;
	}

	// ACCESSORS FOR HELPER CLASSES
	static String setPlayerState(MediaPlayerHost host, String state)
	{
		// These static accessors take the host as an argument and read or write its private
		// fields; each setter, and the add and subtract forms, return the value stored.
		host.playerState = state;
		return state;
	}

	static boolean setReturning(MediaPlayerHost host, boolean value)
	{
		host.returning = value;
		return value;
	}

	static boolean isReturning(MediaPlayerHost host)
	{
		return host.returning;
	}

	static short getScrollX(MediaPlayerHost host)
	{
		return host.scrollX;
	}

	static short getRightEdge(MediaPlayerHost host)
	{
		return host.rightEdge;
	}

	static Image getScrollArrow(MediaPlayerHost host)
	{
		return host.scrollArrow;
	}

	static short setScrollX(MediaPlayerHost host, short value)
	{
		host.scrollX = value;
		return value;
	}

	static short subtractScrollX(MediaPlayerHost host, int amount)
	{
		// scrollX is a short, so the compound subtraction narrows the result back to short.
		return host.scrollX -= amount;
	}

	static short setRowY(MediaPlayerHost host, short value)
	{
		host.rowY = value;
		return value;
	}

	static short getTop(MediaPlayerHost host)
	{
		return host.top;
	}

	static GameCanvas getCanvas(MediaPlayerHost host)
	{
		return host.canvas;
	}

	static short getOffsetX(MediaPlayerHost host)
	{
		return host.offsetX;
	}

	static short addScrollX(MediaPlayerHost host, int amount)
	{
		// Same narrowing as subtractScrollX; with setScrollX these are the only ways scrollX
		// changes outside the constructor, paint and handleKey.
		return host.scrollX += amount;
	}
}
