package Zenrovik;

final class Slot {

  String recordKey;
  int pageIndex;
  int pageStart;
  int cursor;
  int lineInPage;

  private Slot() {
  }
  
  /**
   * Plain field holder. The ComposeController argument is not read.
   */
  Slot(ComposeController owner) {
    this();
  }

}
