package Zenrovik;

import javax.microedition.rms.RecordComparator;

/**
 * Orders "key:number:..." records by the number after the key, smallest first. The list handed to
 * the text panel and the record counting in deleteHighlight and deleteAnnotation both follow this
 * order.
 */
final class RecordOrderComparator implements RecordComparator {

	/**
	 * The view argument is not stored.
	 */
	RecordOrderComparator(BookPageView view) {
	}

	public final int compare(byte[] first, byte[] second) {
		int a = numberAfterKey(first);
		int b = numberAfterKey(second);
		if (a < b) {
			return RecordComparator.PRECEDES;
		}
		if (a > b) {
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.EQUIVALENT;
	}

	private static int numberAfterKey(byte[] data) {
		String record = new String(data);
		String rest = record.substring(record.indexOf(':') + 1);
		return Integer.parseInt(rest.substring(0, rest.indexOf(':')));
	}
}
