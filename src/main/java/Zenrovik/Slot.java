package Zenrovik;

final class Slot {

  String label;
  int kind;
  int left;
  int top;
  int width;

  private Slot() {
  }
  
  /**
   * Plain field holder. The ComposeController argument is not read.
   */
  Slot(ComposeController z) {
    this();
  }

}
