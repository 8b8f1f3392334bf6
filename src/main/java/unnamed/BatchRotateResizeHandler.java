/*
 * Runs the "batchRotateResize" action: it asks whether to process the image open in ImageViewer or
 * frames chosen from disk, makes sure a working directory is set, and then starts a
 * RotateResizeWorker with either the in-memory images or the chosen files. The handler registers
 * itself as the worker's property listener, so progress events drive the progress dialog. File
 * choosing runs on a background thread through CompletableFuture. A null or empty selection posts
 * a CancelledSelectionRunner to the Swing event thread. The static flags useCurrentImage and
 * chooseFrames carry the user's choice between the two paths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class BatchRotateResizeHandler implements ActionListener, PropertyChangeListener {
	/**
	 * Static, so it is shared by every handler instance; each batchRotateResize action sets it
	 * again before it is read.
	 */
	static boolean useCurrentImage;
	private static boolean chooseFrames;
	Object[] currentImages;
	Object[] frameBuffer;

	double progressValue;
	JTextArea logArea;
	StatusPanel statusPanel;

	static boolean pending;
	File outputFile;

	private RotateResizeWorker batchWorker;

	ProgressDialog progressDialog;

	private static final Logger logger = Logger.getLogger(BatchRotateResizeHandler.class.getName());

	/**
	 * Only "progress" events are acted on, and each one updates the dialog and appends a line, so
	 * progress 40 appends "Completed 40%".
	 */
	public void propertyChange(final PropertyChangeEvent ev) {
		if ("progress" == ev.getPropertyName()) {
			final int progress = (Integer) ev.getNewValue();
			progressDialog.setProgress(progress);
			final String message = String.format("Completed %d%% \n", progress);
			progressDialog.appendMessage(message);
			// Cancellation is checked first: a cancelled dialog cancels the worker with
			// interruption, and otherwise a finished worker calls finish on the dialog.
			if (progressDialog.isCancelled() || batchWorker.isDone()) {
				if (progressDialog.isCancelled()) {
					batchWorker.cancel(true);
				} else {
					if (batchWorker.isDone()) {
						progressDialog.finish();
					}
				}
			}
		}
	}


	@Override
	public void actionPerformed(final ActionEvent e) {
		if ("batchRotateResize".equals(e.getActionCommand())) {
			//if there is a current set of frames in the image viewer, inquire then if they should be used
			if (ImageViewer.imageData != null) {
				// set up the confirmation panel
				JTextArea confirmationMessage = new JTextArea();
				confirmationMessage.setEditable(false);
				confirmationMessage.setFont(AstroPixelProcessor.textAreaFont);
				confirmationMessage.setBackground(Color.DARK_GRAY);
				confirmationMessage.setForeground(new Color(204, 255, 255));
				confirmationMessage.append(System.lineSeparator() + System.lineSeparator());
				confirmationMessage.append(
						"Do you want to rotate/resize the current image in the image viewer?");
				confirmationMessage.append(System.lineSeparator() + System.lineSeparator());

				// Yes uses the viewer's image data and No falls back to choosing files; Cancel or
				// closing the dialog sets both flags false, so nothing runs.
				final int option = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
						confirmationMessage, "Rotate/resize current image?", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);

				confirmationMessage = null;

				if (option == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					chooseFrames = false;
					currentImages = ImageViewer.imageData;
				} else if (option == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					chooseFrames = true;
				} else {
					useCurrentImage = false;
					chooseFrames = false;
				}
			} else {
				// With no image data in the viewer, frames must be chosen from disk.
				useCurrentImage = false;
				chooseFrames = true;
			}

			// Continues only if one of the two sources was picked.
			if (useCurrentImage | chooseFrames) {
				AppPreferences.loadPreferences();
				AppPreferences.checkWorkingDirectory();
				if (!AppPreferences.workingDirectorySet) {
					// set a working directory if one not already set.
					JTextArea confirmationMessage = new JTextArea();
					confirmationMessage.setEditable(false);
					confirmationMessage.setFont(AstroPixelProcessor.textAreaFont);
					confirmationMessage.setBackground(Color.DARK_GRAY);
					confirmationMessage.setForeground(new Color(204, 255, 255));
					confirmationMessage.append(System.lineSeparator());
					confirmationMessage.append("Please choose a working directory");
					confirmationMessage.append(System.lineSeparator() + System.lineSeparator());
					confirmationMessage.append("APP will save temporary files and results in this directory");
					confirmationMessage.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
							confirmationMessage, "Choose a working directory", -1,
							AstroPixelProcessor.appIcon);

					confirmationMessage = null;
					// The working-directory button is enabled only for a programmatic click that
					// opens its chooser, then disabled again.
					AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workingDirectoryButton.doClick();
					//disable the preferences menu item
					AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
					// Checked again after the chooser, and the batch stops if no directory was
					// set.
					if (!AppPreferences.workingDirectorySet) {
						// if no working directory was chosen, return
						return;
					}
				}

				if (useCurrentImage) {
					BusyStateSwitcher.switchBusyState(false, true, true, true, true);

					// create an instance of the swing worker and fire up batch rotate/resize
					batchWorker = new RotateResizeWorker(this, null, currentImages);
					batchWorker.addPropertyChangeListener(this);
					batchWorker.execute();
				} else if (chooseFrames) {
					FileDialogBridge dialog = new FileDialogBridge();
					// CompletableFuture allows us to start a separate thread for the dialog
					CompletableFuture<List<File>> future =
							CompletableFuture.supplyAsync(() -> {
								try {
									dialog.show(true, false, true, true, true, true);
									return dialog.chooseFiles("Astro Pixel Processor - please select the frames for batch rotate/resize");
								} catch (InterruptedException ie) {
									logger.info("The thread for launching batch rotate/resize chooser was interrupted. "
											+ ie);
									Thread.currentThread().interrupt();
								} catch (NullPointerException npe) {
									logger.warning("The thread for launching batch rotate/resize chooser produced a null ptr. "
											+ npe);
								} catch (SecurityException se) {
									logger.info("The thread for launching batch rotate/resize chooser had a security violation."
											+ se);
								}
								return null;
							});
					// This stage runs only after the chooser stage completes, so future.get()
					// returns at once. The dialog is hidden before its result is used.
					future.thenRunAsync(() -> {
								try {
									List<File> selectedFiles = future.get();
									dialog.hide(false, false, false, false, false, false);
									if (selectedFiles == null || selectedFiles.isEmpty()) {
										// The busy-state reset is posted to the event thread
										// because this stage runs on a pool thread.
										SwingUtilities.invokeLater(new CancelledSelectionRunner(this));
									} else {
										final File[] files = selectedFiles.toArray(File[]::new);
										// create an instance of the swing worker
										batchWorker = new RotateResizeWorker(this, files, null);
										batchWorker.addPropertyChangeListener(this);
										batchWorker.execute();
									}
								} catch (InterruptedException | ExecutionException ex) {
									// Failures from get are logged with their cause, and the
									// thread's interrupt flag is set again.
									logger.info("The thread for launching batch rotate/resize chooser was interrupted. "
											+ ex.getCause());
									Thread.currentThread().interrupt();
								}
							});
				}
			}
		}
	}
}
