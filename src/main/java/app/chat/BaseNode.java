package app.chat;

/**
 * A value that is one name, given as a node by createName and toNode.
 */
abstract class BaseNode extends ValueSubType {

    /**
     * Both names lead to create(), so a node only needs to provide that.
     */
    final DomainName createName() {
        return create();
    }

    public DomainName toNode() {
        return create();
    }
}
