package com.dalrivio.astropixelprocessor;

/**
 * Runs on the EDT. It un-minimizes and shows the console frame, and with restore it brings the
 * main window back to the front.
 */
class WindowRevealTask implements Runnable
{
	final boolean restore;
	final ConsolePanel p;
	
	WindowRevealTask(ConsolePanel p, boolean restore)
	{
		this.p = p;
		this.restore = restore;
	}
	
	@Override
	public void run() 
	{
		p.frame.setExtendedState(java.awt.Frame.NORMAL);
		p.frame.setVisible(true);
		p.frame.repaint();
		if (restore)
			AstroPixelProcessor.mainFrame.toFront();
	}
}
