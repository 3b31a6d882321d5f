package javax.jmdns;

/**
 * DNS query.
 */
final class DNSQuestion extends DNSEntry {

    //   0  1  2  3  4  5  6  7  0  1  2  3  4  5  6  7  0  1  2  3  4  5  6  7  0  1  2  3
    //  +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
    //  |                      NAME                                                          |
    //  |                                                                                    |
    //  +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
    //  |.type (TYPE)                                      |.class (CLASS)                   |
    //: +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+

    /**
     * Create a question.
     * 
     * @param name
     *            fully qualified name to be mapped by this entry
     * @param type
     *            entry type of this question
     * @param clazz
     *            class of the question
     */
    DNSQuestion(String name, int type, int clazz) {
        super(name, type, clazz);
    }

    /**
     * A record answers this question only when class and name match exactly, with case-sensitive
     * name comparison; a record of type 255 does not answer a narrower question.
     */
    boolean answeredBy(DNSRecord rec) {
        // 255 is the ANY type, matching records of every type
        if (this.clazz == rec.clazz
                && (this.type == rec.type || this.type == 255)
                && this.name.equals(rec.name)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return toString("question", null);
    }

}
