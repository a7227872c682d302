/*
 * Runs the send flow on top of a book page, one layer at a time. toggleSelection moves forward: it
 * opens the selector, then either a contact picker or a text input panel, and from the picker it
 * sends. finishSelection moves back one layer per call, and on its last step rebuilds the page
 * saved by setRequest. paint also watches bookPage.marks, and sends to them as soon as any appear
 * while no picker is open. Both send paths turn the committed page bytes into tokens in 0..255.
 * SMS passes them to SmsSender, while MMS splits them into text and image parts for MmsSendThread.
 */
package Zenrovik;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessagePart;

/**
 * Drives the send screen. The chooser's first choice opens the contact picker and its second opens
 * text input. The chosen recipients are then sent either by SMS through SmsSender or by MMS
 * through MmsSendThread, depending on MBook.SEND.
 */
public final class ComposeController
{
	/**
	 * Canvas whose shared panels this controller reads, creates and nulls; the last step of
	 * finishSelection clears owner.composeController itself.
	 */
	private GameCanvas owner;

	/**
	 * Two rows handed to selectorPanel.setRows; row 1 is filled before row 0, but both exist
	 * before setRows runs.
	 */
	private short[][] keyCodes;

	/**
	 * Rebuilt by every sendMms call: a run of "0" characters followed by the decoded number.
	 */
	private String address;

	/**
	 * True while the selector is open; every method tests it before inSelection, so the selector
	 * takes priority over the picker.
	 */
	private boolean chooserShown;

	private boolean inSelection;

	/**
	 * Set from outside; only the final branch of finishSelection reads it, to unpause the canvas
	 * and call toggleOrientation.
	 */
	public boolean wasPaused = false;

	/**
	 * Token strings for the numbers to send to; filled either from bookPage.marks in paint or from
	 * the picker in toggleSelection, and always cleared first.
	 */
	private Vector recipients;

	/**
	 * originX, originY, width and height are the bounds given to every BookPageView and
	 * ContactListPanel built here; they are kept as short, so larger ints wrap.
	 */
	private short originX;

	private short originY;

	private short width;

	private short height;

	/**
	 * Page to return to, set by setRequest; the final branch of finishSelection dereferences it,
	 * so setRequest must run before the flow ends there.
	 */
	private Slot request;

	/**
	 * Set true by loadMessage and otherwise changed only through setSent.
	 */
	private boolean sending;

	/**
	 * Recreated at the start of each sendMms; addTextPart appends to whichever message is current,
	 * so it is only meaningful during sendMms.
	 */
	private MmsMessage mmsMessage;

	/**
	 * Supplies the part ids "id0", "id1", ...; it is never reset, so a second message from the
	 * same controller continues the numbering, e.g. text, image, text gives id0-id2 and the next
	 * send starts at id3.
	 */
	private int partCounter = 0;

	public ComposeController(GameCanvas app, int x, int y, int w, int h)
	{
		this.keyCodes = new short[2][];
		this.owner = app;
		this.originX = (short) x;
		this.originY = (short) y;
		this.width = (short) w;
		this.height = (short) h;
		this.inSelection = false;
		this.chooserShown = false;
		this.keyCodes[1] = new short[] { 'a', 'y', 8, '\u001D', 'E', 'W',
				'\u001A', '\u0081', '\u001A' };
		this.keyCodes[0] = new short[] { '\u0019', 'o', 'T', '\u001E', 'Y', 'F', 'S', 'x', 'p', '@'
				};
		// A new SelectorPanel replaces any earlier one on the owner, and gets its rows before
		// toggleSelection can call show().
		this.owner.selectorPanel = new SelectorPanel(this.owner);
		this.owner.selectorPanel.setRows(this.keyCodes);
		// Recipients are accumulated here before both SMS and MMS send paths consume them.
		this.recipients = new Vector();
		// Reuses a InputBuffer that already exists on the owner.
		if (this.owner.inputBuffer == null)this.owner.inputBuffer =  new InputBuffer(this
				.owner);
		// Drops any text input panel left from an earlier screen.
		this.owner.textInputPanel = null;
	}

	public final void paint(Graphics g)
	{
		// Draws the commands only while the selector is closed; the pointer UI gets them through
		// setCommands instead of drawing them.
		if (!this.chooserShown)
		{
			if (GameCanvas.pointerMode)
			{
				this.owner.pointerPanel.setCommands(
						this.owner.imageBb, null, this.owner.imageCc);
			}
			else this.owner.frameView.drawCommands(g,this.owner.imageBb, null,
						this.owner.imageCc, true);
			// While no picker is open, any marks on the page trigger an immediate send, so a send
			// starts on the first repaint after marks appear.
			if (!this.inSelection)
			{
				if (this.owner.bookPage
						.marks.size() > 0)
				{
					this.owner.caretIcon.start();
					this.recipients.removeAllElements();
					for (int i = 0; i < this.owner.bookPage.marks
							.size(); i++)
					{
						// Each mark is stringified and parsed as a short; a mark that is not
						// numeric or is outside short range throws NumberFormatException out of
						// paint.
						this.recipients
								.addElement(Short.parseShort(this.owner.bookPage.marks
										.elementAt(i)
										+ "")
										+ "");
					}

					// Marks are removed right after copying so the next repaint does not send
					// again.
					this.owner.bookPage.marks
							.removeAllElements();
					this.owner.inputBuffer.clear();
					// MBook.SEND switches between the custom SMS path and MMS delivery.
					if (MBook.SEND == 1)
					{
						sendToRecipients();
					}
					else
					{
						sendMms();
					}
					this.owner.textInputPanel = null;
					this.owner.bookPage.ready = true;
					// Return to the active page immediately after sending.
					this.finishSelection();
				}
			}
		}
	}

	public final void handleKey(int keyCode)
	{
		// Navigation codes act only when owner.inputBuffer.isActive() is true; when it is false
		// they fall to break and do nothing, except -5, which then goes to textView.
		switch (keyCode)
		{
		// -7 and -5 both advance the flow through toggleSelection, and -6 backs out one layer
		// through finishSelection.
		case -7:
			// Negative key codes act only while inputBuffer is idle; otherwise they do nothing,
			// except for -5.
			if (this.owner.inputBuffer.isActive())
			{
				toggleSelection();
				return;
			}
			break;
		case -6:
			if (this.owner.inputBuffer.isActive())
			{
				finishSelection();
				return;
			}
			break;
		case -5:
			if (this.owner.inputBuffer.isActive())
			{
				toggleSelection();
				return;
			}
			this.owner.textView.handleKey(keyCode);
			return;
		// -4 and -3 reach the page only on the plain compose screen; with the selector or picker
		// open they are swallowed.
		case -4:
			if (this.owner.inputBuffer.isActive())
			{
				if (!this.chooserShown && !this.inSelection)
				{
					this.owner.bookPage.handleKey(-4);
				}
				return;
			}
			break;
		case -3:
			if (this.owner.inputBuffer.isActive())
			{
				if (!this.chooserShown && !this.inSelection)
				{
					this.owner.bookPage.handleKey(-3);
				}
				return;
			}
			break;
		// -2 and -1 go to the first open layer: selector, then picker, then the page.
		case -2:
			if (this.owner.inputBuffer.isActive())
			{
				if (this.chooserShown)
				{
					// Selector movement scrolls through the message chooser.
					this.owner.selectorPanel.handleKey(-2);
					break;
				}
				if (this.inSelection)
				{
					// Selection controls adjust per-page recipient marks instead of page turning.
					this.owner.contactListPanel.handleCommand(-2);
					break;
				}
				// Ordinary compose screens still navigate normally when selection is inactive.
				this.owner.bookPage.handleKey(-2);
				return;
			}
			break;
		case -1:
			if (this.owner.inputBuffer.isActive())
			{
				if (this.chooserShown)
				{
					this.owner.selectorPanel.handleKey(-1);
					break;
				}
				if (this.inSelection)
				{
					this.owner.contactListPanel.handleCommand(-1);
					break;
				}
				this.owner.bookPage.handleKey(-1);
				return;
			}
			break;
		// Digits, '#' and '*' reach textView only when neither the selector nor the picker is
		// open.
		case '#':
		case '*':
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			if ((!this.inSelection) && (!this.chooserShown))
			{
				this.owner.textView.handleKey(keyCode);
			}
			break;
		default:
			break;
		}
	}

	private void finishSelection()
	{
		// One layer is closed per call: the selector if shown, otherwise the picker, otherwise the
		// whole compose screen.
		if (this.chooserShown)
		{
			this.owner.selectorPanel.handleKey(-6);
			this.chooserShown = false;
			if (GameCanvas.pointerMode)
			{
				this.owner.pointerPanel.setMode(2);
				GameCanvas.inputMode = 2;
			}
			this.owner.repaint();
			return;
		}
		else if (this.inSelection)
		{
			if (GameCanvas.pointerMode){ this.owner.pointerPanel
						.setMode(2);GameCanvas.inputMode = 2;}
			this.inSelection = false;
			this.owner.scrollPanel.setVisible(false);
			// The picker is told -6 before its reference is dropped, then the page is made ready
			// and the caret restarts.
			this.owner.contactListPanel.handleCommand(-6);
			this.owner.contactListPanel = null;
			this.owner.textView.scrollPaused = true;
			this.owner.textView.setFlag(true);
			this.owner.bookPage.ready = true;
			
			this.owner.caretIcon.start();
			this.owner.repaint();
			return;
		}
		else
		{
			this.owner.textView.reset();
			this.owner.resetPanels();
			this.owner.bookPage = null;
			// Rebuilds the page from request.recordKey; a null request throws NullPointerException
			// here.
			this.owner.bookPage = new BookPageView(this.owner,
					this.originX, this.originY, this.width, this.height,
					this.request.recordKey);
			this.owner.bookPage.openPage(this.request.pageIndex, this.request.pageStart, false);
			this.owner.textView.highlightRanges = null;
			this.owner.textView.setPageStart(this.request.pageStart);
			this.owner.textView.startMarkingAt(this.request.cursor,
					this.request.lineInPage);
			this.owner.textView.scrollPaused = false;
			this.owner.bookPage.inMenu = false;
			this.owner.textView.markingMode = false;
			this.owner.scrollPanel.reset();
			this.owner.scrollPanel.scroll(this.request.pageStart);
			if (GameCanvas.pointerMode)
			{
				this.owner.pointerPanel.reset();
				this.owner.pointerPanel.setDirty(true);
				this.owner.pointerPanel.setMode(1);
				GameCanvas.inputMode = 1;
			}
			else
			{
				this.owner.frameView.reset();
				this.owner.frameView.setDirty(true);
			}
			// The page is unpaused and toggleOrientation runs only when wasPaused is set.
			if (this.wasPaused)
			{
				GameCanvas.paused = false;
				this.owner.textView.toggleOrientation();
			}
			if (GameCanvas.pointerMode)
			{this.owner.pointerPanel
						.setMode(1);
		GameCanvas.inputMode = 1;}
			if (GameCanvas.pointerMode)
			{
				this.owner.pointerPanel.setDirty(true);
			}
			else this.owner.frameView
						.setDirty(true);
			// Detaches this controller and its panels from the owner, ending the flow.
			this.owner.contactListPanel = null;
			this.owner.composeController = null;
			this.owner.selectorPanel = null;
		}
	}

	private void toggleSelection()
	{
		// Advances one layer: nothing open shows the selector, an open selector acts on its row,
		// an open picker sends.
		if (this.chooserShown)
		{
			switch (this.owner.selectorPanel.getSelected())
			{
			case 0:
				this.owner.contactListPanel = new ContactListPanel(
						this.owner, this.originX, this.originY, this.width,
						this.height, new boolean[] { true, true, false });
				// The selector is closed before the contact count is checked, so both outcomes
				// below leave chooserShown false.
				this.owner.selectorPanel.handleKey(-6);
				this.chooserShown = false;
				if (this.owner.contactListPanel.contacts.size() > 0)
				{
					// Optional recipient picker reuses the contact UI in a send-specific mode.
					if (GameCanvas.pointerMode)
					{
						this.owner.pointerPanel.setMode(1);
						GameCanvas.inputMode =1;
					}
					this.owner.scrollPanel.setVisible(false);
					// The scroll bar is hidden first and shown again only when the list reports
					// more entries.
					if (this.owner.contactListPanel.hasMore)
					{
						this.owner.scrollPanel.setVisible(true);
					}
					this.owner.contactListPanel.setPaused(true);
					this.owner.caretIcon.stop();
					this.owner.caretIcon.setActive(false);
					this.owner.textView.scrollPaused = false;
					this.owner.textView.setFlag(false);
					this.owner.bookPage.ready = false;
					this.inSelection = true;
					this.owner.repaint();
					return;
				}
				else
				{
					// Empty contact book simply dismisses the selector instead of entering the picker.
					if (GameCanvas.pointerMode)
					{
						GameCanvas.inputMode = 2;
						this.owner.pointerPanel.setMode(2);
					}
					this.owner.contactListPanel = null;
					// An existing popup is reused through setContent rather than replaced.
					if (this.owner.popupView == null)
					{
						this.owner.popupView = new Popup(
								this.owner, this.owner.textTableG, null,
								1000L);
						this.owner.popupView.start();
					}
					else
					{
						this.owner.popupView.setContent(
								this.owner.textTableG, null, 1000L);
						this.owner.popupView.start();
					}
					this.owner.repaint();
					return;
				}
			// Opens text input without setting inSelection, so a later -7 or -5 shows the selector
			// again.
			case 1:
				this.owner.selectorPanel.handleKey(-6);
				this.chooserShown = false;
				if (GameCanvas.pointerMode)
				{
					this.owner.pointerPanel.setMode(2);
					GameCanvas.inputMode = 2;
				}
				this.owner.caretIcon.stop();
				this.owner.caretIcon.setActive(false);
				this.owner.frameView.reset();
				this.owner.textView.scrollPaused = false;
				this.owner.textInputPanel = new TextInputPanel(
						this.owner, this.owner.textTableA, 4, false);

				this.owner.repaint();
				break;
			default:
				break;
			}
			// Skips the closing repaint; case 1 has already repainted, and an unknown row repaints
			// nothing.
			return;
		}
		else if (this.inSelection)
		{
			// insertElementAt(..., 0) reverses the picker order: selected A, B, C become C, B, A.
			this.recipients.removeAllElements();
			for (int i = 0; i < this.owner.contactListPanel.getSelectedDetails().size(); i++)
			{
				this.recipients.insertElementAt(
						this.owner.contactListPanel.getSelectedDetails().elementAt(i),
						0);
			}

			if (MBook.SEND == 1)
			{
				sendToRecipients();
			}
			else
			{
				sendMms();
			}
			// Clearing inSelection before finishSelection makes it take the branch that rebuilds
			// the page. contactListPanel is closed first because that branch sets it to null.
			this.inSelection = false;
			this.owner.contactListPanel.handleCommand(-6);

			finishSelection();
		}
		else
		{
			this.owner.selectorPanel.show();
			this.chooserShown = true;
			if (GameCanvas.pointerMode)
			{
				GameCanvas.inputMode = 1;
				this.owner.pointerPanel.setMode(1);
			}
		}
		this.owner.repaint();
	}

	/**
	 * Replaces the page with one built from the given bytes, switches the canvas to mode 4 and
	 * marks this controller as sending.
	 */
	public final void loadMessage(byte[] message)
	{

		this.owner.resetPanels();
		this.owner.bookPage = new BookPageView(this.owner, this.originX,
				this.originY, this.width, this.height, message);
		this.owner.textView.highlightRanges = null;
		this.owner.textView.startMarking();
		this.owner.textView.scrollPaused = true;
		this.owner.bookPage.inMenu = false;
		this.owner.textView.setSelecting(false);
		GameCanvas.currentMode = 4;
		this.sending=true;
		
		if (GameCanvas.pointerMode)
		{
			this.owner.pointerPanel.setMode(2);
			GameCanvas.inputMode = 2;
		}
	}

	/**
	 * Keeps the book page to return to. finishSelection reopens it and hands cursor, then
	 * lineInPage, to startMarkingAt.
	 */
	public final void setRequest(String recordKey, int pageIndex, int pageStart, int lineInPage, int cursor)
	{
		// Each call replaces the previous request with a new Slot.
		this.request = new Slot(this);
		this.request.recordKey = recordKey;
		this.request.pageIndex = pageIndex;
		this.request.pageStart = pageStart;
		this.request.lineInPage = lineInPage;
		this.request.cursor = cursor;
	}

	private void sendToRecipients()
	{
		// Edits are committed first so that getData returns the current page bytes.
		this.owner.bookPage.commitEdits();
		Vector tokens = new Vector();
		for (int i = 0; i < this.owner.bookPage.getData().length; i++)
		{
			// Signed bytes are mapped to 0..255: byte -9 becomes "247" and byte 65 stays "65".
			if (this.owner.bookPage.getData()[i] < 0)
			{
				tokens.addElement(this.owner.bookPage
						.getData()[i]
						+ 256 + "");
			}
			else
			{
				tokens.addElement(this.owner.bookPage
						.getData()[i]
						+ "");
			}
		}

		// The last argument is 1, and sendAsync hands the work off without waiting for the result.
		SmsSender toSend = new SmsSender(
				this.owner, this.recipients, tokens, 1);

		toSend.sendAsync();

	}

	private void sendMms()
	{

		try
		{
			this.mmsMessage = new MmsMessage();
			Vector textTokens = new Vector();
			this.address = "";
			// Counts the leading 216 tokens and stops if every token is one; decodeNumber then
			// still receives the whole recipients vector.
			int i = 0;
			// Leading 216 tokens stand for leading zeros of the number.
			while (Integer.parseInt(this.recipients.elementAt(i)
					+ "") == 216)
			{
				this.address = this.address + "0";
				i++;
				if (i == this.recipients.size())break;
			}
			this.address += String
					.valueOf(GameCanvas.decodeNumber(this.recipients));

			this.mmsMessage.setText(".: MBook MMS Message :.");
			this.mmsMessage.setNumber("mms://" + this.address);
			// Uses the same commit and byte-to-0..255 conversion as sendToRecipients.
			this.owner.bookPage.commitEdits();
			Vector tokens = new Vector();
			for (int i2 = 0; i2 < this.owner.bookPage.getData().length; i2++)
			{
				if (this.owner.bookPage.getData()[i2] < 0)
				{
					tokens.addElement(this.owner.bookPage
							.getData()[i2] + 256 + "");
				}
				else
				{
					tokens.addElement(this.owner.bookPage
							.getData()[i2] + "");
				}
			}

			// Text tokens build up until a 247; for tokens 72,105,247,x,y,247,33 the result is a
			// text part from 72,105, an image named from tokensBackup at indexes 3 and 4, then a
			// text part from 33.
			for (int i2 = 0; i2 < tokens.size(); i2++)
			{

				short current;
				if ((current = Short.parseShort(tokens.elementAt(i2) + "")) == 247)
				{
					// Inline image tokens are serialized as separate MMS binary parts.
					if (textTokens.size() > 0)
					{
						addTextPart(GameCanvas.decodeText(textTokens));
					}
					textTokens.removeAllElements();
					i2++;
					current = Short
							.parseShort(tokens.elementAt(i2) + "");
					Vector resourceTokens = new Vector();
					while (current != 247)
					{
						// The name tokens are read from textView.tokensBackup at the same
						// index, not from tokens.
						resourceTokens
								.addElement(this.owner.textView.tokensBackup
										.elementAt(i2)
										+ "");
						i2++;
						current = Short.parseShort(tokens
								.elementAt(i2)
								+ "");

					}

					// The image is loaded from the application's own resources under "/2/" and is
					// always sent as image/png.
					String path = "/2/" + GameCanvas.decodeText(resourceTokens);

					if (path != null)
					{
						String type = "image/png";
						try
						{
							InputStream in;
							byte[] raw = new byte[(in = getClass()
									.getResourceAsStream(path))
									.available()];
							in.read(raw);
							in.close();
							this.mmsMessage.addPart(new MessagePart(
									raw, 0, raw.length, type,
									"id" + this.partCounter,
									"contentLocation", null));
							this.partCounter++;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
					textTokens.addElement(current + "");

			}

			// Flushes text that follows the last image.
			if (textTokens.size() > 0)
			{
				addTextPart(GameCanvas.decodeText(textTokens));
			}
			textTokens.removeAllElements();
			new MmsSendThread(
					this.owner, this.mmsMessage, MBook.appID)
					.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void addTextPart(String text)
	{
		String type = "text/plain";
		String charset = "UTF-8";
		try
		{
			// The text is encoded as UTF-8, and the same charset is named on the part; the counter
			// advances only if the part was added.
			byte[] part = text.getBytes(charset);
			this.mmsMessage.addPart(new MessagePart(part, 0,
					part.length, type, "id" + this.partCounter,
					"contentLocation", charset));
			this.partCounter++;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears marks and the input buffer so that paint will not send, but leaves the selector and
	 * picker flags as they are.
	 */
	public final void reset()
	{
		if (GameCanvas.pointerMode)
		{
			this.owner.pointerPanel.setMode(2);
			GameCanvas.inputMode = 2;
		}
		this.owner.bookPage.marks.removeAllElements();
		this.owner.textView.scrollPaused = true;

		this.owner.inputBuffer.clear();
		this.owner.textInputPanel = null;
	}

	public final boolean isSent()
	{
		return this.sending;
	}

	public final void setSent(boolean sending)
	{
		this.sending = sending;
	}

}
