package com.dalrivio.astropixelprocessor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Trims the console by enqueueing removal of lines 0 through 999 whenever any document change
 * leaves more than maxLines lines and no earlier removal is still queued (the panel's trimPending).
 * The removal itself triggers removeUpdate, which checks again.
 */
class ConsoleDocumentListener implements DocumentListener 
{
	int lines, start, end;
	final ConsolePanel p;
	
	ConsoleDocumentListener(ConsolePanel p)
	{
		this.p = p;
	}
	
	@Override
	public void insertUpdate(DocumentEvent ev)
	{
		lines = p.textArea.getLineCount();
		if (lines > p.maxLines && !p.trimPending) 
		{
			try 
			{
				start = p.textArea.getLineStartOffset(0);
				// If the document has 1000 lines or fewer, this throws BadLocationException. It is
				// swallowed, so nothing is trimmed.
				end = p.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(start, end);
				p.trimPending = true;
			}
			catch (BadLocationException ignored)
			{
			}
		}
		// Continuous logging reacts only to inserts, not removals.
		if (p.continuousLogCheckBox.isSelected())
		{	
			p.logWriter.writeContinuous(p.textArea, ev, 500);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent ev)
	{
		lines = p.textArea.getLineCount();
		if (lines > p.maxLines && !p.trimPending) 
		{
			try 
			{
				start = p.textArea.getLineStartOffset(0);
				end = p.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(start, end);
				p.trimPending = true;
			}
			catch (BadLocationException ignored) 
			{
			}
		}
	}

	@Override
	public void changedUpdate(DocumentEvent ev) 
	{
		lines = p.textArea.getLineCount();
		if (lines > p.maxLines && !p.trimPending) 
		{
			try 
			{
				start = p.textArea.getLineStartOffset(0);
				end = p.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(start, end);
				p.trimPending = true;
			}
			catch (BadLocationException ignored) 
			{
			}
		}
	}
}
