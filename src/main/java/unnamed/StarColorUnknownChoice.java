package unnamed;

/**
 * Queued on the event dispatch thread when the tool chosen to run before star color calibration
 * matches none of the offered tools; leaves the busy state that the star color tool entered.
 */
class StarColorUnknownChoice implements Runnable {

	final ProcessingPanel owner;

	StarColorUnknownChoice(ProcessingPanel panel) {
		owner = panel;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}

}
