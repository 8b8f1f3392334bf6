package unnamed;

/**
 * Runs on the event thread and closes the panel's progress window.
 */
class FrameDisposer implements Runnable {
	final ProcessingPanel owner;
	FrameDisposer(ProcessingPanel target) {
		owner = target;
	}
	@Override
	public void run() {
		// The frame must still be set when this runs.
		owner.frame.dispose();
		// Clearing the field leaves the next showWindow call to create a fresh frame.
		owner.frame = null;
	}
}
