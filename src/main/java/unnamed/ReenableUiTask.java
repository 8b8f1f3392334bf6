/*
 * Restores the busy state for the crop action; posted with invokeLater after a file selection
 * returns nothing.
 */
package unnamed;

/*

RUNNABLE TO REENABLE UI

*/


class ReenableUiTask implements Runnable {

	ReenableUiTask(final CropAction o) {
	
		owner = o;
		
	}
	
	final CropAction owner;
	
	
	@Override
	public void run() {
	
		BusyStateSwitcher.switchBusyState(true, true, true, true, false);
		
	}
	
}
