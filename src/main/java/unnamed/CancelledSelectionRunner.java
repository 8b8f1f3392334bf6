/*
 * Resets the busy state when the batch rotate/resize frame selection returns no files.
 */
package unnamed;

class CancelledSelectionRunner implements Runnable {
	final BatchRotateResizeHandler owner;

	CancelledSelectionRunner(BatchRotateResizeHandler handler) {
		owner = handler;
	}

	public void run() {
		BusyStateSwitcher.switchBusyState(true, true, true, true, false);
	}
}
