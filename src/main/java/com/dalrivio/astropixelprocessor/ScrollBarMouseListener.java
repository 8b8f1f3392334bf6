/*
 * Pauses console output while a scroll bar is held: a press sets both flags the writer checks, and
 * a release clears only mouseDown, leaving mousePressed for the writer to clear.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class ScrollBarMouseListener implements MouseListener
{
	final ConsolePanel panel;
	
	ScrollBarMouseListener(ConsolePanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		panel.mouseDown = true;
		panel.mousePressed = true;
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
		panel.mouseDown = false;
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}
}
