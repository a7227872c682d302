/*
 * Holds a vector of items, a links vector left null, and an empty text string.
 */
package Zenrovik;

import java.util.Vector;

final class TextBuffer {
  public Vector items;
  
  public Vector links;
  
  public String text;
  
  public TextBuffer(SearchScreen view) {
    this.items = new Vector();
    this.links = null;
    this.text = new String();
  }
}
