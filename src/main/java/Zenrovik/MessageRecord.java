package Zenrovik;

final class MessageRecord {
	String label;

	int kind;

	int first;

	int second;

	int third;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	MessageRecord(ComposePanel owner) {
	}
}
