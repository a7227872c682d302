package Zenrovik;

final class TextEntry {
	int length;
	String text;
	int kind;

	int startX;

	int endX;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	TextEntry(OptionsScreen owner) {
	}
}
