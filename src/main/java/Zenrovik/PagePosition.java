package Zenrovik;

final class PagePosition {
	String recordKey;

	int pageIndex;

	int pageStart;

	int lineInPage;

	int cursor;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	PagePosition(ComposePanel owner) {
	}
}
