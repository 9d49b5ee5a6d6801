/*
 * Keeps one chat-marker manager per connection; once the class is loaded, a static creation hook
 * makes one for each new connection. Each manager advertises the marker namespace through service
 * discovery and listens for packets carrying that extension. An incoming marker goes to every
 * registered listener. A markable one is also answered with a received marker when auto-sending is
 * on, which it is by default. Static helpers test for markers on packets and attach them to
 * messages.
 */
package org.jivesoftware.smackx.chatmarkers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

public class ChatMarkerManager extends Manager implements PacketListener {

	/**
	 * Weak keys let an entry go once its connection is no longer referenced elsewhere; the map is
	 * synchronized for access from many threads.
	 */
	private static Map<XMPPConnection, ChatMarkerManager> instances = Collections.synchronizedMap(new WeakHashMap<XMPPConnection, ChatMarkerManager>());

	private boolean autoSendReceivedChatMarkerEnabled = true;
	private Set<ChatMarkerListener> chatMarkerListeners = Collections.synchronizedSet(new HashSet<ChatMarkerListener>());

	static {
		XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public final void connectionCreated(XMPPConnection connection) {
				getInstanceFor(connection);
			}
		});
	}

	/**
	 * No put happens here: the constructor registers itself in the map, so the next call for the
	 * same connection finds it.
	 */
	public static synchronized ChatMarkerManager getInstanceFor(XMPPConnection connection) {
		ChatMarkerManager chatMarkerManager = instances.get(connection);

		if (chatMarkerManager == null) {
			chatMarkerManager = new ChatMarkerManager(connection);
		}

		return chatMarkerManager;
	}

	private ChatMarkerManager(XMPPConnection connection) {
		super(connection);
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        sdm.addFeature(ChatMarkerExtension.NAMESPACE);

		instances.put(connection, this);
		
		connection.addPacketListener(this, new PacketExtensionFilter(ChatMarkerExtension.NAMESPACE));

	}

    public boolean isSupported(String jid) throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException.XMPPErrorException
    {
        return ServiceDiscoveryManager.getInstanceFor(connection()).supportsFeature(jid, ChatMarkerExtension.NAMESPACE);
    }

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		ChatMarkerExtension pe = (ChatMarkerExtension)packet.getExtension(ChatMarkerExtension.NAMESPACE);
		
		// Process chat marker packet extensions.
		if (pe != null) {
			// Listeners are called for every marker kind, before any automatic reply.
			for (ChatMarkerListener cml : chatMarkerListeners) {
				cml.onChatMarker(pe.getChatMarkerType(), packet.getFrom(), packet.getTo(), pe.getMessageID());
			}
			
			if (autoSendReceivedChatMarkerEnabled && pe.getChatMarkerType() == ChatMarker.markable) {
                XMPPConnection conn = connection();
                // Example: a markable message with id m1 from A gives a normal message to A with a
                // new UUID id and a received marker whose id is m1.
                Message reply = new Message(packet.getFrom(), Message.Type.normal);
                reply.setPacketID(UUID.randomUUID().toString());
                ChatMarkerManager.addChatMarker(reply, packet.getPacketID(), ChatMarker.received);
                conn.sendPacket(reply);
			}
		}
	}

	/**
	 * Takes effect for packets processed after the call.
	 */
	public void setAutoSendReceivedChatMarkerEnabled(boolean enabled) {
		autoSendReceivedChatMarkerEnabled = enabled;
	}

	public void enableAutoSendReceivedChatMarker() {
		setAutoSendReceivedChatMarkerEnabled(true);
	}

	public void disableAutoSendReceivedChatMarker() {
		setAutoSendReceivedChatMarkerEnabled(false);
	}

	public boolean getAutoSendReceivedChatMarkerEnabled() {
		return autoSendReceivedChatMarkerEnabled;
	}

	public void addChatMarkerListener(ChatMarkerListener chatMarkerListener) {
		chatMarkerListeners.add(chatMarkerListener);
	}
	
	public void removeChatMarkerListener(ChatMarkerListener chatMarkerListener) {
		chatMarkerListeners.remove(chatMarkerListener);
	}

	public static boolean hasChatMarker(Packet packet) {
		return (packet.getExtension(ChatMarkerExtension.NAMESPACE) != null);
	}
	
	public static boolean hasChatMarker(Packet packet, ChatMarker chatMarker) {
		// Matches on both element name and namespace, so only the given kind counts.
		return (packet.getExtension(chatMarker.name(), ChatMarkerExtension.NAMESPACE) != null);
	}

	/**
	 * The id is the id of the message being marked, not of the message that carries the marker.
	 */
	public static void addChatMarker(Message message, String id, ChatMarker type) {
		ChatMarkerExtension cme = new ChatMarkerExtension(type, id);
		message.addExtension(cme);
	}

}
