package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Each wheel event replaces the running ScrollWatcher, so only the watcher for the most recent
 * wheel movement stays active.
 */
class ScrollWheelListener implements MouseWheelListener
{
	final ConsolePanel panel;
	
	ScrollWheelListener(ConsolePanel panel)
	{
		this.panel = panel;
	}
	
	//every time the scroll wheel is moved, we cancel our running task (if any)
	//and start a new one
	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		if (panel.wheelScrollTask != null)
		{
			if (!(panel.wheelScrollTask.isDone()))
				panel.wheelScrollTask.cancel(true);
			
			panel.wheelScrollTask = null;
		}
		
		// Stored on the panel so close() can cancel it.
		panel.wheelScrollTask = new ScrollWatcher(panel);
		panel.wheelScrollTask.execute();
	}
}
