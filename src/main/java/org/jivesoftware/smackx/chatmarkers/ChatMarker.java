/*
 * Marker kinds; each name doubles as the XML element name.
 */
package org.jivesoftware.smackx.chatmarkers;

public enum ChatMarker {
	markable, received, displayed, acknowledged
}
