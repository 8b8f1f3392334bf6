/*
 * Collects the save options for registered light frames from the main window and starts a
 * background save task that reports progress into a dialog. actionPerformed handles two commands:
 * one reloads the stored save-directory preference and shows it in a tooltip, the other copies
 * every option into this panel's fields, checks the results table for enabled and registered
 * lights, and then submits a RegistrationSaveTask built from this panel. propertyChange receives
 * that task's progress events and drives the dialog, so the dialog and task fields must be set in
 * actionPerformed before any event can arrive. The directory fields are static and are written
 * from pool threads.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Acts both as the listener for the save buttons and as the listener for the save task's property
 * changes, so one instance owns a single dialog and task at a time.
 */
public class RegisterSavePanel extends JPanel implements ActionListener, PropertyChangeListener {
    
    /**
     * Replaced on every save run; propertyChange reads whichever dialog the latest run created.
     */
    ProgressDialog progressDialog;
    Object[] pendingOptions;
    String rejectionMode;
    String outputName;
    boolean registrationEnabled;
    boolean lightsAvailable;
    boolean allLightsRegistered;
    /**
     * Overwritten at the start of every save from the threshold sliders, which hold thousandths.
     */
    double thresholdLow = 1000.0 / 1000.0;
    double thresholdMid = 1000.0 / 1000.0;
    double thresholdHigh = 1000.0 / 1000.0;
    boolean preserveMetadata;
    boolean overwriteExisting;
    String outputFormat;
    String bitDepth;
    boolean autoStretch;
    boolean autoCrop;
    boolean normalizeLights;
    boolean cosmeticCorrection;
    double blendAmount;
    boolean dropOutliers;
    double rejectionSigma;
    boolean debayer;
    double cropRatio;
    /**
     * Both flags are reset to false at the start of each save run.
     */
    boolean registrationFailed = false;
    boolean canceled = false;
    double outputScale;
    double zoomFactor = 1.0f;
    String lastMessage;
    /**
     * Filled from the first two arrays returned by KernelBuilder.buildKernels on each save.
     */
    double[][] shiftMatrix;
    double[][] rotationMatrix;
    String compositionMode;
    String interpolationMethod;

    /**
     * Assigned only after the light checks pass, just before the task is submitted.
     */
    private RegistrationSaveTask saveTask;
    String projectionType;

    /**
     * Static, so every panel shares these values; they are written from CompletableFuture pool
     * threads after the preference load completes.
     */
    public static boolean saveDirectoryPrompt;
    public static File saveDirectory;
    
    /**
     * Forwards the task's percentage to the dialog, then cancels the task if the user cancelled
     * the dialog, or closes the dialog once the task reports done. Cancellation is checked first,
     * so a cancelled dialog never calls finish here.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        if ("progress" == event.getPropertyName()) {
            // The new value is unboxed from Integer; a progress of 40 appends "Completed 40%" to
            // the dialog.
            int progress = (Integer) event.getNewValue();
            progressDialog.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            progressDialog.appendMessage(message);
            if (progressDialog.isCancelled() || saveTask.isDone()) {
                if (progressDialog.isCancelled()) {
                    // Passing true allows the thread running the task to be interrupted.
                    saveTask.cancel(true);
                } else if (saveTask.isDone()) {
                    progressDialog.finish();
                }
            }
        }
    }

    /**
     * Dispatches on the action command; unknown commands fall through both branches and do
     * nothing.
     */
    @Override
    public void actionPerformed(ActionEvent event) {

        if ("setSaveRegisteredLightsDirectory".equals(event.getActionCommand())) {
            // The preference is loaded on the common fork-join pool so the event thread is not
            // held up.
            final CompletableFuture<Object[]> future = CompletableFuture.supplyAsync(() -> PreferenceStore.load("saveRegisteredFramesSource"));
            future.thenRunAsync(() -> {
                try {
                    // get the data back from the supplier
                    Object[] data = future.get();
                    // Element 0 must be a File and element 1 a Boolean; unboxing a null second
                    // element would throw a NullPointerException.
                    saveDirectory = (File) data[0];
                    saveDirectoryPrompt = (boolean) data[1];
                    
                    // now use the supplied data in this worker thread
                    if (!saveDirectoryPrompt && saveDirectory != null) {
                        String tipText = "<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n"
                                + "Current Save Directory:<br><br><b>" + saveDirectory + "</b><br><br>"
                                + "Click this button to choose where to save the registered frames.<br><br>\r\n"
                                + "</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>";
                        // Swing components are updated through invokeLater because this code runs
                        // on a pool thread, not the event thread.
                        SwingUtilities.invokeLater(() -> AstroPixelProcessor.saveDirectoryButton.setToolTipText(tipText));
                    }
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }    
            });
        } else if ("saveRegisteredLights".equals(event.getActionCommand())) {

            AppPreferences.logStep(new String("4) REGISTER: save registered frames"));

            AppPreferences.beginStep();
            // The boolean returned by the busy-state switch is kept as the registration flag for
            // the task.
            this.registrationEnabled = BusyStateSwitcher.switchBusyState(false, false, false, true, true);
            AppPreferences.refreshResults();
            // Slider values are divided by 1000, so a slider at 250 gives 0.25.
            thresholdLow = AppPreferences.thresholdPanel.lowSlider.getValue() / 1000.0;
            thresholdMid = AppPreferences.thresholdPanel.midSlider.getValue() / 1000.0;
            thresholdHigh = AppPreferences.thresholdPanel.highSlider.getValue() / 1000.0;

            if (AstroPixelProcessor.preserveMetadataCheckBox.isSelected()) {
                this.preserveMetadata = true;
            } else {
                this.preserveMetadata = false;
            }
            if (AstroPixelProcessor.overwriteExistingCheckBox.isSelected()) {
                this.overwriteExisting = true;
            } else {
                this.overwriteExisting = false;
            }
            // The selected entry is read through its index; the cast requires the combo items to
            // be Strings.
            this.outputFormat = (String) AstroPixelProcessor.outputFormatCombo.getItemAt(AstroPixelProcessor.outputFormatCombo.getSelectedIndex());
            this.bitDepth = (String) AstroPixelProcessor.bitDepthCombo.getItemAt(AstroPixelProcessor.bitDepthCombo.getSelectedIndex());
            this.cosmeticCorrection = false;
            if (AstroPixelProcessor.cosmeticCorrectionCheckBox.isSelected()) {
                this.cosmeticCorrection = true;
            }
            // These combos must hold Double items, otherwise the cast throws ClassCastException.
            this.blendAmount = (Double) AstroPixelProcessor.blendAmountCombo.getItemAt(AstroPixelProcessor.blendAmountCombo.getSelectedIndex());
            this.dropOutliers = false;
            if (AstroPixelProcessor.dropOutliersCheckBox.isSelected()) {
                this.dropOutliers = true;
            }
            this.rejectionSigma = (Double) AstroPixelProcessor.rejectionSigmaCombo.getItemAt(AstroPixelProcessor.rejectionSigmaCombo.getSelectedIndex());
            this.debayer = false;
            if (AstroPixelProcessor.debayerCheckBox.isSelected()) {
                this.debayer = true;
            }
            this.cropRatio = (Double) AstroPixelProcessor.cropRatioCombo.getItemAt(AstroPixelProcessor.cropRatioCombo.getSelectedIndex());
            this.normalizeLights = false;
            if (AstroPixelProcessor.normalizeLightsCheckBox.isSelected()) {
                this.normalizeLights = true;
            } else {
                this.normalizeLights = false;
            }
            if (AstroPixelProcessor.autoStretchCheckBox.isSelected()) {
                this.autoStretch = true;
            } else {
                this.autoStretch = false;
            }
            this.autoCrop = false;
            // The composition mode and, below, the rejection mode are always set to the first
            // entry of their arrays, whatever the window shows.
            this.compositionMode = AstroPixelProcessor.compositionModes[0];
            String interpolationMethod = (String) AstroPixelProcessor.interpolationCombo.getItemAt(AstroPixelProcessor.interpolationCombo.getSelectedIndex());
            String orbitalSuffix = "";
            if (AstroPixelProcessor.nuosCheckBox.isSelected()) {
                orbitalSuffix = "-NUOS";
            }
            // the first two interpolation methods never take the suffix
            if (interpolationMethod.equals(AstroPixelProcessor.noSuffixMethods[0]) | interpolationMethod.equals(AstroPixelProcessor.noSuffixMethods[1])) {
                this.interpolationMethod = interpolationMethod;
            } else {
                // Any other method gets the suffix when the checkbox is ticked, so a method "M"
                // becomes "M-NUOS", and stays "M" otherwise.
                this.interpolationMethod = interpolationMethod + orbitalSuffix;
            }
            RegistrationCache.cachedRegistration = null;
            // The scale combo holds Float items, which are widened to double here.
            this.outputScale = ((Float) AstroPixelProcessor.outputScaleCombo.getItemAt(AstroPixelProcessor.outputScaleCombo.getSelectedIndex())).floatValue();
            this.canceled = false;
            this.registrationFailed = false;
            this.lastMessage = null;
            this.projectionType = (String) AstroPixelProcessor.projectionCombo.getItemAt(AstroPixelProcessor.projectionCombo.getSelectedIndex());

            double[][][] kernels = KernelBuilder.buildKernels();
            this.shiftMatrix = kernels[0];
            this.rotationMatrix = kernels[1];

            this.pendingOptions = null;
            this.rejectionMode = AstroPixelProcessor.rejectionModes[0];

            this.outputName = null;

            // The dialog is created before the light checks so the early-exit path below can close
            // it.
            this.progressDialog = new ProgressDialog(AstroPixelProcessor.mainFrame, "4) REGISTER: Saving registered lights...", "4) REGISTER: Saving registered lights...", true, null);

            // When a prompt is requested the preference is reloaded in the background; the rest of
            // this method does not wait for that load before submitting the task.
            if (saveDirectoryPrompt) {
                final CompletableFuture<Object[]> future = CompletableFuture.supplyAsync(() -> PreferenceStore.load("saveRegisteredFramesSource"));
                future.thenRunAsync(() -> {
                    try {
                        // get the data back from the supplier
                        Object[] data = future.get();
                        saveDirectory = (File) data[0];
                        saveDirectoryPrompt = (boolean) data[1];
                        
                        // now use the supplied data in this worker thread
                        if (!saveDirectoryPrompt && saveDirectory != null) {
                            String tipText = "<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n"
                                    + "Current Save Directory:<br><br><b>" + saveDirectory + "</b><br><br>"
                                    + "Click this button to choose where to save the registered frames.<br><br>\r\n"
                                    + "</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>";
                            SwingUtilities.invokeLater(() -> AstroPixelProcessor.saveDirectoryButton.setToolTipText(tipText));
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }    
                });
            }
            if (AppPreferences.resultTable == null) {
                this.lightsAvailable = false;
            } else {
                // Array clone copies only the outer array, so each row is still the same array
                // held by the results table.
                Object[][] lightsTable = (Object[][]) AppPreferences.resultTable.clone();
                this.allLightsRegistered = true;
                this.lightsAvailable = false;
                // Column 1 holds the frame's tag text and column 0 its enabled flag; only enabled
                // rows whose tag contains the light tag count, and each of those must also contain
                // " REG".
                for (int i = 0; i < lightsTable.length; i++) {
                    boolean isLightEnabled;
                    if (((String) lightsTable[i][1]).contains(AstroPixelProcessor.lightTag[0])) {
                        isLightEnabled = (boolean) lightsTable[i][0];
                        if (isLightEnabled) {
                            this.lightsAvailable = true;
                            if (!((String) lightsTable[i][1]).contains(" REG")) {
                                allLightsRegistered = false;
                            }
                        }
                    }
                }
                // Either warning ends the method: the dialog is closed, the busy state left and no
                // save task is submitted.
                if (this.lightsAvailable == false) {
                    JTextArea messageField = new JTextArea();
                    messageField.setEditable(false);
                    messageField.setFont(AstroPixelProcessor.textAreaFont);
                    messageField.setBackground(Color.DARK_GRAY);
                    messageField.setForeground(new Color(204, 255, 255));
                    messageField.append(System.lineSeparator() + System.lineSeparator());
                    messageField.append("No light frames are available, so I can't save any registered frames");
                    messageField.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, messageField, "No lights available", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.appIcon);
                    messageField = null;
                }
                if (this.allLightsRegistered == false) {
                    JTextArea messageField = new JTextArea();
                    messageField.setEditable(false);
                    messageField.setFont(AstroPixelProcessor.textAreaFont);
                    messageField.setBackground(Color.DARK_GRAY);
                    messageField.setForeground(new Color(204, 255, 255));
                    messageField.append(System.lineSeparator() + System.lineSeparator());
                    messageField.append("Please register all light frames before saving the registered frames");
                    messageField.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, messageField, "Register all lights", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.appIcon);
                    messageField = null;
                }
                lightsTable = null;
                // Closing the dialog and switching the busy state back leaves the window ready for
                // another attempt without a task being created.
                if (this.lightsAvailable == false || this.allLightsRegistered == false) {
                    progressDialog.finish();
                    AppPreferences.processingRunning = false;
                    BusyStateSwitcher.switchBusyState(true, false, false, true, false);
                    return;
                }
            }

            // The chosen settings go to the console before the task starts, giving a record of
            // each run's options.
            String settings = "4) REGISTER: saving registered frames with settings:" 
                    + System.lineSeparator()                
                    + "4) REGISTER: saving registered frames: compostion mode: " + compositionMode 
                    + System.lineSeparator()        
                    + "4) REGISTER: saving registered frames: interpolation method: " + this.interpolationMethod                  
                    + System.lineSeparator()
                    + "4) REGISTER: saving registered frames: scale: " + outputScale
                    + System.lineSeparator()    
                    + "4) REGISTER: saving registered frames: projection: " + projectionType;
            ConsolePanel.writeLine(settings);    
            // The task receives this panel so it can read the option fields gathered above.
            saveTask = new RegistrationSaveTask(this);
            // The listener is attached before submission so no progress event from the task is
            // missed.
            saveTask.addPropertyChangeListener(this);
            // The task runs on the shared executor; this method returns without waiting for it.
            AppPreferences.executor.submit(saveTask);
        }
    }    
}
