package Zenrovik;

import java.util.Vector;

/**
 * One level of the contents as SearchScreen lists it: the glyph codes of all its entries, the end
 * index of each entry in codes, and each entry's state ("0" text entry, "-1" sub-level, "1"
 * marked for the search).
 */
final class EntryStore {
  public Vector codes;

  public Vector offsets;

  public Vector states;

  /**
   * The screen argument is not stored.
   */
  public EntryStore(SearchScreen screen) {
    this.codes = new Vector();
    this.offsets = new Vector();
    this.states = new Vector();
  }
}
