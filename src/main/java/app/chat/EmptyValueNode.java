package app.chat;

/**
 * Adds nothing to BaseNode: it holds one name, and newInstance gives a fresh empty node.
 */
public final class EmptyValueNode extends BaseNode {

	EmptyValueNode() {
	}

	@Override
	final BaseValue newInstance() {
		return new EmptyValueNode();
	}

	@Override
	public final DomainName toNode() {
		return this.createName();
	}
	
	
}
