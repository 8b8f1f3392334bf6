package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A press on either scrollbar pauses queue processing in ConsoleWriter until release. mousePressed
 * is cleared by the writer thread, not here.
 */
class ScrollBarMouseListener implements MouseListener
{
	final ConsolePanel p;
	
	ScrollBarMouseListener(ConsolePanel p)
	{
		this.p = p;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		p.mouseDown = true;
		p.mousePressed = true;
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
		p.mouseDown = false;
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
