package app.chat;

/**
 * An option of the given code, whose body a subclass reads, writes and shows.
 */
abstract class OptionBase {
    /**
     * Fixed at construction; each subclass passes its own option code.
     */
    final int code;

    OptionBase(int code) {
        this.code = code;
    }

    abstract void readFrom(DataReader in) throws WireParseException;

    abstract void writeTo(BufferWriter out);

    abstract String formatText();
}
