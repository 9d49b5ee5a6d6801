/*
 * Smack packet listener bound to an AndroidDebugger; for each received packet, when the debugger's
 * static printInterpreted flag is on, it builds a line from the connection counter and the packet
 * XML.
 */
package app.chat;

import de.measite.smack.AndroidDebugger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public final class DebuggerPacketListener
		implements PacketListener {
	private AndroidDebugger debugger;

	public DebuggerPacketListener(AndroidDebugger d) {
		this.debugger = d;
	}

	@Override
	public final void processPacket(Packet packet) {
		if (AndroidDebugger.printInterpreted) {
			new StringBuilder("RCV PKT (").append(debugger.connection.
					getConnectionCounter()).append("): ").append(packet
					.toXML());
		}
	}
}
