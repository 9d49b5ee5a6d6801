/*
 * Sends one roster request over XMPP as a dispatchable job, with a RosterResultListener handling
 * the reply.
 */
package app.chat;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

public final class RosterFetcher implements XmppManager.Dispatchable {

    private RosterPacket rosterRequest;
    private Boolean busy = false;
    private Boolean completed = false;

    RosterResultListener listener = new RosterResultListener(this);

    public RosterFetcher() {
        // The listener is registered at construction, before run() sends anything, so an early
        // reply is not missed.
        XmppManager.addPacketListener(listener, new PacketTypeFilter(RosterPacket.class));
    }

    @Override
    public final Boolean isRunning() {
        return busy;
    }

    @Override
    public final Boolean isFinished() {
        return completed;
    }

    @Override
    public final void run() {

        // busy is reported as isRunning(), so it reads true only while run() is in progress.
        busy = true;

        if (!completed) {

            rosterRequest = new RosterPacket();
            rosterRequest.setType(IQ.Type.GET);
            // Includes the roster version saved from an earlier reply.
            rosterRequest.setVersion(XmppManager.loadRosterVersion());

            // completed is set only when sendPacket reports success, so a failed send is retried
            // on the next run.
            if (XmppManager.sendPacket(rosterRequest)) {
                completed = true; // sent
            }
        }

        busy = false;
    }
}
