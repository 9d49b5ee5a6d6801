/*
 * Callback for each incoming marker, with sender, recipient and message id.
 */
package org.jivesoftware.smackx.chatmarkers;

public interface ChatMarkerListener {
	void onChatMarker(ChatMarker chatMarker, String from, String to, String id);
}
