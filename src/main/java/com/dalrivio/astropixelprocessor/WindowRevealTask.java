/*
 * Shows the console frame on the event thread in its normal state and, when restore is set, brings
 * the main frame in front of it.
 */
package com.dalrivio.astropixelprocessor;

class WindowRevealTask implements Runnable
{
	final boolean restore;
	final ConsolePanel panel;
	
	WindowRevealTask(ConsolePanel panel, boolean restore)
	{
		this.panel = panel;
		this.restore = restore;
	}
	
	@Override
	public void run() 
	{
		panel.frame.setExtendedState(java.awt.Frame.NORMAL);
		panel.frame.setVisible(true);
		panel.frame.repaint();
		if (restore)
			AstroPixelProcessor.mainFrame.toFront();
	}
}
