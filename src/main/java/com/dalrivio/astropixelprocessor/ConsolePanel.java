/*
 * Hosts the console output: a read-only text area in a scroll pane with a save button and a
 * continuous-log check box, shown either in its own frame or as the third main tab. Other code
 * writes through the static methods, which turn each call into a string command for a
 * ConsoleWriter background worker that applies edits and scrolling in queue order;
 * ConsoleDocumentListener trims old lines by queuing removals on the same path. Scroll-bar, wheel
 * and adjustment listeners share the autoScroll, mousePressed and mouseDown flags with that
 * worker. The static instance must be set before any write, and close() clears the worker's
 * running flag before removing the tab or frame.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import unnamed.AppPreferences;
import unnamed.FileDialogBridge;
import unnamed.WarningDialog;
import unnamed.LogFileWriter;
import unnamed.ConsolePanelFactory;
import unnamed.ConsoleFrameBuilder;
import unnamed.ConsoleWindowListener;

public class ConsolePanel extends JPanel
{
	/**
	 * Number of successful dumps so far; it is passed to LogFileWriter.write with each save and
	 * incremented only after that write returns without an exception.
	 */
	private int saveCount;
	/**
	 * While true, each edit by ConsoleWriter scrolls the view to the bottom; the adjustment
	 * listener in configure clears or sets it as the user drags the vertical thumb.
	 */
	public boolean autoScroll;
	/**
	 * Set by ScrollBarMouseListener on press and cleared by the writer thread after release; while
	 * set, the writer stops draining its queue. Volatile because the event thread writes it and
	 * the worker reads it.
	 */
	volatile boolean mousePressed;
	/**
	 * True only between press and release on a scroll bar; the writer sleeps while it stays true.
	 */
	volatile boolean mouseDown;
	JScrollPane scrollPane;
	/**
	 * Target of every static write method; the constructor sets it, and embedInTab replaces it
	 * with the factory's result.
	 */
	static ConsolePanel instance;
	JFrame frame;
	JTextArea textArea;
	private JButton saveButton;
	JCheckBox continuousLogCheckBox;
	LogFileWriter logWriter;
	/**
	 * Line count above which ConsoleDocumentListener queues removal of the oldest lines.
	 */
	int maxLines;
	/**
	 * Set while a removal asked for by ConsoleDocumentListener waits in the queue; the writer clears
	 * it when the removal runs.
	 */
	boolean trimPending;
	protected ConsoleWriter consoleWriter;
	/**
	 * Wheel-scroll worker; ScrollWheelListener replaces it on each wheel move and close() cancels
	 * it.
	 */
	ScrollWatcher wheelScrollTask;
	private static final Logger logger = Logger.getLogger(ConsolePanel.class.getName());
	
	//constructor for the custom JPanel content of the console output
	public ConsolePanel(int maxLines, boolean inFrame, String consoleText, boolean restore)
	{
		super();
		// Set before any widget exists so ConsoleWriter and the static writers resolve
		// ConsolePanel.instance to this panel.
		instance = this;
		this.maxLines = maxLines;
		autoScroll = true;
		mousePressed = false;
		// The worker is created here but started only by configure, which runs only when
		// consoleEnabled is set.
		consoleWriter = new ConsoleWriter(this);
		
		scrollPane = new JScrollPane();
		saveButton = new JButton("save output");
		saveButton.setFont(AstroPixelProcessor.defaultFont);
		saveButton.setForeground(new Color(204, 255, 255));
		saveButton.setBackground(Color.DARK_GRAY);
		saveButton.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">By clicking on this "
				+ "button, you can save the current console output."
				+ "<br><br>"
				+ "Please select the directory where you would wish to save the output, after which the log "
				+ "will be saved."
				+ "</font></td></tr></table></html>");
		continuousLogCheckBox = new JCheckBox("continuous log output");
		continuousLogCheckBox.setFont(AstroPixelProcessor.defaultFont);
		continuousLogCheckBox.setForeground(new Color(204, 255, 255));
		continuousLogCheckBox.setBackground(Color.BLACK);
		continuousLogCheckBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" "
				+ "bgcolor=\"#404040\"><font color=\"ccffff\">"
				+ "If you enable <b>continuous log output</b>, log files will be saved continuously to your Working Directory."
				+ "</font></td></tr></table></html>");
		logWriter = new LogFileWriter();
		textArea = new JTextArea("starting console output..." + System.lineSeparator());
		textArea.setMargin(new Insets(10, 10, 10, 10));
		textArea.setFont(AstroPixelProcessor.defaultFont);
		textArea.setBackground(Color.DARK_GRAY);
		textArea.setForeground(new Color(204, 255, 255));
		
		// A non-null consoleText replaces the start-up line; null keeps it.
		if (consoleText != null)
			textArea.setText(consoleText);
		
		// Both branches do nothing unless consoleEnabled is set; otherwise they call configure,
		// which starts the writer.
		if (inFrame)
			showInFrame(restore);
		else
			embedInTab();
		
		AstroPixelProcessor.consoleInFrame = inFrame;
		
		SystemSetup.initialize();
	}
	
	public String getConsoleText() 
	{
		return textArea.getText();
	}
	
	/**
	 * After the default painting, sets speed-oriented hints: antialiasing and dithering off,
	 * nearest-neighbour interpolation.
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
	
	/**
	 * Clears the writer's running flag so its loop ends, cancels any wheel-scroll worker, then
	 * removes the console on the event thread.
	 */
	public void close()
	{
		if (consoleWriter != null) 
		{
			if (!(consoleWriter.isDone()))
				consoleWriter.stop();
        }
		
		if (wheelScrollTask != null) 
		{
			if (!(wheelScrollTask.isDone()))
				wheelScrollTask.cancel(true);
			
			wheelScrollTask = null;
		}
		
		SwingUtilities.invokeLater(() -> {
		// Index 2 is where ConsoleTabAdder puts the console, and the count of 3 guards that index.
		// When embedded, the tab is removed whether or not a close was requested; a frame is
		// disposed only when consoleCloseRequested is set.
		if (!(AstroPixelProcessor.consoleCloseRequested) && !(AstroPixelProcessor.consoleInFrame) && (AstroPixelProcessor.mainTabs.getTabCount() == 3))
			AstroPixelProcessor.mainTabs.removeTabAt(2);
		else if ((AstroPixelProcessor.consoleCloseRequested) && (AstroPixelProcessor.consoleInFrame))
		{
			if (frame != null)
			{
				frame.dispose();
				frame = null;
			}
		}
		else if ((AstroPixelProcessor.consoleCloseRequested) && !(AstroPixelProcessor.consoleInFrame) && (AstroPixelProcessor.mainTabs.getTabCount() == 3))
			AstroPixelProcessor.mainTabs.removeTabAt(2);});
	}
	
	private void addSaveListener()
	{
		FileDialogBridge fileChooser = new FileDialogBridge();
		saveButton.addActionListener((ActionEvent ae) -> {
			// The text is captured at click time, so output arriving during the save is not in the
			// dump; an empty console saves nothing.
			String text = ConsolePanel.instance.getTextArea().getText();
			if (!(Objects.equals(text, "")))
			{
				//start a new thread that will allow file selection without blocking the UI
				CompletableFuture<File> logSaveChooser = CompletableFuture.supplyAsync(() -> {
					try 
					{
						//show directory chooser
						final File f;
						fileChooser.show(true, false, false, true, true, false);
						f = fileChooser.chooseDirectory("Astro Pixel Processor - please select the directory for the console output file");
						return f;
					}
					catch (InterruptedException ie) {
						logger.info("The thread for launching the console output filechooser was interrupted. " + ie);
						//Restore interrupted state...
						Thread.currentThread().interrupt();
					}
					// Reached only after an interrupt; the null makes the second stage write
					// nothing.
					return null;
				});

				@SuppressWarnings("unused")
				final CompletableFuture<Void> writeDumpFile = logSaveChooser.thenRunAsync(() -> {
					try 
					{
						final File f = logSaveChooser.get();
						fileChooser.hide(true, true, false, true, true, false);
						// A null choice or a directory that no longer exists skips the write
						// without a message.
						if ((f != null) && (f.exists()))
						{
							// A new writer replaces the panel's logWriter field, which
							// ConsoleDocumentListener also uses for continuous output.
							logWriter = new LogFileWriter();
							logWriter.write(text, f.getAbsoluteFile(), saveCount, "-dump-");
							AppPreferences.lastDirectory = f.getAbsoluteFile();
							new WarningDialog().showMessage("Log saved successfully", "\nThe console output was saved successfully.\n");
							//update save count
							saveCount++;
						}
					} 
					catch (IOException e) 
					{
						new WarningDialog().showMessage("Warning!", "Something went wrong while writing the console output\nto a text file.\n\nPlease check if the folder still exists or is a directory"
								+ "\nthat requires special permissions, in which case choose a"
								+ "\ndifferent directory.");
					} 
					catch (SecurityException s)
					{
						
					}
					catch (InterruptedException | ExecutionException ee) 
					{
						logger.info("The thread for launching the console output filechooser was interrupted. " + ee.getCause());
						//Restore interrupted state...
						Thread.currentThread().interrupt();
					}
				});
			}
		});
	}
	
	private void installDocumentListener()
	{
		// The listener checks the line count after every insert, removal or attribute change and
		// may enqueue a trim through removeBlock.
		textArea.getDocument().addDocumentListener(new ConsoleDocumentListener(this));
	}

	private void showInFrame(boolean restore)
	{
		if (AstroPixelProcessor.consoleEnabled)
		{
			frame = new JFrame();
			// The builder receives the new frame and the widgets and returns the frame that is
			// used from here on.
			frame = new ConsoleFrameBuilder(frame, this, scrollPane, saveButton, textArea, continuousLogCheckBox).build();
			frame.setContentPane(this);
			ConsoleWindowListener wl = new ConsoleWindowListener(frame);
			frame.addWindowListener(wl);
			frame.addWindowFocusListener(wl);
			frame.addWindowStateListener(wl);
			configure(true, restore);
		}
	}
	
	private void embedInTab()
	{
		if (AstroPixelProcessor.consoleEnabled)
		{
			// The factory's result becomes the static instance that ConsoleTabAdder later puts
			// into the tab.
			instance = new ConsolePanelFactory(this, scrollPane, saveButton, textArea, continuousLogCheckBox).create();
			configure(false, false);
		}
	}
	
	private void configure(boolean inFrame, boolean restore)
	{
		setBackground(Color.BLACK);
		// The caret is then set to NEVER_UPDATE so appends do not move the view; scrolling to new
		// output happens only in the writer, and only when autoScroll is set.
		addSaveListener();
		((DefaultCaret)(textArea.getCaret())).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		textArea.setEditable(false);
		installDocumentListener();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		scrollPane.addMouseWheelListener(new ScrollWheelListener(this));
		final ScrollBarMouseListener bl = new ScrollBarMouseListener(this);
		scrollPane.getVerticalScrollBar().addMouseListener(bl);
		scrollPane.getHorizontalScrollBar().addMouseListener(bl);
		// Only user drags of the thumb (TRACK while adjusting) change autoScroll. Example: maximum
		// 1000, extent 200; a value of 798 is below 799 and turns it off, while 799 or more turns
		// it back on.
		scrollPane.getVerticalScrollBar().addAdjustmentListener((AdjustmentEvent ae) -> {
			if ((ae.getValueIsAdjusting()) && (ae.getAdjustmentType() == AdjustmentEvent.TRACK))
			{
				int max = scrollPane.getVerticalScrollBar().getModel().getMaximum();
				int ext = scrollPane.getVerticalScrollBar().getModel().getExtent();
				int val = scrollPane.getVerticalScrollBar().getValue();
				if (val < max - ext - 1)
				{
					if (autoScroll)
						autoScroll = false;
				}
				else
				{	
					if (!autoScroll)
						autoScroll = true;
				}
			}
		});
		// The window or tab is shown on the event thread, and the writer then starts draining its
		// queue.
		if (inFrame)
			SwingUtilities.invokeLater(new WindowRevealTask(this, restore));
		else
			SwingUtilities.invokeLater(new ConsoleTabAdder(this));
		consoleWriter.execute();
	}
	
	/**
	 * Static writers lock the class and ignore calls while consoleEnabled is false; each call
	 * becomes one queued command whose string ConsoleWriter's switch matches.
	 */
	public static synchronized void writeLine(String s)
	{
		if (AstroPixelProcessor.consoleEnabled)
			instance.enqueue("writeLineToConsoleString", 0, 0, s, null, 0);
	}
	
	/**
	 * The writer records the start offset of this message's last line for a later replaceLastLine.
	 */
	public static synchronized void writeLineAndGetOffset(String s)
	{
		if (AstroPixelProcessor.consoleEnabled)
			instance.enqueue("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s, null, 0);
	}
	
	/**
	 * Replaces the text from the offset recorded by the latest writeLineAndGetOffset through the
	 * end of the last line.
	 */
	public static synchronized void replaceLastLine(String s)
	{
		if (AstroPixelProcessor.consoleEnabled)
			instance.enqueue("replaceLastLineOfConsoleString", 0, 0, s, null, 0);
	}
	
	/**
	 * Queued by ConsoleDocumentListener to drop the oldest lines; the offsets are those measured
	 * when the command was queued.
	 */
	public static synchronized void removeBlock(int startOffset, int endOffset)
	{
		if (AstroPixelProcessor.consoleEnabled)
			instance.enqueue("removeBlockFromConsoleString", startOffset, endOffset, null, null, 0);
	}
	
	/**
	 * Commands are dropped once close() has cleared the writer's running flag. The text2 argument
	 * lands in the entry's timestamp slot, which the writer never reads.
	 */
	private synchronized void enqueue(String command, int startOffset, int endOffset, String text, String text2, int lines) 
	{
		if (consoleWriter.running == true) 
		{
			consoleWriter.enqueueCommand(command, startOffset, endOffset, text, text2, lines);
		}
	}
	
	public JTextArea getTextArea()
	{
		return textArea;
	}
	
	public JFrame getFrame()
	{
		return frame;
	}
}
