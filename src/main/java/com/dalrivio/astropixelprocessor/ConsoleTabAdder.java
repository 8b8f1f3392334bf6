/*
 * Adds ConsolePanel.instance, not the panel field, as the console tab on the event thread, then
 * styles and selects index 2, which assumes two tabs already exist.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;

class ConsoleTabAdder implements Runnable
{
	final ConsolePanel panel;
	
	ConsoleTabAdder(ConsolePanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void run() 
	{
		AstroPixelProcessor.mainTabs.addTab("CONSOLE OUTPUT", ConsolePanel.instance);
		AstroPixelProcessor.mainTabs.setForegroundAt(2, Color.WHITE);
		AstroPixelProcessor.mainTabs.setBackgroundAt(2, Color.BLACK);
		AstroPixelProcessor.mainTabs.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.mainTabs.setSelectedIndex(2);
	}
}
