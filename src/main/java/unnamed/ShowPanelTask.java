/*
 * When run, calls ArithmeticPanel.showPanel; the panel's constructor posts it with invokeLater
 * before polling for a click.
 */
package unnamed;

/*

RUNNABLE TO SHOW THE ARITHMETIC PANEL

*/


class ShowPanelTask implements Runnable {

	ShowPanelTask(final ArithmeticPanel panel, final BatchAddMultiplyListener context) {
	
		this.panel = panel;
		this.context = context;
		
	}
	
	
	final ArithmeticPanel panel;
	final BatchAddMultiplyListener context;
	
	
	@Override
	public void run() {
	
		panel.showPanel();
		
	}
	
}
