package unnamed;

/**
 * Queued on the event dispatch thread when the choice of the tool to run before star color
 * calibration was closed or cancelled; leaves the busy state that the star color tool entered.
 */
class StarColorChoiceCancelled implements Runnable {

	final ProcessingPanel owner;

	StarColorChoiceCancelled(ProcessingPanel panel) {
		owner = panel;
	}

	@Override
	public void run() {
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
	}

}
