/*
 * Builds one of four iq queries about group rooms, picked by type, and can be queued as a task
 * that sends itself. Type 0 asks the room for disco#info, 1 submits an empty owner configuration
 * form, 2 asks the service for the user's rooms and 3 asks a room for its members. Any other type
 * gives an iq carrying only an id. Though the class extends Message, toXML writes an iq with a
 * fresh id each time, and two task flags track the send.
 */
package com.vallerio.pqchat.groups.manage;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

import app.chat.AppUtils;
import app.chat.Loader;
import app.chat.XmppManager;

public class GroupQuery extends Message implements XmppManager.Dispatchable {

    private String roomName;
    private int queryType = 0;

    public GroupQuery(String roomName, int type) {
        // The superclass gets the bare room name as recipient, but toXML writes its own to address
        // and does not use it.
        super(roomName);
        this.roomName = roomName;
        queryType = type;
    }

    public GroupQuery(String roomName) {
        super(roomName);
        this.roomName = roomName;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();

        xml.halfOpenElement("iq");

        // id
        String packetID = PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode();
        xml.attribute("id", packetID.toLowerCase(Locale.getDefault()));

        if(queryType == 0) {
            xml.attribute("to", this.roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null)));
            xml.attribute("type", "get");
            xml.append("><query xmlns=\"http://jabber.org/protocol/disco#info\"/>");
        }
        else if(queryType == 1) {  // submit an empty configuration form
            xml.attribute("to", this.roomName + "@"
                    + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null)));
            // Only this type sets a from address, built from the current user and the user domain.
            xml.attribute("from",XmppManager.getInstance().getCurrentUser().toLowerCase() + "@"
                    + (String) invokeReflected("\u02c8", invokeReflected("\u02ca", null)));
            xml.attribute("type", "set");
            xml.append("><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'/></query>");
        }
        else if(queryType == 2) {  // rooms of the user
            // There is no room part, so this query goes to the service itself and not to a room.
            xml.attribute("to", (String) invokeReflected("\u1428", invokeReflected("\u02ca", null)));
            xml.attribute("type", "get");
            xml.append("><query xmlns=\"srd:muc:user:rooms\"/>");
        }
        else if(queryType == 3) {  // room members
            xml.attribute("to", this.roomName + "@" + (String) invokeReflected("\u1428", invokeReflected("\u02ca", null)));
            xml.attribute("type", "get");
            xml.append("><query xmlns=\"srd:muc:room:members\"/>");
        }

        xml.closeElement("iq");
        return xml;
    }

    // queued through XmppManager.enqueueTask: sent once the connection is logged in
    private Boolean running = false;
    /**
     * Set from what sendPacket returns, so a failed send leaves isFinished false.
     */
    private Boolean sent = false;

    @Override
    public Boolean isFinished() {
        return sent;
    }

    @Override
    public Boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // running is true only while sendPacket is in progress and is reset whatever the send
        // returns.
        running = true;
        sent = XmppManager.sendPacket(this);
        running = false;
    }

    // calls a method of the class loaded at runtime and rethrows the underlying cause
    private static Object invokeReflected(String methodName, Object target) {
        try {
            // The inner call has a null target, so it is static, and its result is the target of
            // the outer call; the unwrapped cause is rethrown unchecked.
            return Loader.loadClass("x.\uFF2A").getMethod(methodName).invoke(target);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
