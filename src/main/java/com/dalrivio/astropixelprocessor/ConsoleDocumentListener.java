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
	final ConsolePanel panel;
	
	ConsoleDocumentListener(ConsolePanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public void insertUpdate(DocumentEvent ev)
	{
		lines = panel.textArea.getLineCount();
		if (lines > panel.maxLines && !panel.trimPending) 
		{
			try 
			{
				start = panel.textArea.getLineStartOffset(0);
				// If the document has 1000 lines or fewer, this throws BadLocationException. It is
				// swallowed, so nothing is trimmed.
				end = panel.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(start, end);
				panel.trimPending = true;
			}
			catch (BadLocationException ignored)
			{
			}
		}
		// Continuous logging reacts only to inserts, not removals.
		if (panel.continuousLogCheckBox.isSelected())
		{	
			panel.logWriter.writeContinuous(panel.textArea, ev, 500);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent ev)
	{
		lines = panel.textArea.getLineCount();
		if (lines > panel.maxLines && !panel.trimPending) 
		{
			try 
			{
				start = panel.textArea.getLineStartOffset(0);
				end = panel.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(start, end);
				panel.trimPending = true;
			}
			catch (BadLocationException ignored) 
			{
			}
		}
	}

	@Override
	public void changedUpdate(DocumentEvent ev) 
	{
		lines = panel.textArea.getLineCount();
		if (lines > panel.maxLines && !panel.trimPending) 
		{
			try 
			{
				start = panel.textArea.getLineStartOffset(0);
				end = panel.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(start, end);
				panel.trimPending = true;
			}
			catch (BadLocationException ignored) 
			{
			}
		}
	}
}
