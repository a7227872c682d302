package Zenrovik;

final class Item {
    String text = new String();
    int index = -1;

    /**
     * The owner is ignored. Every Item starts with empty text and index -1.
     */
    Item(PagedTextView owner) {
    }
}
