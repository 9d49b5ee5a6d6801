// Stand-in for the Android debugger of the old Smack build the app was made with (not in the
// registry's Smack 4.0.7). Only what the app's DebuggerPacketListener and DebuggerWriterListener
// read: the flag for printing parsed packets and the connection being debugged. Nothing in the app
// creates a debugger (its debugger setting is off), so these stay unset.
package de.measite.smack;

import org.jivesoftware.smack.XMPPConnection;

public class AndroidDebugger {
    public static boolean printInterpreted = false;
    public XMPPConnection connection;
}
