/*
 * Starts changing the header, metadata or CFA of either the image open in the viewer or a batch of
 * chosen frame files, by handing the work to a background ImageLoadWorker. actionPerformed reacts
 * to the modifyHeader command. It asks which target to use, records the choice in two static flags
 * and makes sure a working directory exists. It then starts the worker at once for the single
 * image, or after an asynchronous file chooser for a batch. The same object listens to the worker,
 * so propertyChange mirrors progress into progressDialog and then cancels or finishes the run.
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

public class HeaderModifier implements ActionListener, PropertyChangeListener {
    /**
     * These are static, so the last choice is shared by every HeaderModifier. Each branch sets
     * exactly one of the two when work goes ahead, and both are false on cancel.
     */
    private static boolean modifySingle;
    private static boolean modifyBatch;
    /**
     * Only the single-image path sets this, from the viewer's current image data. The batch path
     * passes null in its place.
     */
    Object frames[];
    static boolean pendingChange = false;
    File selectedFile;
    /**
     * Each run replaces this, so propertyChange checks and cancels whichever worker was started
     * last.
     */
    private ImageLoadWorker worker;
    ProgressDialog progressDialog;

    private static final Logger logger;
    static
    {
        logger = Logger.getLogger(HeaderModifier.class.getName());
    }
    /**
     * Receives the worker's bound property changes, which SwingWorker delivers on the event
     * dispatch thread, and handles only the progress property. Each event both moves the bar and
     * appends a line, so a run reporting 0, 50 and 100 adds three lines.
     */
    @Override public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressDialog.setProgress(progress);
            String message =
                    String.format("Completed %d%% \n", progress);
            progressDialog.appendMessage(message);
            // Cancellation is tested first, so a cancelled dialog stops the worker even if it has
            // just completed. finish is called only when the worker is done and the dialog was not
            // cancelled.
            if (progressDialog.isCancelled() || worker.isDone()) {
                if (progressDialog.isCancelled()) {
                    worker.cancel(true);
                } else if (worker.isDone()) {
                    progressDialog.finish();
                }
            }
        }

    }
    ///////////////////////////////////////////////////////
    //ActionListener Implementation
    ////////////////////////////////////////////////////////
    @Override public void actionPerformed(ActionEvent e) {
        // Other action commands are ignored.
        if ("modifyHeader".equals(e.getActionCommand())) {
            // With no image in the viewer there is nothing to choose between, so the batch path is
            // taken without asking.
            if (ImageViewer.imageData != null) {
                JTextArea message = new JTextArea();
                message.setEditable(false);
                message.setFont(AstroPixelProcessor.textAreaFont);
                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(0xccffff));
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Do you want to modify the header/metadata/CFA of the current image in the image viewer?");
                message.append(System.lineSeparator() + System.lineSeparator());

                int answer = JOptionPane.showConfirmDialog(
                        AstroPixelProcessor.mainFrame,
                        message,
                        "Modify header/metadata/CFA of the current image?",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);
                message = null;
                // OK_OPTION has the same value as YES_OPTION. Yes therefore selects the current
                // image and No selects a batch of files, while Cancel or closing the dialog leaves
                // both flags false and ends the action.
                if (answer == JOptionPane.OK_OPTION) {
                    modifySingle = true;
                    modifyBatch = false;
                    frames = ImageViewer.imageData;
                } else if (answer == JOptionPane.NO_OPTION) {
                     modifySingle = false;
                     modifyBatch = true;
                 } else {
                    modifySingle = false;
                    modifyBatch = false;
                }
            } else {
                modifySingle = false;
                modifyBatch = true;
            }
            if (modifySingle | modifyBatch) {
                AppPreferences.loadPreferences();
                AppPreferences.checkWorkingDirectory();
                // If no working directory is known, the user is told and the directory button is
                // clicked for them. The button is enabled only around doClick because a disabled
                // button ignores programmatic clicks. The flag is then checked again, and the
                // action stops if it is still unset.
                if (!AppPreferences.workingDirectorySet) {
                    JTextArea message = new JTextArea();
                    message.setEditable(false);
                    message.setFont(AstroPixelProcessor.textAreaFont);
                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(0xccffff));
                    message.append(System.lineSeparator());
                    message.append("Please choose a working directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    message.append("APP will save temporary files and results in this directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                            message, "Choose a working directory",
                            JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.appIcon);
                    message = null;
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
                    if (!AppPreferences.workingDirectorySet) {
                        return;
                    }
                }
                if (modifySingle) {
                    // The busy state is switched before the single-image worker starts. The batch
                    // path instead restores it through ToolbarRefresher when no files are chosen.
                    BusyStateSwitcher.switchBusyState(false,
                            true, true, true, true);
                    worker = new ImageLoadWorker(this,
                            null, frames);
                    worker.addPropertyChangeListener(this);
                    worker.execute();
                } else {
                    if (modifyBatch) {
                        final FileDialogBridge batchFileDialog = new FileDialogBridge();
                        // The chooser runs on a pool thread, not the event thread, so waiting for
                        // the user does not block Swing. Interruption, null pointer and security
                        // errors are logged and become a null result, which the next stage treats
                        // as no selection.
                        CompletableFuture<List<File>> future = CompletableFuture.supplyAsync(() -> {
                            try {
                                batchFileDialog.show(true, false,
                                        true, true, true, true);
                                return batchFileDialog.chooseFiles ("Astro Pixel Processor - please select the frames of which the header/metadata/CFA needs to be modified");
                            } catch (InterruptedException ex) {
                                logger.info("The thread for launching batch header/metadata chooser was interrupted. " + ex);
                                // Restores the interrupt flag that catching InterruptedException
                                // cleared.
                                Thread.currentThread().interrupt();
                            } catch (NullPointerException ex) {
                                logger.warning("The thread for launching batch header/metadata chooser produced a null ptr. " + ex);
                            } catch (SecurityException ex) {
                                logger.info("The thread for launching batch header/metadata chooser had a security violation." + ex);
                            }
                            return null;
                        });

                        // Runs only after the chooser task completes, so get returns at once with
                        // the chosen list or null. The chooser is hidden in either case before the
                        // result is examined.
                        future.thenRunAsync(() -> {
                            try {
                                List<File> files = future.get();
                                batchFileDialog.hide(false,false, false,  false,  false, false);
                                if ((files != null) && (!files.isEmpty())) {
                                    // A non-empty selection becomes the file array for a new
                                    // worker, with null in place of the frame data.
                                    File[] chosenFiles = files.toArray(new  File[0]);
                                    worker =
                                            new ImageLoadWorker(this, chosenFiles, null);
                                    worker.addPropertyChangeListener(this);
                                    worker.execute(); //Run in background so GUI doesn't freeze
                                } else {
                                    //nothing chosen: restore the busy state on the event thread
                                    SwingUtilities.invokeLater(new ToolbarRefresher(this));
                                }
                            } catch (InterruptedException | ExecutionException ex) {
                                logger.info("The thread for the batch header/metadata chooser had a security violation." + ex.getCause());
                                // Same interrupt-flag restore as in the chooser task.
                                Thread.currentThread().interrupt();
                            }
                        });
                    }
                }
            }
        }
    }
}
