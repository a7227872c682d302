/*
 * Starts the application and keeps its global settings. The constructor builds the display, a
 * canvas and a background thread, and schedules a load task every 50 ms; startApp then shows the
 * canvas and starts its timer. Settings sit in public static int fields that other classes share,
 * and loadSettings fills them from the first record of the "mainRS" record store, or writes a
 * default record when the store is empty. The static helpers take the MIDlet as an argument, and
 * exiting goes through Exit, then destroyApp, then notifyDestroyed.
 */
package Zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MBook extends MIDlet {
	public Display display;
	public GameCanvas mainCanvas;
	public LoadTask loadTask;
	public Timer loadTimer;
	
	public static final int BORDER_UP = 45, BORDER_DOWN = 45, BORDER_LEFT = 15, BORDER_RIGHT = 15;
	/**
	 * Stored settings. Nothing in this class gives FONT, SKIN, MSHOW or SECURITY a default value,
	 * so until a record sets them they hold whatever they already had, starting at Java's 0.
	 */
	public static int FONT, SKIN, LOAD, KEYBOARD, KSHOW, FSIZE, EFFECT, FULLSCR, HREAD, MREAD, SREAD, SSPEED,SHOWTIME,SEND, MSHOW, CALCAL,SECURITY, CITY;
	public static GlyphSet fonts;
	public boolean start = false;
	public boolean isPic = false;
	public static String appID, vendor;
	private GcThread bgThread;

	public MBook() {
		display = Display.getDisplay(this);
		mainCanvas = new GameCanvas(this);
		bgThread = new GcThread();
		bgThread.start();
		loadTimer = new Timer();
		loadTask = new LoadTask(this);
		// A delay of 0 means the first run can start on the timer thread before the rest of this
		// constructor finishes, so appID and vendor may still be unset at that point.
		loadTimer.scheduleAtFixedRate(loadTask, 0, 50);
		// appID stays null when the descriptor lacks this property. vendor falls back to "ZENROVIK".
		MBook.appID = this.getAppProperty("MMS-ApplicationID");
		MBook.vendor = this.getAppProperty("MIDlet-Name");
		if (MBook.vendor == null)
			MBook.vendor = "ZENROVIK";
	}

	public void startApp() {
		display.setCurrent(mainCanvas);
		// The platform can call startApp again after pauseApp, and startTimer is called on every
		// such call.
		mainCanvas.startTimer();

	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		// Nothing is saved on this path; the platform is simply told that the MIDlet has been
		// destroyed.
		notifyDestroyed();
	}

	public void Exit() {
		destroyApp(true);
	}

	// Exits the application when the bundled data file does not have the expected size.
	static void checkDataFile(MBook midlet) {
		InputStream inputStream = midlet.getClass().getResourceAsStream("/2/3.dat");
		try {
			// available() is compared with 387. Both branches close the stream before anything
			// else, and an IOException is only printed, so the application keeps running.
			if (inputStream.available() != 387) {
				inputStream.close();
				midlet.Exit();
			} else {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadSettings(MBook midlet) {
		 RecordStore recordStore = null; RecordEnumeration recordEnum = null;  
       try {   
           recordStore = RecordStore.openRecordStore("mainRS", true);  
           // Only the first record this enumeration returns is read. Its layout is the colon list
           // written in the else branch below, and both must keep the same field order.
           recordEnum = recordStore.enumerateRecords(null, null, false);           
           if(recordEnum.hasNextElement()){
        	   String record =new String(recordEnum.nextRecord());
        	   // Each field is read up to the next colon, and that colon is then removed. For
        	   // "3:511:..." KEYBOARD becomes 3 and record becomes "511:...". When no colon is
        	   // found the field gets its default and record stays unchanged, so every later field
        	   // also falls to its default.
        	   int end = record.indexOf(":");
        	   if(end!=-1){
        		   KEYBOARD =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else   KEYBOARD =0;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   LOAD =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else   LOAD =511;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   // When no colon is found FONT gets no default. The same holds for SKIN, MSHOW
        		   // and SECURITY.
        		   FONT =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }
        		   
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   FSIZE =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else FSIZE =1;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   SKIN =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   KSHOW =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else KSHOW=1;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   EFFECT =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else EFFECT=0;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   FULLSCR =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else FULLSCR=0;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   SHOWTIME =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else SHOWTIME=0;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   SSPEED =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else SSPEED=2;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   HREAD =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else HREAD=0;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   MREAD =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else MREAD=0;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   SREAD =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else SREAD=0;  
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   SEND =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else SEND=1;
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   MSHOW =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }  
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   CALCAL =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   }else CALCAL=0;     
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   SECURITY =Integer.parseInt(record.substring(0, end));
        		   record = record.substring(end+1);
        	   } 
        	   end = record.indexOf(":");
        	   if(end!=-1){
        		   // This works because the writer puts a colon after CITY as well. Without that
        		   // trailing colon, CITY would fall back to 26.
        		   CITY =Integer.parseInt(record.substring(0, end));        		   
        	   }else CITY=26;        	   
           }else{
        	   // Applies the defaults and writes them at once, so the next launch takes the parse
        	   // branch. If FONT, SKIN, MSHOW and SECURITY are 0, the record is
        	   // "0:511:0:1:0:1:0:0:0:2:0:0:0:1:0:0:0:26:".
        	   KEYBOARD=0;LOAD=511;FSIZE=1;KSHOW=1;EFFECT=0;FULLSCR=0;SHOWTIME=0;SSPEED=2;HREAD=0;MREAD=0;SREAD=0;SEND=1;CALCAL=0;CITY=26;
        	   StringBuffer saveData = new StringBuffer();
        	   saveData.append(KEYBOARD).append(":").append(LOAD).append(":").append(FONT).append(":").append(FSIZE).append(":").append(SKIN).append(":").append(KSHOW).append(":").append(EFFECT).append(":");
        	   saveData.append(FULLSCR).append(":").append(SHOWTIME).append(":").append(SSPEED).append(":").append(HREAD).append(":").append(MREAD).append(":").append(SREAD).append(":").append(SEND).append(":");
        	   saveData.append(MSHOW).append(":").append(CALCAL).append(":").append(SECURITY).append(":").append(CITY).append(":");
        	   // The char count is used as the byte count. The two agree here because the text
        	   // holds only digits, colons and minus signs.
        	   recordStore.addRecord(saveData.toString().getBytes(),0,saveData.length());          	   
           }
           // This line is reached only when no exception occurred, since every catch below skips
           // it.
           recordStore.closeRecordStore();          
       } catch (RecordStoreFullException e) {   
           e.printStackTrace();   
       } catch (RecordStoreNotFoundException e) {   
           e.printStackTrace();   
       } catch (RecordStoreException e) {   
           e.printStackTrace();   
       } catch (Exception e) {   
           e.printStackTrace();   
       }                     
	}
	
	static void startWorker(MBook midlet) {
		// Runs the loader on its own thread so the caller does not wait, and keeps no reference to
		// that thread.
		new Thread(new SkinImageLoader(midlet)).start();
	}	
}
