/*
 * Orders records written as colon-separated integers: a count, then values. The first count is
 * replaced by the second record's count, then both records' first min(count) values are compared
 * pairwise. The first unequal pair decides -1 or 1, and 0 means all compared pairs matched.
 */
package Zenrovik;

import javax.microedition.rms.RecordComparator;

public final class SmsRecordComparator implements RecordComparator {
    private int index;
    private int numberA;
    private int numberB;
    private int compareCount;

    /**
     * The owner argument is not stored.
     */
    public SmsRecordComparator(ContactListPanel owner) {
    }

    public final int compare(byte[] rec1, byte[] rec2) {
        int valueA;
        int valueB;

        String a = new String(rec1);
        this.index = a.indexOf(":");
        this.numberA = Integer.parseInt(a.substring(0, this.index));
        String restA = a.substring(this.index + 1);
        String b = new String(rec2);
        this.index = b.indexOf(":");
        this.numberB = Integer.parseInt(b.substring(0, this.index));
        String restB = b.substring(this.index + 1);

        // Example: "2:3:9" against "3:3:4:1" compares 2 pairs; 3 equals 3, then 9 > 4 gives 1.
        this.compareCount = Math.min(this.numberA, this.numberB);

        for (int j = 0; j < this.compareCount; j++) {
            this.index = restA.indexOf(":");
            this.numberA = Integer.parseInt(restA.substring(0, this.index));
            restA = restA.substring(this.index + 1);

            this.index = restB.indexOf(":");
            this.numberB = Integer.parseInt(restB.substring(0, this.index));
            restB = restB.substring(this.index + 1);

            valueA = this.numberA;
            valueB = this.numberB;

            if (valueA < valueB) {
                return -1;
            }

            if (valueA > valueB) {
                return 1;
            }
        }

        return 0;
    }
}
