/*
 * Holds a book file name with its page, top line and cursor values.
 */
package Zenrovik;

final class ItemEntry {
	int cursorLine;
	String bookFile;

	int pageNumber;

	int topLine;

	int cursorPos;

	ItemEntry(ContentView owner) {
	}
}
