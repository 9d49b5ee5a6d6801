/*
 * Runnable adapter whose run() calls navigate() on the given Navigator.
 */
package app.chat;

final class RunnableDelegate implements Runnable {
	private Navigator delegate;

	RunnableDelegate(Navigator navigator) {
		delegate = navigator;
	}

	@Override
	public final void run() {
		delegate.navigate();
	}
	
}
