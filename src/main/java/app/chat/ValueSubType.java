package app.chat;

/**
 * A value that is one name, which create, buildResult, createUnit and getResult give.
 */
abstract class ValueSubType extends BaseValue {
    private SignerName name;

    @Override
    final void readFrom(DataReader in) throws WireParseException {
        name = new SignerName(in);
    }

    @Override
    final String describe() {
        return String.valueOf(name);
    }

    @Override
    final void writeTo(BufferWriter out, WriteContext context, boolean canonical) {
        if (canonical) {
            name.writeCanonical(out);
        } else {
            name.write(out, context);
        }
    }

    final SignerName create() {
        return name;
    }

    final SignerName buildResult() {
        return name;
    }

    public SignerName createUnit() {
        return name;
    }

    public SignerName getResult() {
        return name;
    }
}
