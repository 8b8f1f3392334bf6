/*
 * Handles the crop command. It picks either the image open in the viewer or frames chosen from
 * disk, makes sure a working directory is set, and starts a FrameCropWorker on them. With a loaded
 * image, a Yes/No/Cancel dialog picks the source; without one, file choosing starts at once. The
 * file dialog runs on a pool thread through CompletableFuture, and a follow-up stage starts the
 * worker, or re-enables the UI if nothing was selected. The worker reports progress back through
 * propertyChange, which updates the progress dialog and cancels or finishes the run.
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

/*


CROP FRAMES ACTION


*/
public class CropAction implements ActionListener, PropertyChangeListener {
    
    /**
     * Static, so every instance shares it; each crop command sets both flags before reading them.
     */
    private static boolean cropCurrent;
    private static boolean chooseFiles;
    /**
     * Holds the viewer's image data when the current image is chosen; it is passed to the worker
     * in place of a file array.
     */
    Object[] currentFrames;
    int batchSize = 4;
    static boolean busy;
    File outputFile;
    /**
     * Replaced on each launch, and propertyChange reads this field, so it checks whichever worker
     * was launched most recently.
     */
    private FrameCropWorker worker;
    ProgressDialog progressView;

    private static final Logger logger = Logger.getLogger(CropAction.class.getName());
    
    
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        // Only progress events are handled; other property changes are ignored.
        if ("progress" == evt.getPropertyName()) {
            
            int progress = (Integer) evt.getNewValue();
            progressView.setProgress(progress);
            // For progress 40 the message is "Completed 40% " followed by a newline.
            String message = String.format("Completed %d%% \n", progress);
            progressView.appendMessage(message);
            message = null;

            // Cancel and completion are checked only when a progress event arrives, so a cancel in
            // the dialog takes effect at the next reported percentage.
            if (progressView.isCancelled() || this.worker.isDone()) {
                // Cancellation takes priority: a cancelled dialog cancels the worker even if it is
                // done, and finish is called only when the dialog was not cancelled.
                if (progressView.isCancelled()) {
                    this.worker.cancel(true);
                } else {
                    if (this.worker.isDone()) {
                        progressView.finish();
                    }
                }
            }
            
        }

    }
    
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        
        
        // Only the "crop" command is handled; any other command does nothing.
        if ("crop".equals(e.getActionCommand())) {
            
            // pop up dialog to choose between the current image and choosing files
            if (ImageViewer.imageData != null) {
                
                JTextArea message = new JTextArea();
                message.setEditable(false);
                message.setFont(AstroPixelProcessor.defaultFont);
                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(204,255,255));
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Do you want to crop the current image in the image viewer?");
                message.append(System.lineSeparator() + System.lineSeparator());
                
                int selectedOption = JOptionPane.showConfirmDialog(
                        AstroPixelProcessor.mainFrame,
                        message,
                        "Crop current image?",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        AstroPixelProcessor.appIcon);

                message = null;

                // Yes crops the viewer's current image, and No opens the file chooser.
                if (selectedOption == JOptionPane.YES_OPTION) {
                    cropCurrent = true;
                    chooseFiles = false;
                    currentFrames = ImageViewer.imageData;
                } else {
                    if (selectedOption == JOptionPane.NO_OPTION) {
                        cropCurrent = false;
                        chooseFiles = true;
                    } else {
                        // Cancel, or the dialog closed
                        cropCurrent = false;
                        chooseFiles = false;
                    }
                }
                
            } else {
                // if there is no current image, choose frames to crop immediately
                cropCurrent = false;
                chooseFiles = true;
            }

            
            
            // Both flags false means the dialog was cancelled or closed, and the method ends
            // without changing the UI.
            if (cropCurrent | chooseFiles) {

                AppPreferences.loadPreferences();

                // check that a workdir is selected
                AppPreferences.checkWorkingDirectory();
        
                // ask for a working directory if none is selected
                if (!AppPreferences.workingDirectorySet) {

                    JTextArea message = new JTextArea();
                    message.setEditable(false);
                    message.setFont(AstroPixelProcessor.defaultFont);
                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(204,255,255));
                    message.append(System.lineSeparator());
                    message.append("Please choose a working directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    message.append("APP will save temporary files and results in this directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message,
                            "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.appIcon);
                    message = null;
        
                    // The button is enabled only for doClick, which runs its listeners before
                    // returning. That lets workingDirectorySet be checked right after.
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);

                    // If the user still chose no directory, the crop is dropped before any UI
                    // locking or worker launch.
                    if (!AppPreferences.workingDirectorySet) {
                        return;
                    }
                }
                


                // Only the current-image path calls switchBusyState in this method.
                if (cropCurrent) {
                    
                    // lock the ui
                    BusyStateSwitcher.switchBusyState(false, true, true, true, true);

                    // launch the worker
                    this.worker = new FrameCropWorker(this, null, currentFrames);
                    // The listener is added before execute, so no progress event can fire before
                    // it is registered.
                    this.worker.addPropertyChangeListener(this);
                    this.worker.execute();

                     
                } else {
                    
                    if (chooseFiles) {
                        
                        // The same bridge serves both stages below: the first shows it and
                        // collects files, the second hides it.
                        FileDialogBridge d = new FileDialogBridge();
                        
                        // launch choosing frames to crop on a separate thread
                        CompletableFuture<List<File>> future = CompletableFuture.supplyAsync(() -> {
                            
                            try {
                                d.show(true, false, true, true, true, true);
                                
                                return d.chooseFiles("Astro Pixel Processor - please select the frames to crop");
                                
                            } catch (final InterruptedException ex) {
                                logger.info("The thread for launching the crop filechooser was interrupted. " + ex);
                                // Restores the interrupt flag, then falls through to return null,
                                // which the next stage treats like an empty selection.
                                Thread.currentThread().interrupt();
                            } catch (final NullPointerException ex) {
                                logger.warning("The thread for launching crop filechooser produced a null ptr. " + ex);
                            } catch (final SecurityException ex) {
                                logger.info("The thread for launching crop filechooser had a security violation." + ex);
                            }
                            
                            // Every caught failure ends here, and the next stage re-enables the UI
                            // for a null result as for an empty one.
                            return null;
                            
                        });
                        
                        // process frames to crop
                        future.thenRunAsync(() -> {

                            try {

                                // This stage starts only after the supplying stage has finished,
                                // so get() returns at once.
                                List<File> frameList = future.get();
                                // The chooser is hidden whatever the outcome, before the selection
                                // is checked.
                                d.hide(false, false, false, false, false, false);
                                
                                // launch a worker if a non empty selection happened
                                if (frameList != null && !frameList.isEmpty()) {
                                    
                                    // The worker gets a file array and null frames, the reverse of
                                    // the current-image launch.
                                    File[] frameArray = frameList.toArray(File[]::new);

                                    // launch the worker
                                    this.worker = new FrameCropWorker(this, frameArray, null);
                                    // This worker is created and started on the pool thread, not
                                    // on the event dispatch thread.
                                    this.worker.addPropertyChangeListener(this);
                                    this.worker.execute();

                                } else {

                                    // if canceled - enable ui
                                    SwingUtilities.invokeLater(new ReenableUiTask(CropAction.this));

                                }

                            } catch (final InterruptedException | ExecutionException exc) {

                                logger.info("The thread for launching the crop filechooser was interrupted." + exc.getCause());
                                Thread.currentThread().interrupt();

                            }

                        });
                           
                       
                        
                    }
                }
            }
               
        }
        

    }
    
}
