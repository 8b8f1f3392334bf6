package unnamed;

/**
 * Queued on the event dispatch thread when no file was chosen for the star color calibration tool; leaves the
 * busy state that the file chooser entered.
 */
class StarColorNoFileNotice implements Runnable {

	final ProcessingPanel owner;

	StarColorNoFileNotice(ProcessingPanel panel) {
		owner = panel;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}

}
