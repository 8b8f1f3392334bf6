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
		// The task's end and the cancel button may both queue this, so the frame may be gone.
		if (owner.frame != null) {
			owner.frame.dispose();
		}
		// Clearing the field leaves the next showWindow call to create a fresh frame.
		owner.frame = null;
	}
}
