package Zenrovik;

final class TextEntry {
	int lineOffset;
	String key;
	int page;

	int firstLine;

	int cursor;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	TextEntry(AnnotationViewer owner) {
	}
}
