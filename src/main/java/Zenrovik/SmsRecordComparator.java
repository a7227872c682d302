package Zenrovik;

import javax.microedition.rms.RecordComparator;

public final class SmsRecordComparator implements RecordComparator {
    private int index;
    private int num_messages_a;
    private int num_messages_b;
    private int total_messages;

    /**
     * The owner argument is not stored.
     */
    public SmsRecordComparator(ContactListPanel owner) {
    }

    /**
     * Both records read "<n>:<v1>:<v2>:...". The first min(n_a, n_b) values are compared as
     * integers and the first difference decides. Returning -1, 1 and 0 matches PRECEDES, FOLLOWS
     * and EQUIVALENT.
     */
    public final int compare(byte[] uid_a, byte[] uid_b) {
        int x_msg;
        int y_msg;

        String a = new String(uid_a);
        // The fields are scratch space for one call, so one instance must not run two compares at
        // the same time.
        this.index = a.indexOf(":");
        this.num_messages_a = Integer.parseInt(a.substring(0, this.index));
        String message_a = a.substring(this.index + 1);
        String b = new String(uid_b);
        this.index = b.indexOf(":");
        this.num_messages_b = Integer.parseInt(b.substring(0, this.index));
        String message_b = b.substring(this.index + 1);

        this.total_messages = Math.min(this.num_messages_a, this.num_messages_b);

        for (int j = 0; j < this.total_messages; j++) {
            this.index = message_a.indexOf(":");
            // A value that is not a decimal integer makes parseInt throw NumberFormatException.
            this.num_messages_a = Integer.parseInt(message_a.substring(0, this.index));
            message_a = message_a.substring(this.index + 1);

            this.index = message_b.indexOf(":");
            this.num_messages_b = Integer.parseInt(message_b.substring(0, this.index));
            message_b = message_b.substring(this.index + 1);

            x_msg = this.num_messages_a;
            y_msg = this.num_messages_b;

            if (x_msg < y_msg) {
                return -1;
            }

            if (x_msg > y_msg) {
                return 1;
            }
        }

        // Records whose compared values all match are equivalent, even if their counts differ.
        return 0;
    }
}
