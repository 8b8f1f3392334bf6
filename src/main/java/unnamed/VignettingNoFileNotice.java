package unnamed;

/**
 * Queued on the event dispatch thread when no file was chosen for the vignetting correction tool; leaves the
 * busy state that the file chooser entered.
 */
class VignettingNoFileNotice implements Runnable {

	final ProcessingPanel owner;

	VignettingNoFileNotice(ProcessingPanel panel) {
		owner = panel;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}

}
