package app.chat;

/**
 * A joiner: the separator that it puts between the parts it joins.
 */
final class Joiner {
    final String separator;

    /**
     * The separator is stored as given; null is not rejected here.
     */
    Joiner(String separator) {
        this.separator = separator;
    }
}
