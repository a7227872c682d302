package Zenrovik;

final class NodeEntry {
	int length;
	String text;

	int kind;

	int startX;

	int endX;

	/**
	 * Plain field record; the owner argument is not stored.
	 */
	NodeEntry(CommandHandler owner) {
	}
}
