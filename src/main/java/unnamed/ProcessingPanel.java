/*
 * Starts four image tools from their action commands: light pollution removal, background
 * calibration, star color calibration and vignetting correction. For each tool, actionPerformed
 * asks whether to use the image in the viewer and makes sure a working directory is set. It then
 * either starts an ImageProcessingTask on the viewer image at once, or opens a file chooser on a
 * background thread; once a file is picked, it builds the progress view, starts the task and shows
 * a window on the event thread. The shared task field lets the cancel command stop a running task
 * and queue FrameDisposer to close the window, while propertyChange moves the task's progress into
 * the bar.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * One instance serves as the action listener for the tool commands and the cancel button, as the
 * progress listener of tasks it starts from a file, and as the content pane of the progress
 * window.
 */
public class ProcessingPanel extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * Package-private so FrameDisposer can dispose it and set it back to null; it is null until
	 * showWindow runs and again after disposal.
	 */
	JFrame frame;
	private JTextArea messageArea;
	private JProgressBar progressBar;
	private static final String loadingMessage = "loading image " +
												 System.lineSeparator() +
												 "Please wait...";
	private JButton cancelButton;

	/**
	 * The task most recently started; non-cancel commands clear it first, while cancel reads it to
	 * stop a task that is still running.
	 */
	public ImageProcessingTask task;

	/**
	 * Index into AstroPixelProcessor.astroMethods of the method picked in the combo box, passed to
	 * every task this panel creates.
	 */
	private int selectedIndex;

	/**
	 * Static, so the choice made by one dialog is shared by every instance; each tool branch sets
	 * both flags before reading them.
	 */
	private static boolean useCurrentImage, useFileChooser;

	/**
	 * Holds the viewer's image array between the confirm dialog and task creation, and is cleared
	 * once the task has been given it.
	 */
	Object[] currentImage;

	/**
	 * Rebuilds the panel as a three-row column: progress bar, message text and cancel button. It
	 * must run before showWindow, because showWindow packs the frame to these components' sizes.
	 */
	private void buildProgressView(String task) {
		// Clears earlier contents so a second run does not stack a second bar and button under the
		// first.
		removeAll();
		messageArea = new JTextArea(6, 10);
		messageArea.setMargin(new Insets(5,5,5,5));
		messageArea.setEditable(false);
		messageArea.setFont(AstroPixelProcessor.defaultFont);
		messageArea.setText(loadingMessage);
		messageArea.setBackground(Color.DARK_GRAY);
		messageArea.setForeground(new Color(102, 255, 255));
		// The same size as preferred, minimum and maximum pins the text area at 160 by 240, so the
		// packed window does not resize with the message.
		Dimension d = new Dimension(160,240);
		messageArea.setPreferredSize(d);
		messageArea.setMaximumSize(d);
		messageArea.setMinimumSize(d);
		// A range of 0 to 100 matches the progress values that propertyChange writes into the bar.
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setFont(AstroPixelProcessor.defaultFont);
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.defaultFont);
		// All three rows use column 0; the bar and text area fill their cells, while the button
		// keeps its own size plus 140 by 10 pixels of internal padding.
		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
	    c.gridy = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		add(progressBar, c);
		
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;
	    c1.gridy = 1;
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.BOTH;
		add(messageArea, c1);
		
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
	    c2.gridy = 2;
		c2.ipadx = 140;
		c2.ipady = 10;
		add(cancelButton, c2);
	}

	/**
	 * Chooses the window title from the exact task string. The frame ignores the title-bar close
	 * button, so the window is closed through the cancel action, which queues FrameDisposer.
	 */
	private void showWindow(String task) {
		if(task.equals("Remove Light Pollution/ Gradients Task")) {
			frame = new JFrame("starting interactive light pollution modelling...");
		} else if(task.equals("Calibrate Background Task")) {
			frame = new JFrame("starting interactive background calibration...");
		} else if(task.equals("Star Color Calibration Task")) {
			frame = new JFrame("starting interactive star color calibration...");
		} else if(task.equals("Sample Background Task")) {
			frame = new JFrame("starting interactive background sampler...");
		} else if(task.equals("Remove Vignetting Task")) {
			frame = new JFrame("starting interactive vignetting correction...");
		}
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setIconImage(AstroPixelProcessor.iconImage);
		this.setOpaque(true);
		// The panel becomes the frame's whole content, so the view built by buildProgressView is
		// what the window shows.
		frame.setContentPane(this);
		// pack sizes the frame from the preferred sizes set in buildProgressView; it runs before
		// centring so the position is computed from the final size.
		frame.pack();
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		frame.setVisible(true);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the progress property is handled; its new value is unboxed from an Integer and
		// given to the bar.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// keep the running task so that the cancel button can still stop it
		if(!"cancel".equals(e.getActionCommand())) {
			task = null;
		}
		// Dropped on every command, so a viewer image left from an earlier click is never reused.
		currentImage = null;
		// Looks up the selected combo entry in astroMethods; when several entries are equal the
		// last one wins, and when none matches, selectedIndex keeps its earlier value.
		String astroMethodString = (String) AstroPixelProcessor.astroMethodComboBox.getItemAt(AstroPixelProcessor.astroMethodComboBox.getSelectedIndex());
		for(int i = 0; i < AstroPixelProcessor.astroMethods.length; i++) {
			if(astroMethodString.equals(AstroPixelProcessor.astroMethods[i])) {
				selectedIndex = i;
			}
		}
		// Cancel stops the task only if it exists and has not finished; the listener is removed so
		// late progress events no longer reach the bar.
		if("cancel".equals(e.getActionCommand())) {
			if(task!= null) {
				if(task.isDone() == false) {
					task.cancel(true);
					task.removePropertyChangeListener(this);
					task = null;
				}
			}
			// The window is disposed through a queued runnable even when there was no task, for
			// example when cancel is pressed after the task has finished.
			SwingUtilities.invokeLater(new FrameDisposer(this));
		}
		if("removeLP".equals(e.getActionCommand())) {
			int result;
			// With an image in the viewer the user picks Yes (use it), No (choose a file) or
			// Cancel; when the viewer is empty, the code goes straight to the file chooser.
			if(ImageViewer.imageData != null) {
				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.defaultFont);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append("Do you want to remove light pollution " +
							  "and/or gradients in the current image " +
							  "in the image viewer?");
				message.append(System.lineSeparator() + System.lineSeparator());
				result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
									message,
									"Remove light pollution?",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									AstroPixelProcessor.appIcon
				);
				message = null;
				// Yes takes the viewer image, No switches to the file chooser, and Cancel or
				// closing the dialog clears both flags, so the block below does nothing.
				if(result == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					useFileChooser = false;
					currentImage = ImageViewer.imageData;
				} else if(result == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					useFileChooser = true;
				} else {
					useCurrentImage = false;
					useFileChooser = false;
				}
			} else {
				useCurrentImage = false;
				useFileChooser = true;
			}
			// The bitwise or of two booleans acts like a logical or here: the tool proceeds if
			// either source was chosen.
			if((useCurrentImage | useFileChooser)) {
				// Preferences are reloaded and the working directory is checked again on each run,
				// so the directory set flag reflects current settings.
				AppPreferences.loadPreferences();
				AppPreferences.checkWorkingDirectory();
				if(AppPreferences.workingDirectorySet == false) {
					JTextArea choose = new JTextArea();
					choose.setEditable(false);
					choose.setFont(AstroPixelProcessor.defaultFont);
					choose.setBackground(Color.DARK_GRAY);
					choose.setForeground(new Color(204, 255, 255));
					choose.append(System.lineSeparator());
					choose.append("Please choose a working directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					choose.append("APP will save temporary files and results in this directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
									choose,
									"Choose a working directory",
									JOptionPane.PLAIN_MESSAGE,
									AstroPixelProcessor.appIcon
					);
					choose = null;
					// The working directory button is enabled only long enough for doClick to run
					// its listeners, which happens synchronously on this thread, and is then
					// disabled again.
					AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workingDirectoryButton.doClick();
					AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
					// If the user still has not set a directory, the whole command is abandoned
					// without starting any task.
					if(AppPreferences.workingDirectorySet == false) {
						return;
					}
				}
				// The viewer path runs the task right away, without building the progress view or
				// attaching this panel as a listener, so the progress window is not used.
				if(useCurrentImage) {
					BusyStateSwitcher.switchBusyState(false, false, true, true, false);
					task = new ImageProcessingTask(this, null, currentImage, "Remove Light Pollution/ Gradients Task", selectedIndex);
					currentImage = null;
					task.execute();
				} else if(useFileChooser) {
					// Each run creates its own bridge, so the show call, the chooser and the hide
					// call below all act on the same dialog.
					FileDialogBridge fileDialogBridge = new FileDialogBridge();
					// supplyAsync runs the chooser on the default asynchronous pool, not the event
					// thread, so this handler returns while the user browses. An interrupt yields
					// a null file.
					CompletableFuture<File> future = CompletableFuture.supplyAsync(() -> {				
						try
						{
							fileDialogBridge.show(true, false, false, true, true, false);
							return fileDialogBridge.chooseFile("Astro Pixel Processor - please select the light/integration for light pollution removal");
						} catch(InterruptedException ex) {
							logger.info("The thread for launching the light pollution filechooser was interrupted. " + ex.getCause());
							Thread.currentThread().interrupt();
							return null;
						}	
					});
					// The dependent stage runs only after the chooser stage has finished, so
					// future.get() below returns at once instead of waiting.
					future.thenRunAsync(() -> {
						try {
							File selFile = future.get();
							// The chooser dialog is hidden before the file is checked, whether or
							// not a file was picked.
							fileDialogBridge.hide(false, false, false, false, false, false);
							// A null result (cancelled or interrupted) and a path that no longer
							// exists both lead to the no-file notice.
							if(selFile != null && selFile.exists()) {
								// Remembers the folder of the chosen file as the lights directory.
								AppPreferences.lightsDirectory = new File(selFile.getParent());
								// This lambda runs on a pool thread, and the components below are
								// Swing objects, so their creation is queued with invokeLater.
								SwingUtilities.invokeLater(() -> {
									buildProgressView("Remove Light Pollution/ Gradients Task");
									task = new ImageProcessingTask(this, selFile, null, "Remove Light Pollution/ Gradients Task", selectedIndex);
									task.addPropertyChangeListener(this);
									task.execute();
									// The view, the task and the window are made on the event thread; the
									// window is shown after the task has been started and wraps the view.
									showWindow("Remove Light Pollution/ Gradients Task");
								});
							} else {
								// The notice is queued to the event thread as a runnable holding
								// this panel.
								SwingUtilities.invokeLater(new LightPollutionNoFileNotice(this));
							}
						} catch (InterruptedException | ExecutionException ex) {
							logger.info("The thread for launching the light pollution filechooser was interrupted. " + ex);
							Thread.currentThread().interrupt();
						}
					});
				}
			}
		}
		// Background calibration follows the same steps as light pollution removal, with its own
		// dialog texts and task name, and without recording the lights directory.
		if("backgroundCalibration".equals(e.getActionCommand())) {
			int result;
			if(ImageViewer.imageData != null) {
				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.defaultFont);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append("Do you want to calibrate the background " +
							  "of the current image " +
							  "in the image viewer?");
				message.append(System.lineSeparator() + System.lineSeparator());
				result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
									message,
									"Calibrate the background?",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									AstroPixelProcessor.appIcon
				);
				message = null;
				if(result == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					useFileChooser = false;
					currentImage = ImageViewer.imageData;
				} else if(result == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					useFileChooser = true;
				} else {
					useCurrentImage = false;
					useFileChooser = false;
				}
			} else {
				useCurrentImage = false;
				useFileChooser = true;
			}
			if((useCurrentImage | useFileChooser)) {
				AppPreferences.loadPreferences();
				AppPreferences.checkWorkingDirectory();
				if(AppPreferences.workingDirectorySet == false) {
					JTextArea choose = new JTextArea();
					choose.setEditable(false);
					choose.setFont(AstroPixelProcessor.defaultFont);
					choose.setBackground(Color.DARK_GRAY);
					choose.setForeground(new Color(204, 255, 255));
					choose.append(System.lineSeparator());
					choose.append("Please choose a working directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					choose.append("APP will save temporary files and results in this directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
									choose,
									"Choose a working directory",
									JOptionPane.PLAIN_MESSAGE,
									AstroPixelProcessor.appIcon
					);
					choose = null;
					AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workingDirectoryButton.doClick();
					AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
					if(AppPreferences.workingDirectorySet == false) {
						return;
					}
				}
				if(useCurrentImage) {
					BusyStateSwitcher.switchBusyState(false, false, true, true, false);
					task = new ImageProcessingTask(this, null, currentImage, "Calibrate Background Task", selectedIndex);
					currentImage = null;
					task.execute();
				} else if(useFileChooser) {
					FileDialogBridge fileDialogBridge = new FileDialogBridge();
					CompletableFuture<File> future = CompletableFuture.supplyAsync(() -> {				
						try
						{
							fileDialogBridge.show(true, false, false, true, true, false);
							return fileDialogBridge.chooseFile("Astro Pixel Processor - please select the light/integration for background calibration");
						} catch(InterruptedException ex) {
							logger.info("The thread for launching the background calibration filechooser was interrupted. " + ex.getCause());
							Thread.currentThread().interrupt();
							return null;
						}	
					});
					future.thenRunAsync(() -> {
						try {
							File selFile = future.get();
							fileDialogBridge.hide(false, false, false, false, false, false);
							if(selFile != null && selFile.exists()) {
								SwingUtilities.invokeLater(() -> {
									buildProgressView("Calibrate Background Task");
									task = new ImageProcessingTask(this, selFile, null, "Calibrate Background Task", selectedIndex);
									task.addPropertyChangeListener(this);
									task.execute();
									showWindow("Calibrate Background Task");
								});
							} else {
								SwingUtilities.invokeLater(new BackgroundNoFileNotice(this));
							}
						} catch (InterruptedException | ExecutionException ex) {
							logger.info("The thread for launching the background calibration filechooser was interrupted. " + ex);
							Thread.currentThread().interrupt();
						}
					});
				}
			}
		}
		// Star color calibration follows the same steps, but when working on the viewer image it
		// may first ask which preparatory tool to run.
		if("starColorCalibration".equals(e.getActionCommand())) {
			int result;
			if(ImageViewer.imageData != null) {
				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.defaultFont);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append("Do you want to calibrate the star colors " +
							  "in the current image " +
							  "in the image viewer?");
				message.append(System.lineSeparator() + System.lineSeparator());
				result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
									message,
									"Calibrate the star colors?",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									AstroPixelProcessor.appIcon
				);
				message = null;
				if(result == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					useFileChooser = false;
					currentImage = ImageViewer.imageData;
				} else if(result == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					useFileChooser = true;
				} else {
					useCurrentImage = false;
					useFileChooser = false;
				}
			} else {
				useCurrentImage = false;
				useFileChooser = true;
			}
			if((useCurrentImage | useFileChooser)) {
				AppPreferences.loadPreferences();
				AppPreferences.checkWorkingDirectory();
				if(AppPreferences.workingDirectorySet == false) {
					JTextArea choose = new JTextArea();
					choose.setEditable(false);
					choose.setFont(AstroPixelProcessor.defaultFont);
					choose.setBackground(Color.DARK_GRAY);
					choose.setForeground(new Color(204, 255, 255));
					choose.append(System.lineSeparator());
					choose.append("Please choose a working directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					choose.append("APP will save temporary files and results in this directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
									choose,
									"Choose a working directory",
									JOptionPane.PLAIN_MESSAGE,
									AstroPixelProcessor.appIcon
					);
					choose = null;
					AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workingDirectoryButton.doClick();
					AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
					if(AppPreferences.workingDirectorySet == false) {
						return;
					}
				}
				if(useCurrentImage) {
					BusyStateSwitcher.switchBusyState(false, false, true, true, false);
					// When slot 30 of the image array is null, the code warns that the image is
					// not yet background calibrated and offers two combined tasks instead of plain
					// star color calibration.
					if(currentImage[30] == null) {
						JTextArea message = new JTextArea();
						message.setEditable(false);
						message.setFont(AstroPixelProcessor.defaultFont);
						message.setBackground(Color.DARK_GRAY);
						message.setForeground(new Color(204, 255, 255));
						message.append(System.lineSeparator());
						message.append("The image data is not yet background calibrated..." + System.lineSeparator());
						message.append("and probably also not corrected for light pollution and gradients.");
						message.append(System.lineSeparator() + System.lineSeparator());
						message.append("Background calibration is essential to be able to perform Star Color Calibration correctly," + System.lineSeparator());
						message.append("and it is also important to have corrected the image for Light pollution and/or gradients" + System.lineSeparator());
						message.append("before performing Star Color Calibration.");
						message.append(System.lineSeparator() + System.lineSeparator());
						message.append("So you will first need to perform either the" + System.lineSeparator());
						message.append(" - remove light pollution tool, which will perform both light pollution/gradient correction" + System.lineSeparator());
						message.append("   and background calibration, or you will need to run the" + System.lineSeparator());
						message.append(" - calibrate background tool, which will only perform background calibration.");
						message.append(System.lineSeparator() + System.lineSeparator());
						message.append("Which tool do you want to perform first?");
						String title = "The image data is not yet Background Calibrated...";
						String[] options = {"remove light pollution/gradients", "calibrate background"};
						Object choice = JOptionPane.showInputDialog(AstroPixelProcessor.mainFrame,
										message,
										title,
										JOptionPane.WARNING_MESSAGE,
										AstroPixelProcessor.appIcon,
										options,
										options[0]
						);
						message = null;
						title = null;
						// A null choice means the dialog was closed; any other value that matches
						// neither option queues the unknown-choice notice. In both cases no task
						// is created.
						if(choice != null) {
							if(choice.equals(options[0])) {
								task = new ImageProcessingTask(this, null, currentImage, "Remove Light Pollution and Star Color Calibration Task", selectedIndex);
								currentImage = null;
								task.execute();
							} else if(choice.equals(options[1])) {
								task = new ImageProcessingTask(this, null, currentImage, "Calibrate Background and Star Color Calibration Task", selectedIndex);
								currentImage = null;
								task.execute();
							} else {
								SwingUtilities.invokeLater(new StarColorUnknownChoice(this));
								return;
							}
						} else {
							SwingUtilities.invokeLater(new StarColorChoiceCancelled(this));
							return;
						}
					} else {
						// Slot 30 is already set, so plain star color calibration runs on the
						// viewer image.
						task = new ImageProcessingTask(this, null, currentImage, "Star Color Calibration Task", selectedIndex);
						currentImage = null;
						task.execute();
					}
				} else if(useFileChooser) {
					FileDialogBridge fileDialogBridge = new FileDialogBridge();
					CompletableFuture<File> future = CompletableFuture.supplyAsync(() -> {				
						try
						{
							fileDialogBridge.show(true, false, false, true, true, false);
							return fileDialogBridge.chooseFile("Astro Pixel Processor - please select the light/integration for star color calibration");
						} catch(InterruptedException ex) {
							logger.info("The thread for launching the star color calibration filechooser was interrupted. " + ex.getCause());
							Thread.currentThread().interrupt();
							return null;
						}	
					});
					future.thenRunAsync(() -> {
						try {
							File selFile = future.get();
							fileDialogBridge.hide(false, false, false, false, false, false);
							if(selFile != null && selFile.exists()) {
								SwingUtilities.invokeLater(() -> {
									buildProgressView("Star Color Calibration Task");
									task = new ImageProcessingTask(this, selFile, null, "Star Color Calibration Task", selectedIndex);
									task.addPropertyChangeListener(this);
									task.execute();
									showWindow("Star Color Calibration Task");
								});
							} else {
								SwingUtilities.invokeLater(new StarColorNoFileNotice(this));
							}
						} catch (InterruptedException | ExecutionException ex) {
							logger.info("The thread for launching the star color calibration filechooser was interrupted. " + ex);
							Thread.currentThread().interrupt();
						}
					});
				}
			}
		}
		// Vignetting correction follows the same steps as background calibration, with its own
		// texts and task name.
		if("correctVignetting".equals(e.getActionCommand())) {
			int result;
			if(ImageViewer.imageData != null) {
				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.defaultFont);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append("Do you want to correct the vignetting " +
							  "in the current image " +
							  "in the image viewer?");
				message.append(System.lineSeparator() + System.lineSeparator());
				result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
									message,
									"Correct the vignetting?",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									AstroPixelProcessor.appIcon
				);
				message = null;
				if(result == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					useFileChooser = false;
					currentImage = ImageViewer.imageData;
				} else if(result == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					useFileChooser = true;
				} else {
					useCurrentImage = false;
					useFileChooser = false;
				}
			} else {
				useCurrentImage = false;
				useFileChooser = true;
			}
			if((useCurrentImage | useFileChooser)) {
				AppPreferences.loadPreferences();
				AppPreferences.checkWorkingDirectory();
				if(AppPreferences.workingDirectorySet == false) {
					JTextArea choose = new JTextArea();
					choose.setEditable(false);
					choose.setFont(AstroPixelProcessor.defaultFont);
					choose.setBackground(Color.DARK_GRAY);
					choose.setForeground(new Color(204, 255, 255));
					choose.append(System.lineSeparator());
					choose.append("Please choose a working directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					choose.append("APP will save temporary files and results in this directory");
					choose.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
									choose,
									"Choose a working directory",
									JOptionPane.PLAIN_MESSAGE,
									AstroPixelProcessor.appIcon
					);
					choose = null;
					AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workingDirectoryButton.doClick();
					AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
					if(AppPreferences.workingDirectorySet == false) {
						return;
					}
				}
				if(useCurrentImage) {
					BusyStateSwitcher.switchBusyState(false, false, true, true, false);
					task = new ImageProcessingTask(this, null, currentImage, "Remove Vignetting Task", selectedIndex);
					currentImage = null;
					task.execute();
				} else if(useFileChooser) {
					FileDialogBridge fileDialogBridge = new FileDialogBridge();
					CompletableFuture<File> future = CompletableFuture.supplyAsync(() -> {				
						try
						{
							fileDialogBridge.show(true, false, false, true, true, false);
							return fileDialogBridge.chooseFile("Astro Pixel Processor - please select the light/integration for vignetting correction");
						} catch(InterruptedException ex) {
							logger.info("The thread for launching the vignet correction filechooser was interrupted. " + ex.getCause());
							Thread.currentThread().interrupt();
							return null;
						}	
					});
					future.thenRunAsync(() -> {
						try {
							File selFile = future.get();
							fileDialogBridge.hide(false, false, false, false, false, false);
							if(selFile != null && selFile.exists()) {
								SwingUtilities.invokeLater(() -> {
									buildProgressView("Remove Vignetting Task");
									task = new ImageProcessingTask(this, selFile, null, "Remove Vignetting Task", selectedIndex);
									task.addPropertyChangeListener(this);
									task.execute();
									showWindow("Remove Vignetting Task");
								});
							} else {
								SwingUtilities.invokeLater(new VignettingNoFileNotice(this));
							}
						} catch (InterruptedException | ExecutionException ex) {
							logger.info("The thread for launching the vignet correction filechooser was interrupted. " + ex.getCause());
							Thread.currentThread().interrupt();
						}
					});
				}
			}
		}
	}

	private static final Logger logger = Logger.getLogger(ProcessingPanel.class.getName());
	
	/**
	 * Returns a new image array whose canvas is enlarged by addPixels[0] plus addPixels[1] in
	 * width and addPixels[2] plus addPixels[3] in height, with the source copied in and every
	 * sample divided by divFactor.
	 */
	private static Object[] padImage(Object[] source, int[] addPixels,
												  double divFactor) {
		// Width and height come from slot 1 of the source array, so that slot must hold a
		// BufferedImage.
		int width = ((BufferedImage)source[1]).getWidth();
		int height = ((BufferedImage)source[1]).getHeight();							
		// For example, a 100 by 80 image with addPixels {10, 10, 5, 5} gives a 120 by 90 canvas.
		Object[] padded = ImagePadder.createCanvas(source,
										width + 
										addPixels[0] +
										addPixels[1],
										height + 
										addPixels[2] +
										addPixels[3]
		);
		// This is the source's own array, not a copy, so the division below also changes the
		// values held by the source.
		double[] values = (double[]) source[5];
		// The band count is read from the padded canvas, so the source raster and values array
		// need at least that many bands and entries.
		for(int b = 0; b < ((BufferedImage)padded[1]).getRaster().getNumBands(); b++) {
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					((BufferedImage)padded[1]).getRaster().setSample(x + addPixels[0],
																   y + addPixels[2],
																   b,
																   ((BufferedImage)source[1]).getRaster().getSampleDouble(x, y, b) / divFactor
					);
				}
			}
			// One value per band is divided like the samples: with divFactor 2, 4.0 becomes 2.0.
			values[b] /= divFactor;
		}
		// The padded copy shares the same values array as the source.
		padded[5] = values;
		// Slot 4 records the divisor used, followed by two zeros.
		padded[4] = new double[]{divFactor, 0, 0};
		return padded;
	}

	/**
	 * Returns true only when the image in slot 1 has exactly three bands; any other count, such as
	 * one or four, returns false and shows a warning if warn is set.
	 */
	static boolean requireRgb(Object[] imageData, String title, boolean warn) {
		if(((BufferedImage)imageData[1]).getRaster().getNumBands() == 3)
			return true;
		// The warning names the tool through title, so callers pass a human-readable tool name.
		if(warn) {
			JTextArea message = new JTextArea();
			message.append(System.lineSeparator());
			message.append("The " +
							title +
							" can't be executed " +
							"on this monochrome image." +
							System.lineSeparator() +
							System.lineSeparator()
			);
			message.append("The " +
							title +
							" needs 3-channel RGB data to " +
							"be able to perform it's task. " +
							System.lineSeparator() +
							System.lineSeparator()
			);
			message.append("Please provide RGB data." +
							System.lineSeparator() +
							System.lineSeparator()
			);
			(new WarningDialog()).showWarning(message);
			message = null;
		}
		// Reached for every non-three-band image, whether or not the warning was shown.
		return false;
	}
}
