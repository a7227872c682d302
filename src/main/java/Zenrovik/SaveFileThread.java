/*
 * Writes a string as UTF-8 to data.txt in the directory the device reports under the
 * fileconn.dir.memorycard property, on its own thread that the constructor starts. Each outcome
 * puts a new 1500 ms Popup on the screen's canvas: menuCodes and titleCodes after a successful
 * write, labelCodes after any exception during the write, and footerCodes and hintCodes when the
 * property is absent. On every path the popup replaces popupView, the canvas is repainted, then
 * the popup is started.
 */
package Zenrovik;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

//==========================================
// writes text to the data file on the memory card
//==========================================
final class SaveFileThread extends Thread {

	//==================
	// data holder for save
	//==================
	private String content;

	//==================
	// screen whose canvas shows the result popup
	//==================
	private final ItemSource screen;

	//==========================================	
	// store data and start saving at once
	//==========================================	
	public SaveFileThread(ItemSource screen, String content) {
		this.screen = screen;
		this.content = content;
		// Both fields are assigned before start(), so run sees them; the write begins as soon as
		// the object is constructed.
		start();
	}

	//==========================================	
	// actual file creation & data putting
	//==========================================	
	public final void run() {
		FileConnection fileConnection = null;
		
		OutputStream outputStream = null;

		String directory = null;

		//------------------------
		// memory card available?
		//------------------------		
		if ((directory = System.getProperty("fileconn.dir.memorycard")) != null) {
			
			// The file name is appended with no separator, so the directory value must already end
			// with one.
			directory += "data.txt";

			try {
				fileConnection = (FileConnection) Connector.open(directory,
						Connector.READ_WRITE);

				if (!fileConnection.exists()) {
					fileConnection.create();
				} else {
					// Truncating to zero makes shorter new content replace the old file instead of
					// leaving its old tail bytes.
					fileConnection.truncate(0);

				}

				outputStream = fileConnection.openOutputStream();

				outputStream.write(content.getBytes("UTF-8"));
				outputStream.flush();

				screen.getCanvas().popupView = null;
				screen.getCanvas().popupView = new Popup(screen.getCanvas(),
						screen.getCanvas().menuCodes,
						screen.getCanvas().titleCodes, 1500);
				screen.getCanvas().repaint();
				screen.getCanvas().popupView.start();

			} catch (Exception e) {
				screen.getCanvas().popupView = null;
				screen.getCanvas().popupView = new Popup(screen.getCanvas(),
						screen.getCanvas().labelCodes, null,
						1500);
				screen.getCanvas().repaint();
				screen.getCanvas().popupView.start();
				e.printStackTrace();

			} finally {
				// Runs after success or failure; the stream is closed before its connection, and a
				// failed close is only printed.
				try {
					if (outputStream != null)
						outputStream.close();

					if (fileConnection != null)
						fileConnection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			screen.getCanvas().popupView = null;
			screen.getCanvas().popupView = new Popup(screen.getCanvas(),
					screen.getCanvas().footerCodes, screen.getCanvas().hintCodes,
					1500);
			screen.getCanvas().repaint();
			screen.getCanvas().popupView.start();

		}
	}
}
