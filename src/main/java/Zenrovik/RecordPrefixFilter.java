package Zenrovik;

import javax.microedition.rms.RecordFilter;

/**
 * Keeps the records of one book in the highlightRS and annotateRS stores: those whose key, the
 * text before the first ':', equals the book's resource path.
 */
final class RecordPrefixFilter implements RecordFilter {

	private final String key;

	/**
	 * The view argument is not stored.
	 */
	RecordPrefixFilter(BookPageView view, String key) {
		this.key = key;
	}

	public final boolean matches(byte[] candidate) {
		String record = new String(candidate);
		int end = record.indexOf(':');
		return end != -1 && record.substring(0, end).equals(key);
	}
}
