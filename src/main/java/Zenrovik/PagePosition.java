package Zenrovik;

final class PagePosition {
	String label;

	int kind;

	int first;

	int second;

	int third;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	PagePosition(ComposePanel owner) {
	}
}
