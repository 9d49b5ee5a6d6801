package app.chat;

/**
 * A value that is one name, given as a node by createSigner and toNode.
 */
abstract class BaseNode extends ValueSubType {

    final DomainName createSigner() {
        return create();
    }

    public DomainName toNode() {
        return create();
    }
}
