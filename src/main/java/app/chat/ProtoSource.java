package app.chat;

/**
 * A joiner: the separator that it puts between the parts it joins.
 */
final class ProtoSource {
    final String separator;

    ProtoSource(String separator) {
        this.separator = separator;
    }
}
