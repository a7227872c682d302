package Zenrovik;

final class ItemEntry {
	int length;
	String text;

	int kind;

	int startX;

	int endX;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	ItemEntry(ContentView owner) {
	}
}
