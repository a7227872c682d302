package Zenrovik;

final class Item {
    String text = new String();
    int index = -1;

    /**
     * The owner and the byte argument are ignored. Every Item starts with empty text and index -1.
     */
    private Item(PagedTextView owner, byte b) {
    }

    Item(PagedTextView owner) {
        this(owner, (byte) 0);
    }
}
