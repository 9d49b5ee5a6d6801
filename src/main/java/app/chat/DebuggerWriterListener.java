/*
 * Smack writer listener bound to an AndroidDebugger; each write call reads the counter of the
 * debugger's connection.
 */
package app.chat;

import de.measite.smack.AndroidDebugger;

import org.jivesoftware.smack.util.WriterListener;

public final class DebuggerWriterListener implements WriterListener {
	private AndroidDebugger debugger;

	public DebuggerWriterListener(AndroidDebugger d) {
		this.debugger = d;
	}

	@Override
	public final void write(String str) {
		debugger.connection.getConnectionCounter();
	}
}
