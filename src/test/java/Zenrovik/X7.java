package Zenrovik;

public class X7 {
  static GameCanvas c;
  static String st() {
    c = Phone.canvas;
    StringBuffer b = new StringBuffer("mode " + GameCanvas.currentMode + " started " + GameCanvas.started);
    if (c.cursorPanel != null) {
      b.append(" page=" + c.cursorPanel.pageIndex + "/" + (c.cursorPanel.pageOffsets.size()-1) + " inMenu=" + c.cursorPanel.inMenu);
      try { java.lang.reflect.Field f = BookPageView.class.getDeclaredField("mode"); f.setAccessible(true); b.append(" bmode=" + f.getInt(c.cursorPanel)); } catch (Exception e) {}
      try { java.lang.reflect.Field f = PagedTextView.class.getDeclaredField("markerOffsets"); f.setAccessible(true); b.append(" marks=" + f.get(c.statusPanel)); f = PagedTextView.class.getDeclaredField("linkOffsets"); f.setAccessible(true); b.append(" links=" + f.get(c.statusPanel)); } catch (Exception e) {}
      b.append(" cursor=" + c.statusPanel.cursor + " caret=" + c.statusPanel.getCaret() + " pageStart=" + c.statusPanel.pageStart + " ranges=" + c.statusPanel.ranges);
    }
    if (c.signListScreen != null) try { java.lang.reflect.Field f = SignListScreen.class.getDeclaredField("listMode"); f.setAccessible(true); b.append(" sign.list=" + f.get(c.signListScreen)); f = SignListScreen.class.getDeclaredField("selectedIndex"); f.setAccessible(true); b.append(" sign.sel=" + f.get(c.signListScreen)); } catch (Exception e) {}
    if (c.noteScreen != null) try { for (String n : new String[] {"viewing", "selecting", "cursor", "selectedIndex", "selectedRecordId", "noteCount"}) { java.lang.reflect.Field f = NoteScreen.class.getDeclaredField(n); f.setAccessible(true); b.append(" note." + n + "=" + f.get(c.noteScreen)); } } catch (Exception e) { b.append(e); }
    if (c.noteScreen != null && c.cursorPanel != null) b.append(" data=" + java.util.Arrays.toString(c.cursorPanel.getData()) + " hasSel=" + c.statusPanel.hasSelection + " tokens=" + c.statusPanel.tokens);
    if (c.playScreen != null) b.append(" play.sel=" + c.playScreen.getSelectedIndex() + " run=" + c.playScreen.isRunning());
    b.append(" text=" + (c.textInputPanel != null) + " cmd=" + (c.commandHandler != null) + " opt=" + (c.optionsScreen != null) + " slider=" + (c.sliderView != null && c.sliderView.isActive()));
    return b.toString();
  }
  public static void main(String[] a) throws Exception {
    Phone.start();
    c = Phone.canvas;
    StringBuffer sb = new StringBuffer(); for (int i = 0; i < c.decodedBytes.length; i++) sb.append(c.decodedBytes[i]).append(",");
    System.out.println("entries " + sb + " screen " + GameCanvas.screenWidth + "x" + GameCanvas.screenHeight);
    System.out.println(st());
    for (String s : a[0].split(",")) {
      if (s.startsWith("w")) Thread.sleep(Integer.parseInt(s.substring(1)));
      else if (s.equals("S")) { Phone.waitUntil("started", () -> GameCanvas.started); }
      else Phone.keys(Integer.parseInt(s));
      System.out.println("after " + s + ": " + st());
    }
    System.exit(0);
  }
}
