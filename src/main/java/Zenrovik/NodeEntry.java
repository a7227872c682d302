package Zenrovik;

final class NodeEntry {
	int lineOffset;
	String key;

	int page;

	int firstLine;

	int cursor;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	NodeEntry(AnnotationEditor owner) {
	}
}
