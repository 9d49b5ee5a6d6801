package app.chat;

public final class Separators {

    /**
     * This is a shared ", " separator used when building joiners.
     */
    static final ProtoSource commaJoiner = new ProtoSource(", ");
}
