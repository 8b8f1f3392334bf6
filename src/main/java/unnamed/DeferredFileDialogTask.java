/*
 * Queued by OpenFilesListener when the file dialog yields no files; applies a fixed busy-state
 * switch.
 */
package unnamed;

class DeferredFileDialogTask implements Runnable {
	
	final OpenFilesListener owner;
	
	DeferredFileDialogTask(OpenFilesListener listener) {
		owner = listener;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}
	
}
