package unnamed;

/**
 * Queued on the event dispatch thread when no file was chosen for the light pollution tool; leaves the
 * busy state that the file chooser entered.
 */
class LightPollutionNoFileNotice implements Runnable {

	final ProcessingPanel owner;

	LightPollutionNoFileNotice(ProcessingPanel panel) {
		owner = panel;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}

}
