package org.jivesoftware.smack.packet;

/**
 * Packet that is also used as a packet extension. It is serialized as an empty element that carries only its
 * element name and, when set, its namespace.
 *
 * @see PacketExtension
 */
public abstract class UnknownPacket extends Packet implements PacketExtension {
	
	/**
	 * Writes a self-closing element with no attributes other than the namespace, for example <name
	 * xmlns="ns"/>.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		if (getXmlns() != null) {
			buf.append(" xmlns=\"").append(getNamespace())
					.append("\"");
		}
		buf.append("/>");
		return buf.toString();
	}

}
