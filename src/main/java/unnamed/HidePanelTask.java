/*
 * When run, calls ArithmeticPanel.hidePanel; the panel's constructor posts it with invokeLater
 * after the wait ends.
 */
package unnamed;

/*

RUNNABLE TO HIDE THE ARITHMETIC PANEL

*/


class HidePanelTask implements Runnable {

	HidePanelTask(final ArithmeticPanel panel, final BatchAddMultiplyListener context) {
	
		this.panel = panel;
		this.context = context;
		
	}
	
	final ArithmeticPanel panel;
	final BatchAddMultiplyListener context;
	
	
	@Override
	public void run() {

		
		panel.hidePanel();
		
	}
	
}
