/*
 * Background SwingWorker that drains the console command queue and applies each command to the
 * panel's text area. Producers append Object[] entries through enqueueCommand; while running,
 * processQueue removes entries from the front, polling every millisecond, joins a run of plain
 * writes at the head into one append and removes only the entries it handled. Every edit waits for
 * the volatile uiReady flag, clears it, edits the text, then posts a scroll step to the event
 * thread that sets it again, so each edit and its scroll finish before the next begins. The loop
 * pauses while a scroll bar is pressed and ends when stop() clears running.
 */
package com.dalrivio.astropixelprocessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

class ConsoleWriter extends SwingWorker<Void, Void>
{
	/**
	 * Cleared by stop(); this ends the loop and makes ConsolePanel.enqueue drop further commands.
	 */
	volatile boolean running;
	/**
	 * Start offset recorded by the latest writeLineAndGetOffset; it stays -1 until then, which
	 * replaceRange rejects, so an earlier replaceLastLine changes nothing.
	 */
	private int lastLineStart;
	/**
	 * Worker/event-thread handshake: false while an edit's scroll step is still pending.
	 */
	private volatile boolean uiReady;
	private String pendingText;
	private String timestamp;
	/**
	 * Entries are Object[7]: command, start offset, end offset, text, timestamp slot, an
	 * always-zero slot, line count.
	 */
	private final List dbgQueue;
	final ConsolePanel panel;

	public void stop() {
		running = false;
	}
	
	ConsoleWriter(ConsolePanel panel)
	{
		super();
		running = true;
		lastLineStart = -1;
		this.panel = panel;
		dbgQueue = Collections.synchronizedList(new ArrayList<>());
		uiReady = true;
	}
	
	final synchronized void enqueueCommand(String command, int startOffset, int endOffset, String text, String timestamp, int lineCount)
	{
		Object[] entry = new Object[7];
		entry[0] = command;
		entry[1] = startOffset;
		entry[2] = endOffset;
		entry[3] = text;
		entry[4] = timestamp;
		entry[5] = 0;
		entry[6] = lineCount;
		dbgQueue.add(entry);
	}
	
	//process debug-queue or do nothing in case the queue is empty
	@SuppressWarnings("empty-statement")
	protected Void processQueue() 
	{
		// headCommand and joinedText carry over between passes, but each pass overwrites both from
		// index 0 before using them.
		String command, headCommand = null, joinedText = "";
		int startOffset = 0, endOffset = 0, lineCount = 0, lastIndex = -1;
		Object[] entry;
		while (running)
        {
			// dbgQueue is never null, so the else branch runs exactly when a scroll-bar press is
			// pending.
			if (!(panel.mousePressed) && (dbgQueue != null))
			{
				if (dbgQueue.size() > 0)
				{
					// Size is read once; entries added during this pass wait for the next one.
					int size = dbgQueue.size();
					//remember the index of the last item in the queue
					int i;
					// Example: [write "a", write "b", remove] joins to "a", separator, "b", stops
					// at the remove with lastIndex 1, so both writes go out in one append and the
					// remove heads the next pass.
					for (i = 0; i < size; i++)
					{
						entry = ((Object[]) dbgQueue.get(i));
						command = (String) entry[0];
						if (i == 0)
							headCommand = command;

						if (command.equals("writeLineToConsoleString"))
						{
							headCommand = command;
							startOffset = (Integer) entry[1];
							endOffset = (Integer) entry[2];
							if (i == 0)
								joinedText = (String) entry[3];
							else
								joinedText += System.lineSeparator() + entry[3];
							lineCount = (Integer) entry[6];
							lastIndex = i;
						}
						else
						{
							// A non-write command at the head is handled alone; one found later
							// only ends the batch, and lastIndex = i - 1 keeps it queued. At the
							// head, i - 1 is -1, so only that entry is removed below.
							if (i == 0)
								headCommand = command;
							startOffset = (Integer) entry[1];
							endOffset = (Integer) entry[2];
							if (i == 0)
								joinedText = (String) entry[3];
							lineCount = (Integer) entry[6];
							lastIndex = i - 1;
							break;
						}
					}
					
					// Only the head's command runs; offsets and line count come from the last
					// inspected entry, which is the head whenever the head is not a plain write.
					switch (headCommand)
					{
						case "writeLineToConsoleString":
							writeLine(joinedText);
							break;
						case "writeLineToConsoleAndGetStartOfLastLineString":
							lastLineStart = writeLineAndGetOffset(joinedText);	
							break;
						case "replaceLastLineOfConsoleString":
							replaceLastLine(joinedText, lastLineStart);
							break;
						case "removeBlockFromConsoleString":
							removeBlock(startOffset, endOffset);
							break;
						case "removeBlockAtEndFromConsoleString":
							removeBlockAtEnd(lineCount);
							break;
						default:	
							break;
					}
					// A lastIndex of 0 or -1 means one entry was handled; otherwise entries 0 to
					// lastIndex go, highest index first so the lower indices stay valid.
					if (lastIndex <= 0)
					{
						dbgQueue.remove(0);
					}
					else
					{
						for (i = lastIndex; i >= 0; i--) //clear the debug queue starting from the last index and working backwards
						{
							dbgQueue.remove(i);
						}
					}
				}
			}
			else
			{
				// Sleeps in 1.5 s steps while the button is held, so output resumes up to 1.5 s
				// after release; a click already released by now costs no wait.
				while (panel.mouseDown)
				{
					try 
					{
						Thread.sleep(1500L);
					}
					catch (InterruptedException ignored) 
					{
					}
				}
				panel.mousePressed = false;
			}
			try 
			{
				//wait one ms
				Thread.sleep(1L);
			}
			catch (InterruptedException ignored) 
			{
			}
        }
		return null;
	}
	
	@Override
	public void done()
	{
		// get() rethrows any failure or cancellation of doInBackground so its stack trace is
		// printed; the text state and the queue are cleared afterwards.
		try
		{
			get();
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		catch (ExecutionException ex)
		{
			ex.printStackTrace();
		}
		catch (CancellationException ex)
		{
			ex.printStackTrace();
		}
		pendingText = null;
		timestamp = null;
		dbgQueue.clear();
	}
	
	private void removeBlock(int startOffset, int endOffset) 
	{
		// Same handshake as the write methods, but the final wait polls every 500 ms.
		while (!uiReady)
		{
			try
			{
				Thread.sleep(1);
			} 
			catch (InterruptedException ignore) 
			{
			}
		}
		uiReady = false;
		// Cleared before the removal because replaceRange fires
		// ConsoleDocumentListener.removeUpdate; with the flag already down, a console still above
		// maxLines queues the next trim at once.
		panel.trimPending = false;
		try 
		{
			// A range that no longer fits the text makes replaceRange throw, and the block is
			// skipped.
			ConsolePanel.instance.textArea.replaceRange("", startOffset, endOffset);
		} 
		catch (IllegalArgumentException ignored)
		{
		}
		SwingUtilities.invokeLater(() -> {
			if (panel.autoScroll)
			{
				int max = panel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
				int ext = panel.scrollPane.getVerticalScrollBar().getModel().getExtent();
				panel.scrollPane.getVerticalScrollBar().setValue(max - ext);
			}
			uiReady = true;
		});
		while (!uiReady)
		{	
			try 
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ignore) 
			{
			}
		}
	}
	
	private void updateTimestamp()
	{
		int hrs = LocalDateTime.now().getHour();
		int min = LocalDateTime.now().getMinute();
		int sec = LocalDateTime.now().getSecond();
		// Hour, minute and second are each formatted by twoDigitFormat, joined with colons and
		// followed by " - ".
		timestamp = AstroPixelProcessor.twoDigitFormat.format(hrs) + ":" + AstroPixelProcessor.twoDigitFormat.format(min) + ":" + AstroPixelProcessor.twoDigitFormat.format(sec) + " - ";
	}
	
	//prefix each newly-added line with a system timestamp
	private String prefixLines(String s)
	{
		// \R matches any line break, so every inner line gets the platform separator and its own
		// stamp. Example with stamp "12:00:01 - ": "a\nb" becomes "a", separator, "12:00:01 - b";
		// callers stamp the first line themselves.
		return s.replaceAll("\\R", System.lineSeparator() + timestamp);
	}
	
	private void writeLine(String s)
	{
		pendingText = s;
		// A null message skips the whole edit, including the uiReady handshake.
		if (pendingText != null) 
		{
			while (!uiReady)
			{
				try
				{
					Thread.sleep(1);
				} 
				catch (InterruptedException ignore) 
				{
				}
			}
			uiReady = false;
			updateTimestamp();
			pendingText = prefixLines(pendingText);
			if (ConsolePanel.instance.textArea != null)
				ConsolePanel.instance.textArea.append(System.lineSeparator() + timestamp + pendingText);

			// Scrolling runs on the event thread after the append, and the loop below blocks the
			// worker until it has run.
			SwingUtilities.invokeLater(() -> {
				if (panel.autoScroll)
				{	
					int max = panel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
					int ext = panel.scrollPane.getVerticalScrollBar().getVisibleAmount();
					panel.scrollPane.getVerticalScrollBar().setValue(max - ext);
				}
				uiReady = true;
			});
			while (!uiReady)
			{
				try 
				{
					Thread.sleep(1);
				}
				catch (InterruptedException ignore) 
				{
				}
			}
		}
	}
	
	private int writeLineAndGetOffset(String s)
	{
		pendingText = s;
		if (pendingText != null) 
		{
			while (!uiReady)
			{
				try
				{
					Thread.sleep(1);
				} 
				catch (InterruptedException ignore) 
				{
				}
			}
			uiReady = false;
			updateTimestamp();
			pendingText = prefixLines(pendingText);
			ConsolePanel.instance.textArea.append(System.lineSeparator() + timestamp + pendingText);

			SwingUtilities.invokeLater(() -> {
				if (panel.autoScroll)
				{
					int max = panel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
					int ext = panel.scrollPane.getVerticalScrollBar().getModel().getExtent();
					panel.scrollPane.getVerticalScrollBar().setValue(max - ext);
				}
				uiReady = true;
			});

			// Read right after the append, which put the separator before the message, so the last
			// line is this message's last line; for a multi-line message only that final line's
			// start is returned, and 0 if the lookup fails.
			int lines = ConsolePanel.instance.textArea.getLineCount();
			int lineStartOffs = 0;
			try
			{
				lineStartOffs = ConsolePanel.instance.textArea.getLineStartOffset(lines - 1);
			}
			catch (BadLocationException ignore)
			{
			}
			
			while (!uiReady)
			{
				try 
				{
					Thread.sleep(1);
				}
				catch (InterruptedException ignore) 
				{
				}
			}
			return lineStartOffs;
		}
		return 0;
	}

	private void replaceLastLine(String text, int lineStartOffs)
	{
		pendingText = text;
		if (pendingText != null) 
		{
			while (!uiReady)
			{
				try
				{
					Thread.sleep(1);
				} 
				catch (InterruptedException ignore) 
				{
				}
			}
			uiReady = false;
			int lines = ConsolePanel.instance.textArea.getLineCount();
			try
			{
				int start = lineStartOffs;
				// The range runs from the recorded offset to the end of the text, so anything
				// written after writeLineAndGetOffset is replaced as well.
				int end = ConsolePanel.instance.textArea.getLineEndOffset(lines - 1);
				updateTimestamp();
				// The range includes the old stamp, so a fresh one is put before the first line.
				pendingText = timestamp + pendingText;
				pendingText = prefixLines(pendingText);
				try
				{
					ConsolePanel.instance.textArea.replaceRange(pendingText, start, end);
				}
				catch (IllegalArgumentException ignored)
				{
				}
				SwingUtilities.invokeLater(() -> {
					if (panel.autoScroll)
					{	
						int max = panel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
						int ext = panel.scrollPane.getVerticalScrollBar().getModel().getExtent();
						panel.scrollPane.getVerticalScrollBar().setValue(max - ext);
					}
					uiReady = true;
				});
			}
			catch (BadLocationException ignored) 
			{
				// Setting the flag here keeps the wait below from spinning forever when the line
				// lookup fails.
				uiReady = true;
			}
			while (!uiReady)
			{	
				try 
				{
					Thread.sleep(1);
				}
				catch (InterruptedException ignore) 
				{
				}
			}
		}
	}
	
	private void removeBlockAtEnd(int n) 
	{
		while (!uiReady)
		{
			try
			{
				Thread.sleep(1);
			} 
			catch (InterruptedException ignore) 
			{
			}
		}
		uiReady = false;
		final int lines = ConsolePanel.instance.textArea.getLineCount();
		try 
		{
			int startOffset = ConsolePanel.instance.textArea.getLineStartOffset(lines - n);
			int endOffset = ConsolePanel.instance.textArea.getLineEndOffset(lines - 1);
			try
			{
				ConsolePanel.instance.textArea.replaceRange("", startOffset, endOffset);
			}
			catch (IllegalArgumentException ignored)
			{
			}
			SwingUtilities.invokeLater(() -> {
				if (panel.autoScroll)
				{
					int max = panel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
					int ext = panel.scrollPane.getVerticalScrollBar().getModel().getExtent();
					panel.scrollPane.getVerticalScrollBar().setValue(max - ext);
				}
				uiReady = true;
			});
		}
		catch (BadLocationException ignored) 
		{
			uiReady = true;
		}
		
		while (!uiReady)
		{
			try 
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ignore) 
			{
			}
		}
	}
	
	/**
	 * Runs processQueue on the worker thread; execute() in ConsolePanel.configure starts it.
	 */
	@Override
	protected Void doInBackground() throws Exception {
		return processQueue();
	}
}
