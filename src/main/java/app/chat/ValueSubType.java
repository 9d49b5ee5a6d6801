/*
 * Holds the single DomainName of a value. readFrom sets it and every other member reads it, so
 * until readFrom runs, describe gives "null" and writeTo fails.
 */
package app.chat;

/**
 * A value that is one name, which create, buildResult, createUnit and getResult give.
 */
abstract class ValueSubType extends BaseValue {
    private DomainName name;

    @Override
    final void readFrom(DataReader in) throws WireParseException {
        name = new DomainName(in);
    }

    @Override
    final String describe() {
        return String.valueOf(name);
    }

    @Override
    final void writeTo(BufferWriter out, WriteContext context, boolean canonical) {
        // The canonical form ignores the write context; otherwise the name is written through it.
        if (canonical) {
            name.writeCanonical(out);
        } else {
            name.write(out, context);
        }
    }

    final DomainName create() {
        return name;
    }

    final DomainName buildResult() {
        return name;
    }

    public DomainName createUnit() {
        return name;
    }

    public DomainName getResult() {
        return name;
    }
}
