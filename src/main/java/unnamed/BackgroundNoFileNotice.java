package unnamed;

/**
 * Queued on the event dispatch thread when no file was chosen for the background calibration tool; leaves the
 * busy state that the file chooser entered.
 */
class BackgroundNoFileNotice implements Runnable {

	final ProcessingPanel owner;

	BackgroundNoFileNotice(ProcessingPanel panel) {
		owner = panel;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}

}
