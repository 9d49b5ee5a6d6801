/*
 * Value subtype whose newInstance yields a fresh DefaultFactory and whose createUnit returns the
 * inherited create() result.
 */
package app.chat;

public final class DefaultFactory extends ValueSubType {
    DefaultFactory() {
    }

    @Override
    final BaseValue newInstance() {
        return new DefaultFactory();
    }

    @Override
    public final DomainName createUnit() {
        return create();
    }
}
