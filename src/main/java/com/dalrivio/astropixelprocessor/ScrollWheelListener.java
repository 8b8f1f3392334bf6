package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Each wheel event replaces the running ScrollWatcher, so only the watcher for the most recent
 * wheel movement stays active.
 */
class ScrollWheelListener implements MouseWheelListener
{
	final ConsolePanel p;
	
	ScrollWheelListener(ConsolePanel p)
	{
		this.p = p;
	}
	
	//every time the scroll wheel is moved, we cancel our running task (if any)
	//and start a new one
	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		if (p.wheelScrollTask != null)
		{
			if (!(p.wheelScrollTask.isDone()))
				p.wheelScrollTask.cancel(true);
			
			p.wheelScrollTask = null;
		}
		
		// Stored on the panel so close() can cancel it.
		p.wheelScrollTask = new ScrollWatcher(p);
		p.wheelScrollTask.execute();
	}
}
