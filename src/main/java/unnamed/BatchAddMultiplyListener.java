/*
 * Runs the batch add/multiply command, either on the frames already shown in the image viewer or
 * on frame files the user picks, once a working directory is set. actionPerformed chooses the
 * mode, stores it in two static flags shared by every instance, and then starts a BatchWorker with
 * either in-memory frames or a file array. In file mode the chooser runs on a pool thread through
 * a CompletableFuture, and a follow-up task either starts the worker or hands a
 * ReenableControlsTask to the EDT when nothing was picked. The worker's progress events come back
 * to propertyChange, which updates the progress dialog and then cancels the worker or finishes the
 * dialog.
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

public class BatchAddMultiplyListener implements ActionListener, PropertyChangeListener {
    /**
     * True only after the user answers Yes; being static, the choice is shared across all listener
     * instances.
     */
    private static boolean modifyCurrentImage;
    /**
     * True when there is no image data or the user answers No; both flags false means the run was
     * cancelled.
     */
    private static boolean chooseNewFrames;
    /**
     * Filled from ImageViewer.imageData on Yes and passed as the worker's frames argument.
     */
    Object[] inputFrames;
    static boolean pendingBatch;
    File outputFile;
    /**
     * Replaced on every run; propertyChange always talks to the most recently started worker.
     */
    private BatchWorker batchWorker;
    /**
     * Dereferenced by propertyChange for every progress event, so it must be set before the worker
     * reports progress.
     */
    ProgressDialog progressDialog;
    private static final Logger logger = Logger.getLogger(BatchAddMultiplyListener.class.getName());

    @Override
    public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if ("progress" == propertyChangeEvent.getPropertyName()) {
            // The event value is cast straight to int, so a progress event must carry an Integer.
            int n = (int) propertyChangeEvent.getNewValue();
            progressDialog.setProgress(n);
            String complete = String.format("Completed %d%% \n", n);
            progressDialog.appendMessage(complete);
            // Cancellation is checked first, so a cancelled dialog interrupts the worker with
            // cancel(true) even if the worker has finished; finish() runs only for a worker that
            // is done and not cancelled.
            if (progressDialog.isCancelled() || batchWorker.isDone()) {
                if (progressDialog.isCancelled()) {
                    batchWorker.cancel(true);
                } else if (batchWorker.isDone()) {
                    progressDialog.finish();
                }
            }
        }
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        if ("batchAddMultiply".equals(actionEvent.getActionCommand())) {
            // With nothing loaded in the viewer there is nothing to modify, so the question is
            // skipped and the file chooser path is taken.
            if (ImageViewer.imageData == null) {
                modifyCurrentImage = false;
                chooseNewFrames = true;
            } else {
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(AstroPixelProcessor.textAreaFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("Do you want to modify the current image in the image viewer?");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                int selection;
                // YES_NO_CANCEL lets the user abort; closing the dialog falls into the final else
                // branch with the Cancel case.
                selection = JOptionPane.showConfirmDialog(
                        AstroPixelProcessor.mainFrame,
                        textArea,
                        "Modify current image?",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        AstroPixelProcessor.appIcon);
                // Handle user's selection
                if (selection == JOptionPane.YES_OPTION) {
                    // User selected "Yes"
                    modifyCurrentImage = true;
                    chooseNewFrames = false;
                    inputFrames = ImageViewer.imageData;
                } else if (selection == JOptionPane.NO_OPTION) {
                    // User selected "No"
                    modifyCurrentImage = false;
                    chooseNewFrames = true;
                } else {
                    // User clicked "Cancel" or closed the dialog
                    modifyCurrentImage = false;
                    chooseNewFrames = false;
                }
            }
            // Nothing else runs when both flags are false.
            if (modifyCurrentImage | chooseNewFrames) {
                // Preferences are reloaded first so that checkWorkingDirectory and
                // workingDirectorySet reflect the saved settings.
                AppPreferences.loadPreferences();
                AppPreferences.checkWorkingDirectory();
                if (!AppPreferences.workingDirectorySet) {
                    JTextArea instructions = new JTextArea();
                    instructions.setEditable(false);
                    instructions.setFont(AstroPixelProcessor.textAreaFont);
                    instructions.setBackground(Color.DARK_GRAY);
                    instructions.setForeground(new Color(204, 255, 255));
                    instructions.append(System.lineSeparator());
                    instructions.append("Please choose a working directory");
                    instructions.append(System.lineSeparator() + System.lineSeparator());
                    instructions.append("APP will save temporary files and results in this directory");
                    instructions.append(System.lineSeparator() + System.lineSeparator());

                    JOptionPane.showMessageDialog(
                            AstroPixelProcessor.mainFrame,
                            instructions,
                            "Choose a working directory",
                            JOptionPane.PLAIN_MESSAGE,
                            AstroPixelProcessor.appIcon);
                    // The button is enabled only around the programmatic click so that its
                    // directory handler runs, then it is disabled again.
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
                    // Re-checked after the click: if the user still set no directory, the command
                    // stops before any worker starts.
                    if (!AppPreferences.workingDirectorySet) {
                        return;
                    }
                }
                // Start to run the batch in a separate thread, and while waiting,
                // set the progress dialog for canceling or continuing.
                if (modifyCurrentImage) {
                    // Switch the GUI to busy mode
                    BusyStateSwitcher.switchBusyState(false, true, true, true, true);

                    // A null file array tells the worker to use the in-memory frames; the chooser
                    // branch below passes files and null frames instead.
                    batchWorker = new BatchWorker(this, null, inputFrames);
                    batchWorker.addPropertyChangeListener(this);
                    batchWorker.execute();

                } else if (chooseNewFrames){
                    final FileDialogBridge fileDialogBridge = new FileDialogBridge();
                    // The chooser is shown and read off the EDT; any caught exception makes the
                    // supplier return null, which the next stage treats like an empty selection.
                    CompletableFuture<List<File>> myFuture = CompletableFuture.supplyAsync(() -> {
                        try {
                            fileDialogBridge.show(true, false, true, true, true, true);
                            return fileDialogBridge.chooseFiles("Astro Pixel Processor - please select the frames for batch add/multiply");
                        } catch (InterruptedException e) {
                            logger.info("The thread for launching batch add/multiply chooser was interrupted. " + e);
                            Thread.currentThread().interrupt();
                        } catch (NullPointerException npe) {
                            logger.warning("The thread for launching batch add/multiply chooser produced a null ptr. " + npe);
                        } catch (SecurityException se) {
                            logger.info("The thread for launching batch add/multiply chooser had a security violation." + se);
                        }
                        return null;
                    });

                    // This stage runs only after the supplier has completed, so get() returns at
                    // once; the chooser is hidden before the result is used.
                    myFuture.thenRunAsync(() -> {
                        List<File> listOfFiles;
                        try {
                            listOfFiles = myFuture.get();
                            fileDialogBridge.hide(false, false, false, false, false, false);
                            if (listOfFiles != null && !listOfFiles.isEmpty()) {
                                // In file mode the frames argument is null, the mirror image of
                                // the in-memory branch above.
                                File files[] = listOfFiles.toArray(File[]::new);
                                batchWorker = new BatchWorker(this, files, null);
                                batchWorker.addPropertyChangeListener(this);
                                batchWorker.execute();
                            } else {
                                SwingUtilities.invokeLater(new ReenableControlsTask(this)); // this is to remove the disabling of the controls if the user does not select any files after opening the chooser
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // Logs the cause and restores the interrupt flag on this pool thread;
                            // no worker is started in this case.
                            logger.warning("The thread for launching batch add/multiply chooser was interrupted. " + e.getCause());
                            Thread.currentThread().interrupt();
                        }
                    });
                }
            }
        }
    }
}
