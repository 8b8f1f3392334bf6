/*
 * Runs the registration step from a Swing panel. A startAlignment action copies every registration
 * setting from the main window's controls into fields, confirms mosaic and projection choices
 * through dialogs, may ask for focal length and pixel size, and then submits a RegistrationWorker
 * to the shared executor with this panel as its progress listener. propertyChange passes the
 * worker's progress to a ProgressDialog and cancels the worker when that dialog is cancelled. The
 * static updateResults later rewrites the result columns of the shared results table from the
 * per-frame details and warns when frames failed. Static size fields, reset by resetKernel and
 * enlarged by growKernel, set the search reach of findOffset, which finds the sub-pixel shift
 * between two star patches; convolve is a border-aware square-kernel filter.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One instance is the listener for both the start action and the worker's property changes, so it
 * owns the worker and progress dialog of the current run. The many package-private fields further
 * down are the settings snapshot that actionPerformed fills from the controls on each run.
 */
public class RegistrationPanel extends JPanel implements ActionListener, PropertyChangeListener {

    /**
     * Replaced by a new worker on every start action; propertyChange uses it to check completion
     * and to cancel it.
     */
    public RegistrationWorker registrationWorker;
    /**
     * Static, so shared by every instance; reset to false at the start of each run.
     */
    public static boolean cancelRequested;
    /**
     * Reset to false at each start and set to true by updateResults whenever it shows either
     * failure warning.
     */
    public static boolean failureReported;
    public static String lastMessage;
    /**
     * Holds the boolean returned by BusyStateSwitcher.switchBusyState when a run starts.
     */
    boolean alignmentReady;
    /**
     * Recomputed on each run: true only when at least one row marked as a light is also selected
     * in column 0.
     */
    boolean hasLights;

    /**
     * Static flag cleared at the start of every run.
     */
    protected static boolean alignmentPending;
    /**
     * Created fresh for each run before the worker exists, so propertyChange always finds the
     * dialog of the current run.
     */
    protected ProgressDialog progressDialog;

    /**
     * Does nothing unless the command is startAlignment and the shared results table exists.
     * Otherwise the order is fixed: reset flags, clear the table and detail caches, read every
     * control into fields, run the mosaic and projection dialogs, scan the selected lights, ask
     * for calibration values if needed, and finally submit the worker. The worker is submitted in
     * every such case; a cancelled dialog, unparsable calibration input or an empty light list
     * only set userDeclined or hasLights.
     */
    @Override
    public void actionPerformed(final ActionEvent event) {

        if ("startAlignment".equals(event.getActionCommand())) {
            if (AppPreferences.resultTable != null) {
                // Puts every pipeline flag into the registration state: registration and alignment
                // on, analysis off, and the cancel, failure, stars-done and analysis-done flags of
                // a previous run cleared, so nothing from the last run carries into this one.
                alignmentPending = false;
                ProcessingOptions.registrationEnabled = true;
                ProcessingOptions.analysisEnabled = false;
                ModeSettings.alignmentEnabled = true;
                ModeSettings.starAnalysisMode = false;
                cancelRequested = false;
                failureReported = false;
                SessionFlags.starsDone = false;
                SessionFlags.analysisDone = false;
                userDeclined = false;
                AppPreferences.logStep(new String("4) REGISTER"));
                AppPreferences.clearResults();
                alignmentReady = BusyStateSwitcher.switchBusyState(
                  false,
                  false,
                  false,
                  true,
                  true
                );
                AppPreferences.refreshResults();
                // Dropping both detail caches turns updateResults into a no-op until new details
                // are stored, because it returns at once while resultDetails is null.
                AppPreferences.resultDetails = null;
                AppPreferences.cachedDetails = null;
                // Built before any control is read or dialog shown, and before the worker is
                // created, so the worker's first progress event always has a dialog to update.
                progressDialog = new ProgressDialog(
                  AstroPixelProcessor.mainFrame,
                  "4) REGISTER",
                  "4) REGISTER: performing registration based on star analysis results",
                  true,
                  AstroPixelProcessor.cancelListener
                );

                // Copied once per run; the mosaic question below may clear it, and unticks the
                // check box too so control and field agree.
                if (AstroPixelProcessor.sameCameraCheckBox.isSelected()) {
                    sameCameraOptics = true;
                } else {
                    sameCameraOptics = false;
                }

                // Static, so updateResults, which runs without an instance, can read it; when true
                // it later forces the registration mode to the fourth entry of registrationModes.
                if (AstroPixelProcessor.registrationDisabledBox.isSelected()) {
                    registrationDisabled = true;
                } else {
                    registrationDisabled = false;
                }

                // The literal entry "no distortion model" is the sentinel for no model; any other
                // entry name is passed to DistortionModelLoader.
                distortionModelName = (String)AstroPixelProcessor.distortionModelCombo.getItemAt(
                    AstroPixelProcessor.distortionModelCombo.getSelectedIndex()
                );
                if (distortionModelName.equals("no distortion model")) {
                    distortionMatrix = null;
                    distortionParams = null;
                    hasDistortionModel = false;
                } else {
                    // The loader returns a two-element array with the matrix at index 0 and the
                    // parameter vector at index 1; the casts throw ClassCastException if other
                    // types come back.
                    Object[] loaded = DistortionModelLoader.load(distortionModelName);
                    distortionMatrix = (double[][])loaded[0];
                    distortionParams = (double[])loaded[1];
                    loaded = null;
                    hasDistortionModel = true;
                }

                if (AstroPixelProcessor.flipXYBox.isSelected()) {
                    flipXY = true;
                } else {
                    flipXY = false;
                }

                // A loaded model only counts when same camera and optics is on. The matrix and
                // parameters stay loaded even when the flag is cleared here, so
                // hasDistortionModel, not the arrays, tells whether a model applies.
                if (sameCameraOptics == false) {
                    hasDistortionModel = false;
                }

                // A usable model wins over dynamic distortion correction. Example: model chosen,
                // same camera on and box ticked gives dynamicDistortion false; the same with same
                // camera off clears hasDistortionModel above and gives dynamicDistortion true.
                if (AstroPixelProcessor.dynamicDistortionBox.isSelected() && hasDistortionModel == false) {
                    dynamicDistortion = true;
                } else {
                    dynamicDistortion = false;
                }

                // Spinners hold whole thousandths, so a value of 250 becomes 0.25. The cast to
                // Integer throws if a spinner model returns another number type.
                toleranceX = 
                  (double)(Integer)AppPreferences.tolerances.xSpinner.getValue() / 1000.0d;
                toleranceY = 
                  (double)(Integer)AppPreferences.tolerances.ySpinner.getValue() / 1000.0d;
                toleranceRotation = 
                  (double)(Integer)AppPreferences.tolerances.rotationSpinner.getValue() / 1000.0d;

                if (AstroPixelProcessor.useStarMatchingBox.isSelected()) {
                    useStarMatching = true;
                } else {
                    useStarMatching = false;
                }
                
                if (AstroPixelProcessor.flipDescriptorsBox.isSelected()) {
                    flipDescriptors = true;
                } else {
                    flipDescriptors = false;
                }

                // Combo selections are read as getItemAt(getSelectedIndex()), i.e. the currently
                // selected item.
                analysisMode = (String)AstroPixelProcessor.analysisModeCombo.getItemAt(
                    AstroPixelProcessor.analysisModeCombo.getSelectedIndex()
                );

                matchMethod = (String)AstroPixelProcessor.matchMethodCombo.getItemAt(
                    AstroPixelProcessor.matchMethodCombo.getSelectedIndex()
                );
                
                if (AstroPixelProcessor.useStarAnalysisBox.isSelected()) {
                    useStarAnalysis = true;
                } else {
                    useStarAnalysis = false;
                }

                registrationActive = true;
                // buildKernels returns a pair: index 0 becomes shiftMatrix and index 1
                // rotationMatrix; the local reference is dropped right after.
                double[][][] kernelPair = KernelBuilder.buildKernels();
                shiftMatrix = kernelPair[0];
                rotationMatrix = kernelPair[1];
                kernelPair = null;
                useSubPixel = false;

                if (AstroPixelProcessor.useSubPixelBox.isSelected()) {
                    useSubPixel = true;
                } else {
                    useSubPixel = false;
                }

                // Defaults to false and becomes true only when the box is ticked; useFilter and
                // useSmoothing below follow the same pattern.
                useAutoScale = false;
                if (AstroPixelProcessor.useAutoScaleBox.isSelected()) {
                    useAutoScale = true;
                }

                // Casting the Object item to double unboxes it as a Double, so this combo must
                // hold Double items; an Integer item would throw ClassCastException. sigma and
                // threshold below follow the same rule.
                dynamicStep = 
                  (double)AstroPixelProcessor.dynamicStepCombo.getItemAt(
                    AstroPixelProcessor.dynamicStepCombo.getSelectedIndex()
                );

                useFilter = false;
                if (AstroPixelProcessor.useFilterBox.isSelected()) {
                    useFilter = true;
                }

                sigma = 
                  (double)AstroPixelProcessor.sigmaCombo.getItemAt(
                    AstroPixelProcessor.sigmaCombo.getSelectedIndex()
                  );

                useSmoothing = false;
                if (AstroPixelProcessor.useSmoothingBox.isSelected()) {
                    useSmoothing = true;
                }

                threshold = 
                  (double)AstroPixelProcessor.thresholdCombo.getItemAt(
                    AstroPixelProcessor.thresholdCombo.getSelectedIndex()
                  );

                // Runs before the search starts so every run begins at the smallest size: with
                // initStage 0, levelCount becomes 1, pixelStep 10, radius 1, halfSpan 1 and
                // windowSize 3.
                resetKernel();
                analysisReady = true;

                
                // The int cast unboxes an Integer item, so the star target and scale stop combos
                // must hold Integer values.
                starTarget = 
                  (int)AstroPixelProcessor.starTargetCombo.getItemAt(
                    AstroPixelProcessor.starTargetCombo.getSelectedIndex()
                  );

                scaleStop = 
                  (int)AstroPixelProcessor.scaleStopCombo.getItemAt(
                    AstroPixelProcessor.scaleStopCombo.getSelectedIndex()
                  );

                registrationMode = 
                  (String)AstroPixelProcessor.registrationModeCombo.getItemAt(
                    AstroPixelProcessor.registrationModeCombo.getSelectedIndex()
                  );

                // Disabling registration overrides whatever mode was chosen with the fourth mode
                // entry, which updateResults also reports as "registration disabled".
                if (registrationDisabled == true) {
                    registrationMode = AstroPixelProcessor.registrationModes[3];
                }

                recheckNeeded = false;
                // Entry 1 of registrationModes is the mosaic mode, going by the dialog texts
                // below. Its three questions are asked only when no light row already has both
                // resultFlags columns 6 and 8 set.
                if (registrationMode.equals(AstroPixelProcessor.registrationModes[1])) {
                    boolean hasMosaicData = false;
                    // Scans light rows (column 1 contains the first light tag) for one with flags
                    // 6 and 8 both true; the first match ends the scan. A null table or flag array
                    // counts as no such data.
                    if (AppPreferences.resultTable != null && AppPreferences.resultFlags != null) {
                        for (int i = 0; i < AppPreferences.resultTable.length; ++i) {
                            if (((String)AppPreferences.resultTable[i][1]).contains(AstroPixelProcessor.lightTag[0]) == true && 
                                (boolean)AppPreferences.resultFlags[i][6] == true && 
                                (boolean)AppPreferences.resultFlags[i][8] == true
                            ) {
                                hasMosaicData = true;
                                break;
                            }
                        }
                    }

                    // offer to disable "same camera and optics"
                    if (hasMosaicData == false) {
                        // no mosaic data detected
                        if (sameCameraOptics == true) {

                            // The dialog body is a read-only dark text area in the application
                            // font; each of the three mosaic questions builds its body the same
                            // way.
                            int response;
                            final String questionTitle = "disable \"same camera and optics\"?";
                            final JTextArea display = new JTextArea();
                            display.setMargin(new Insets(5, 5, 5, 5));
                            display.setEditable(false);
                            display.setFont(AstroPixelProcessor.textAreaFont);
                            display.setBackground(Color.DARK_GRAY);
                            display.setForeground(new Color(204, 255, 255));
                            
                            display.append("You are starting the mosaic registration mode, " + 
                                System.lineSeparator() +
                                "with \"same camera and optics\" enabled." + 
                                System.lineSeparator() + System.lineSeparator() +
                                "If you are registering previously created mosaic panels" +
                                System.lineSeparator() +
                                "or data that was already registered by APP or another application" + 
                                System.lineSeparator() +
                                "you need to have this disabled." + 
                                System.lineSeparator() + System.lineSeparator() + 
                                "Do you want to disable \"same camera and optics\" ?"
                            );

                            // YES_NO_CANCEL returns 0, 1 or 2; closing the window returns -1,
                            // which matches none of the branches below and therefore acts like No.
                            response = JOptionPane.showConfirmDialog(
                                AstroPixelProcessor.mainFrame, 
                                display, 
                                questionTitle, 
                                JOptionPane.YES_NO_CANCEL_OPTION, 
                                JOptionPane.WARNING_MESSAGE, 
                                AstroPixelProcessor.appIcon
                            );

                            // Yes unticks the box and also clears hasDistortionModel, matching the
                            // earlier rule that a model needs same camera and optics. Cancel only
                            // records userDeclined; the remaining questions are still asked.
                            if (response == 0) {
                                // yes   (disable same camera and optics)
                                AstroPixelProcessor.sameCameraCheckBox.setSelected(false);
                                sameCameraOptics = false;
                                hasDistortionModel = false;
                            } else if (response == 1) {
                                // no   (leave same camera and optics )
                            } else if (response == 2) {
                                // cancel
                                userDeclined = true;
                            }
                        }
                    }

                    // offer to increase scale stop ?
                    if (hasMosaicData == false && scaleStop < 10) {
                        // no mosaic data detected
                        // scale stop is lower than 10, which might lead to mosaic alignment errors
                        // offer to increase to 10 ?
                        int response;
                        // Asked only when no mosaic data exists and scaleStop is below 10,
                        // whatever the answer to the previous question was.
                        final String questionTitle = "Increase \"scale stop\" for mosaic mode?";
                        final JTextArea display = new JTextArea();
                        display.setMargin(new Insets(5, 5, 5, 5));
                        display.setEditable(false);
                        display.setFont(AstroPixelProcessor.textAreaFont);
                        display.setBackground(Color.DARK_GRAY);
                        display.setForeground(new Color(204, 255, 255));
                        display.append("You are starting the mosaic registration mode, " + 
                            System.lineSeparator() +
                            "with possibly a too low \"scale stop\" value." + 
                            System.lineSeparator() + System.lineSeparator() +
                            "A higher \"scale stop\" value corresponds to a " +
                            System.lineSeparator() +
                            "lower overlap % between the mosaic panels." + 
                            System.lineSeparator() + System.lineSeparator() + 
                            "For 10% overlap between the mosaic panels, " +
                            System.lineSeparator() +
                            "you need at least a \"scale stop\" of 10." + 
                            System.lineSeparator() + System.lineSeparator() + 
                            "Do you want to increase the \"scale stop\" to at least 10?"
                        );

                        response = JOptionPane.showConfirmDialog(
                            AstroPixelProcessor.mainFrame, 
                            display, 
                            questionTitle, 
                            JOptionPane.YES_NO_CANCEL_OPTION, 
                            JOptionPane.WARNING_MESSAGE, 
                            AstroPixelProcessor.appIcon
                        );

                        // Yes searches the combo for the item equal to 10, selects it and rereads
                        // scaleStop from the combo so field and control agree.
                        if (response == 0) {
                            // yes   (increase scale stop to 10 for mosaic registration mode )
                            int targetScaleStop = 10;
                            int selectedIndex = -1;
                            for (int i = 0; i < AstroPixelProcessor.scaleStopCombo.getItemCount(); ++i) {
                                if ((int)AstroPixelProcessor.scaleStopCombo.getItemAt(i) == targetScaleStop) {
                                    selectedIndex = i;
                                    break;
                                }
                            }

                            AstroPixelProcessor.scaleStopCombo.setSelectedIndex(selectedIndex);
                            scaleStop = 
                              (int)AstroPixelProcessor.scaleStopCombo.getItemAt(
                                AstroPixelProcessor.scaleStopCombo.getSelectedIndex()
                              );
                        } else if (response == 1) {
                            // no   (leave current scale stop)
                        } else if (response == 2) {
                            // cancel
                            userDeclined = true;
                        }
                    }

                    // offer to enable dynamic distortion if selected model is none
                    if (hasMosaicData == false && dynamicDistortion == false && hasDistortionModel == false) {
                        // no distortion model and dynamic distortion not enabled
                        // offer to enable dynamic distortion ?
                        int response;
                        // Evaluated after the first question, so answering Yes there clears
                        // hasDistortionModel and can make this question appear even though a model
                        // was chosen.
                        final String questionTitle = "enable \"dynamic distortion correction\"?";
                        final JTextArea display = new JTextArea();
                        display.setMargin(new Insets(5, 5, 5, 5));
                        display.setEditable(false);
                        display.setFont(AstroPixelProcessor.textAreaFont);
                        display.setBackground(Color.DARK_GRAY);
                        display.setForeground(new Color(204, 255, 255));
                        display.append("You are starting the mosaic registration mode, " + 
                            System.lineSeparator() +
                            "without \"dynamic distortion correction\"." + 
                            System.lineSeparator() + System.lineSeparator() +
                            "For almost all mosaics, you need this to be enabled" +
                            System.lineSeparator() +
                            "to get accurate registration." + 
                            System.lineSeparator() + System.lineSeparator() + 
                            "Do you want to enable \"dynamic distortion correction\" ?"
                        );

                        response = JOptionPane.showConfirmDialog(
                            AstroPixelProcessor.mainFrame, 
                            display, 
                            questionTitle, 
                            JOptionPane.YES_NO_CANCEL_OPTION, 
                            JOptionPane.WARNING_MESSAGE, 
                            AstroPixelProcessor.appIcon
                        );

                        // Yes ticks the box as well, so the control also shows dynamic distortion
                        // correction as enabled for later runs.
                        if (response == 0) {
                            // yes   (enable dynamic distortion )
                            AstroPixelProcessor.dynamicDistortionBox.setSelected(true);
                            dynamicDistortion = true;
                        } else if (response == 1) {
                            // no   (leave dynamic distortion correction disabled )
                        } else if (response == 2) {
                            // cancel
                            userDeclined = true;
                        }
                    }
                }

                // Computed after the mosaic questions, so a dynamic distortion just enabled there
                // counts. Example: box ticked, sentinel model name and dynamic distortion on gives
                // true; any other combination gives false.
                if (AstroPixelProcessor.noModelCheckBox.isSelected()) {
                    if (distortionModelName.equals("no distortion model") && dynamicDistortion) {
                        // no model and dynamic distortion
                        noModelDynamic = true;
                    } else {
                        noModelDynamic = false;
                    }
                } else {
                    noModelDynamic = false;
                }

                projectionModel = (String)AstroPixelProcessor.projectionModelCombo.getItemAt(
                    AstroPixelProcessor.projectionModelCombo.getSelectedIndex()
                );

                descriptorType = (String)AstroPixelProcessor.descriptorCombo.getItemAt(
                    AstroPixelProcessor.descriptorCombo.getSelectedIndex()
                );

                // The item is cast to Float, so the tolerance combo must hold Float values.
                matchTolerance = 
                  (Float)AstroPixelProcessor.toleranceCombo.getItemAt(
                    AstroPixelProcessor.toleranceCombo.getSelectedIndex()
                  );

                // if this is set to true, user will be asked for focal length and pixel size
                // to be used for camera calibration
                needsCameraCalibration = false;

                // Applies in the first two registration modes when the second projection model,
                // the calibrated projective one by the dialog text, is chosen. It needs dynamic
                // distortion correction or a usable model; with dynamic correction on, focal
                // length and pixel size are requested further down.
                if ((
                      registrationMode.equals(AstroPixelProcessor.registrationModes[0]) ||
                      registrationMode.equals(AstroPixelProcessor.registrationModes[1])
                    ) && projectionModel.equals(AstroPixelProcessor.projectionModels[1])) {
                    // calibrated projective model asked for registration
                    // checking : dynamic distortion correction is enabled
                    //            OR
                    //            a distortion model is selected
                    if ((dynamicDistortion | hasDistortionModel) != false) {
                        // dynamic distortion correction is enabled
                        // OR
                        // model is selected

                        if (dynamicDistortion) {
                            needsCameraCalibration = true;
                        } else if (!sameCameraOptics) {
                            noModelDynamic = false;
                        }
                    } else {
                        // no dynamic distortion correction and no camera profile
                        // displaying error messagebox and allow user to adjust settings
                        final JTextArea display = new JTextArea();
                        display.setMargin(new Insets(5, 5, 5, 5));
                        display.setEditable(false);
                        display.setFont(AstroPixelProcessor.textAreaFont);
                        display.setBackground(Color.DARK_GRAY);
                        display.setForeground(new Color(204, 255, 255));
                        display.append("Calibrated projective registration model is not possible!" + 
                            System.lineSeparator() + System.lineSeparator());

                        display.append("The calibrated projective registration model is only possible" + 
                            System.lineSeparator());
                        display.append("if dynamic distortion correction is enabled" + 
                            System.lineSeparator());
                        display.append("or if a camera profile is selected." + 
                            System.lineSeparator() + System.lineSeparator());
                        display.append("Projective registration model will be set and used if you click on OK." +
                            System.lineSeparator());
                        display.append("Click on Cancel to adjust the registration parameters."
                        );
                        // OK falls back to the first projection model and rereads it from the
                        // combo; Cancel records userDeclined, and the method still goes on to the
                        // light scan and the worker submission.
                        if (
                          JOptionPane.showConfirmDialog(
                            AstroPixelProcessor.mainFrame, 
                            display, 
                            "Calibrated projective registration model is not possible!", 
                            JOptionPane.OK_CANCEL_OPTION, 
                            JOptionPane.QUESTION_MESSAGE, 
                            AstroPixelProcessor.appIcon
                          ) == JOptionPane.OK_OPTION
                        ) {
                            // user clicked on ok button, resetting model choice to the first entry
                            AstroPixelProcessor.projectionModelCombo.setSelectedIndex(0);
                            projectionModel = (String)AstroPixelProcessor.projectionModelCombo.getItemAt(
                                AstroPixelProcessor.projectionModelCombo.getSelectedIndex()
                            );
                            userDeclined = false;
                        } else {
                            // user cancelled adjusting the parameters for the alignment
                            userDeclined = true;
                        }
                    }
                }

                // check whether all selected lights have star analysis results
                int selectedCount = 0;
                // Stays true only if every selected light row has " STAR" in column 1 and no "not
                // selected" in column 13; a single selected light failing either test sets it
                // false.
                boolean needsStarDescriptors = true;
                hasLights = false;
                if (AppPreferences.resultTable != null) {
                    for (int i = 0; i < AppPreferences.resultTable.length; ++i) {
                        if (((String)AppPreferences.resultTable[i][1]).contains(AstroPixelProcessor.lightTag[0]) == true) {
                            if ((boolean)AppPreferences.resultTable[i][0] == true) {
                                ++selectedCount;
                                hasLights = true;
                                if (
                                    ((String)AppPreferences.resultTable[i][1]).contains(" STAR") == true && 
                                    ((String)AppPreferences.resultTable[i][13]).contains("not selected") == false
                                ) {
                                } else {
                                    needsStarDescriptors = false;
                                }
                            }
                        }
                    }
                }

                // ask user for focal length & pixel size of the reference frame of the registration
                focalLengthScale = 0;
                // focalLengthScale stays 0 unless this prompt succeeds; it appears only when
                // calibrated projective registration runs with dynamic distortion correction.
                if (needsCameraCalibration == true) {
                    JTextField focalLengthField = new JTextField(6);
                    JTextField pixelSizeField = new JTextField(6);

                    // Elements 0 to 2 hold the info label and the two labelled input rows that
                    // JOptionPane stacks in the dialog.
                    Object message[] = new Object[4];
                    JLabel info = new JLabel(
                      "Please provide the following details for the reference frame (using only numbers):"
                    );
                    info.setFont(AstroPixelProcessor.textAreaFont);
                    message[0] = info;

                    // FOCAL LENGTH input & label
                    JPanel focalLengthPanel = new JPanel();
                    focalLengthPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 15));
                    JLabel focalLengthLabel = new JLabel("focal length(mm):");
                    focalLengthLabel.setFont(AstroPixelProcessor.textAreaFont);
                    focalLengthPanel.add(focalLengthLabel);
                    focalLengthPanel.add(focalLengthField);
                    message[1] = focalLengthPanel;

                    // PIXEL SIZE input & label
                    JPanel pixelSizePanel = new JPanel();
                    pixelSizePanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
                    JLabel pixelSizeLabel = new JLabel("pixel size(micron):");
                    pixelSizeLabel.setFont(AstroPixelProcessor.textAreaFont);
                    pixelSizePanel.add(pixelSizeLabel);
                    pixelSizePanel.add(pixelSizeField);
                    message[2] = pixelSizePanel;

                    if (JOptionPane.showConfirmDialog(
                          AstroPixelProcessor.mainFrame, 
                          message, 
                          "Initial camera calibration values",
                          JOptionPane.OK_CANCEL_OPTION, 
                          JOptionPane.QUESTION_MESSAGE, 
                          AstroPixelProcessor.appIcon
                        ) == JOptionPane.OK_OPTION
                    ) {
                        // ok button clicked
                        String focalLengthText = focalLengthField.getText();
                        // Whitespace is removed and commas become dots so both decimal styles
                        // parse: "1 000,5" becomes "1000.5". An empty field becomes "0" so
                        // parseDouble does not throw on it.
                        focalLengthText = focalLengthText.replaceAll("\\s","");
                        focalLengthText = focalLengthText.replaceAll(",",".");
                        if (focalLengthText.equals("")) {
                            focalLengthText = "0";
                        }
                        String pixelSizeText = pixelSizeField.getText();
                        pixelSizeText = pixelSizeText.replaceAll("\\s","");
                        pixelSizeText = pixelSizeText.replaceAll(",",".");
                        if (pixelSizeText.equals("")) {
                            pixelSizeText = "0";
                        }

                        try {
                            // Turns focal length in millimetres and pixel size in microns into a
                            // focal length in pixels: 1000 mm with 5 micron pixels gives 1000 *
                            // 1000 / 5 = 200000. Text that still does not parse resets the value
                            // to 0 and sets userDeclined.
                            focalLengthScale =
                                Double.parseDouble(focalLengthText) * 1000.0d / 
                                Double.parseDouble(pixelSizeText);
                        } catch (NumberFormatException nfex) {
                            focalLengthScale = 0;
                            userDeclined = true;
                        }
                    } else {
                        // cancel button clicked
                        userDeclined = true;
                    }
                }

                // Only informs the user; the method still goes on to submit the worker.
                if (hasLights == false) {
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "No lights available, so nothing to do");
                }

                // When some selected light lacks star results, the align button is briefly enabled
                // and clicked in code. doClick fires its action listeners on this thread before
                // returning, and a disabled button ignores the click, so it is disabled again only
                // afterwards.
                if (hasLights == true && needsStarDescriptors == false) {
                    AstroPixelProcessor.alignButton.setEnabled(true);
                    AstroPixelProcessor.alignButton.doClick();
                    AstroPixelProcessor.alignButton.setEnabled(false);
                }

                // The listener is attached before submission, so no progress event can fire before
                // this panel listens.
                registrationWorker = new RegistrationWorker(this);
                registrationWorker.addPropertyChangeListener(this);
                AppPreferences.executor.submit(registrationWorker);
            }
        }
    }

    /**
     * REGISTRATION TASK WORKER DIALOG - worker - PROPERTY CHANGE
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Only progress events are handled, with the new value taken as a whole percentage; 40
        // sets the dialog to 40 and appends "Completed 40% " plus a newline.
        if ("progress" == event.getPropertyName()) {
            int progress = (Integer)event.getNewValue();
            progressDialog.setProgress(progress);
            String message =
                String.format(
                    "Completed %d%% \n", progress);
            progressDialog.appendMessage(message);

            // Cancellation is checked only when a progress event arrives, so a cancel in the
            // dialog reaches the worker at its next progress report; cancel(true) also allows its
            // thread to be interrupted.
            if (progressDialog.isCancelled() || registrationWorker.isDone()) {
                if (progressDialog.isCancelled()) {
                    registrationWorker.cancel(true);
                } else {
                    if (registrationWorker.isDone()) {
                        // task completed
                    }
                }
            }

            message = null;
        }
    }

    // update the results table after registration
    public static void updateResults() {

        if (
          AppPreferences.resultDetails != null && 
          AppPreferences.resultFlags != null
        ) {
            boolean registrationFailure = false;
            boolean starsFailed = false;
            double maxValue = 0.0d;
            NumberFormat df = new DecimalFormat("0.00");
            // Starts from the mode in the combo but is replaced by the mode stored at index 14 of
            // a frame's result list, for frames with flag 6 and detail 4 set; when several frames
            // carry one, the last frame's value wins.
            String registrationModeString = 
              (String)AstroPixelProcessor.registrationModeCombo.getItemAt(
                AstroPixelProcessor.registrationModeCombo.getSelectedIndex()
              );
            for (int i = 0; i < AppPreferences.resultDetails.length; ++i) {
                if ((boolean)AppPreferences.resultFlags[i][6] == true) {
                    if ((boolean)AppPreferences.resultDetails[i][0][4] == true) {
                        Object[] resultsList = 
                          (Object[])AppPreferences.resultDetails[i][0][8];
                        if (resultsList != null) {
                            if (resultsList[14] != null) {
                                registrationModeString = (String)resultsList[14];
                            }
                            resultsList = null;
                        }
                    }
                }
            }

            // Each row falls into one case: non-light rows are blanked; light rows with flag 6
            // false, or with detail 4 false, get "registration failed" when selected and "not
            // selected" otherwise; the rest get mode-dependent text in column 14 plus star values.
            for (int i = 0; i < AppPreferences.resultTable.length; ++i) {
                if (((String)AppPreferences.resultTable[i][1]).contains(AstroPixelProcessor.lightTag[0]) == true) {
                    if ((boolean)AppPreferences.resultFlags[i][6] == true) {
                        if ((boolean)AppPreferences.resultDetails[i][0][4] == true) {
                            // Comet mode, the third mode entry, prints the negated comet offsets
                            // for the row and appends the RMS text only when star analysis is
                            // enabled.
                            if (
                              registrationModeString.equals(
                                AstroPixelProcessor.registrationModes[2]
                              )
                            ) {
                                // display comet registration details in results table
                                if (AppPreferences.resultDetails[i][0][8] != null) {
                                    // Detail index 8 holds the comet list; its index 15, when
                                    // present, is a per-frame table whose entries hold x at 0, y
                                    // at 1 and a boolean at 2 that gates display.
                                    Object[] cometRegistrationList = 
                                      (Object[])AppPreferences.resultDetails[i][0][8];

                                    if (cometRegistrationList[15] != null) {
                                        Object[][] sequenceData = (Object[][])cometRegistrationList[15];
                                        
                                        // determining decimal format from the largest offset
                                        if (i == 0) {
                                            // The pattern is chosen once, while handling row 0,
                                            // from the largest positive offset among entries with
                                            // a true flag; later rows reuse it, and if row 0 never
                                            // gets here df keeps its initial "0.00" pattern.
                                            // Example: a largest offset of 42.3 selects "00.0", so
                                            // 5.04 prints as "05.0".
                                            for (int k = 0; k < sequenceData.length; ++k) {
                                                if ((boolean)sequenceData[k][2] == true) {
                                                    if ((double)sequenceData[k][0] > maxValue) {
                                                        maxValue = (double)sequenceData[k][0];
                                                    }
                                                    if ((double)sequenceData[k][1] > maxValue) {
                                                        maxValue = (double)sequenceData[k][1];
                                                    }
                                                }
                                            }
                                            if (maxValue < 10.0d) {
                                                df = new DecimalFormat("0.0");
                                            } else if (maxValue >= 10.0d && maxValue < 100.0d) {
                                                // between 10 and 100
                                                df = new DecimalFormat("00.0");
                                            } else if (maxValue >= 100.0d && maxValue < 1000.0d) {
                                                // between 100 and 1000
                                                df = new DecimalFormat("000.0");
                                            } else if (maxValue >= 1000.0d && maxValue < 10000.0d) {
                                                // between 1000 and 10000
                                                df = new DecimalFormat("0000.0");
                                            } else {
                                                df = new DecimalFormat("0.0");
                                            }
                                        }

                                        // Each branch adds an explicit + to non-negative values
                                        // because DecimalFormat prints only the minus sign. With
                                        // pattern "0.0", stored (-3.2, 1.5) negates to (3.2, -1.5)
                                        // and prints "Comet dX: +3.2 dY: -1.5". Both zero prints
                                        // two spaces in place of signs; the last else covers a
                                        // zero paired with a negative value.
                                        if (starAnalysisDisabled == true) {
                                            // star analysis disabled, no RMS shown
                                            if ((boolean)sequenceData[i][2] == true) {
                                                if (-(double)sequenceData[i][0] == 0.0d && -(double)sequenceData[i][1] == 0.0d) {
                                                    AppPreferences.resultTable[i][14] = "Comet dX:  " + df.format(0) + 
                                                    " dY:  " + df.format(0);
                                                } else {
                                                    if (-(double)sequenceData[i][0] >= 0.0d && 
                                                        -(double)sequenceData[i][1] >= 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: +" + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: +" + df.format(-(double)sequenceData[i][1]);
                                                    } else if (-(double)sequenceData[i][0] < 0.0d && 
                                                               -(double)sequenceData[i][1] > 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: " + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: +" + df.format(-(double)sequenceData[i][1]);
                                                    } else if (-(double)sequenceData[i][0] > 0.0d && 
                                                               -(double)sequenceData[i][1] < 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: +" + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: " + df.format(-(double)sequenceData[i][1]);
                                                    } else if (-(double)sequenceData[i][0] < 0.0d && 
                                                               -(double)sequenceData[i][1] < 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: " + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: " + df.format(-(double)sequenceData[i][1]);
                                                    } else {
                                                        AppPreferences.resultTable[i][14] = 
                                                        "Comet dX: " + df.format(-(double)sequenceData[i][0]) + 
                                                        " dY: " + df.format(-(double)sequenceData[i][1]);
                                                    }
                                                }
                                            }
                                        } else {
                                            // star analysis not disabled, so RMS is appended
                                            if ((boolean)sequenceData[i][2] == true) {
                                                // Same sign rules as above, with the row's RMS text
                                                // from detail index 5 appended after "  -  RMS: ".
                                                if (-(double)sequenceData[i][0] == 0.0d && -(double)sequenceData[i][1] == 0.0d) {
                                                    AppPreferences.resultTable[i][14] = "Comet dX:  " + df.format(0) + 
                                                    " dY:  " + df.format(0) +  "  -  RMS: " + (String)AppPreferences.resultDetails[i][0][5];
                                                } else {
                                                    if (-(double)sequenceData[i][0] >= 0.0d && 
                                                        -(double)sequenceData[i][1] >= 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: +" + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: +" + df.format(-(double)sequenceData[i][1]) +
                                                            "  -  RMS: " + (String)AppPreferences.resultDetails[i][0][5];
                                                    } else if (-(double)sequenceData[i][0] < 0.0d && 
                                                               -(double)sequenceData[i][1] > 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: " + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: +" + df.format(-(double)sequenceData[i][1]) +
                                                            "  -  RMS: " + (String)AppPreferences.resultDetails[i][0][5];
                                                    } else if (-(double)sequenceData[i][0] > 0.0d && 
                                                               -(double)sequenceData[i][1] < 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: +" + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: " + df.format(-(double)sequenceData[i][1]) +
                                                            "  -  RMS: " + (String)AppPreferences.resultDetails[i][0][5];
                                                    } else if (-(double)sequenceData[i][0] < 0.0d && 
                                                               -(double)sequenceData[i][1] < 0.0d
                                                    ) {
                                                        AppPreferences.resultTable[i][14] = 
                                                            "Comet dX: " + df.format(-(double)sequenceData[i][0]) + 
                                                            " dY: " + df.format(-(double)sequenceData[i][1]) +
                                                            "  -  RMS: " + (String)AppPreferences.resultDetails[i][0][5];
                                                    } else {
                                                        AppPreferences.resultTable[i][14] = 
                                                        "Comet dX: " + df.format(-(double)sequenceData[i][0]) + 
                                                        " dY: " + df.format(-(double)sequenceData[i][1]) +
                                                        "  -  RMS: " + (String)AppPreferences.resultDetails[i][0][5];
                                                    }
                                                }
                                            }
                                        }
                                        sequenceData = null;
                                    }
                                    cometRegistrationList = null;
                                }
                            } else if (registrationDisabled == true || 
                                registrationModeString.equals(
                                    AstroPixelProcessor.registrationModes[3]
                                )
                            ) {
                                // Both the static registrationDisabled flag and a stored
                                // fourth-mode string lead to this text.
                                AppPreferences.resultTable[i][14] = "registration disabled";
                            } else {
                                // update registration values in results table
                                AppPreferences.resultTable[i][14] = (String)AppPreferences.resultDetails[i][0][5];
                            }

                            // update star analysis resultTable
                            if (starAnalysisDisabled) {
                                // With star analysis disabled, three columns get a fixed text and
                                // column 13 shows flag 1 formatted in place of a quality value.
                                AppPreferences.resultTable[i][6] = "star analysis disabled";
                                AppPreferences.resultTable[i][11] = "star analysis disabled";
                                AppPreferences.resultTable[i][12] = "star analysis disabled";
                                AppPreferences.resultTable[i][13] = 
                                  AstroPixelProcessor.valueFormat.format(AppPreferences.resultFlags[i][1]);
                            } else {
                                
                                // Column 13 shows the quality at detail index 12; column 11 lists
                                // the first two values of the star array at flag 2 and column 12
                                // that array's RMS from RmsCalculator.
                                double quality = (double)AppPreferences.resultDetails[i][0][12];
                                AppPreferences.resultTable[i][13] = AstroPixelProcessor.valueFormat.format(quality);

                                float[] tmpStarArray = (float[])AppPreferences.resultFlags[i][2];
                                float tmpStarRms = RmsCalculator.rms(tmpStarArray);
                                AppPreferences.resultTable[i][11] = AstroPixelProcessor.valueFormat.format(tmpStarArray[0]) +
                                  " " + AstroPixelProcessor.valueFormat.format(tmpStarArray[1]);
                                AppPreferences.resultTable[i][12] = AstroPixelProcessor.valueFormat.format(tmpStarRms);
                                tmpStarArray = null;

                                // When registration ran, the first two shift values at detail
                                // index 13 and their RMS are appended after " -- ", so column 11
                                // reads "a b -- c d" with a and b from the star array and c and d
                                // from the shift array.
                                if (!registrationDisabled) {
                                    double[] tmpShiftArray = (double[])AppPreferences.resultDetails[i][0][13];
                                    float tmpShiftRms = RmsCalculator.rms(tmpShiftArray);
                                    AppPreferences.resultTable[i][11] = AppPreferences.resultTable[i][11] + " -- " +
                                      AstroPixelProcessor.valueFormat.format(tmpShiftArray[0]) +
                                      " " + AstroPixelProcessor.valueFormat.format(tmpShiftArray[1]);

                                    AppPreferences.resultTable[i][12] = AppPreferences.resultTable[i][12] + " -- " +
                                      AstroPixelProcessor.valueFormat.format(tmpShiftRms);
                                    tmpShiftArray = null;

                                    // Column 6 joins flag 0 and detail 14 in shortFormat with a
                                    // space; without registration only flag 0 is shown.
                                    AppPreferences.resultTable[i][6] = 
                                      AstroPixelProcessor.shortFormat.format(AppPreferences.resultFlags[i][0]) +
                                      " " + AstroPixelProcessor.shortFormat.format(AppPreferences.resultDetails[i][0][14]);
                                } else {
                                    AppPreferences.resultTable[i][6] = 
                                      AstroPixelProcessor.shortFormat.format(AppPreferences.resultFlags[i][0]);
                                }
                            }
                        } else {
                            // Selected frames without a successful result count as failures for
                            // the warning below; unselected ones only get "not selected".
                            if ((boolean)AppPreferences.resultTable[i][0] == true) {
                                // selected frame, registration failed - set error
                                AppPreferences.resultTable[i][14] = "registration failed";
                                registrationFailure = true;
                            } else {
                                AppPreferences.resultTable[i][14] = "not selected";
                            }
                            
                        }
                    } else {
                        // Flag 6 false on a selected light raises the star-analysis warning, not
                        // the registration one, although column 14 shows the same text.
                        if ((boolean)AppPreferences.resultTable[i][0] == true) {
                            // star analysis failed - set error
                            AppPreferences.resultTable[i][14] = "registration failed";
                            starsFailed = true;
                        } else {
                            AppPreferences.resultTable[i][14] = "not selected";
                        }
                    }
                } else {
                    // Non-light rows are blanked in every result column this method writes.
                    AppPreferences.resultTable[i][6] = "-";
                    AppPreferences.resultTable[i][11] = "-";
                    AppPreferences.resultTable[i][12] = "-";
                    AppPreferences.resultTable[i][13] = "-";
                    AppPreferences.resultTable[i][14] = "-";
                }

                // Columns 7 to 10 are reset for every row, light or not, after the case above has
                // run.
                AppPreferences.resultTable[i][7] = "-";
                AppPreferences.resultTable[i][8] = "-";
                AppPreferences.resultTable[i][9] = "-";
                AppPreferences.resultTable[i][10] = "-";
            }
            // Only one warning is shown: a registration failure takes precedence over a
            // star-analysis failure. Either one sets failureReported.
            if (registrationFailure) {
                failureReported = true;
                JTextArea sb = new JTextArea();
                sb.append(System.lineSeparator() + System.lineSeparator());
                sb.append("Registration failed on some of the frames !" + System.lineSeparator() +
                  System.lineSeparator()
                );
                sb.append("Possible solutions for a successfull registration are:" + System.lineSeparator() +
                  System.lineSeparator()
                );
                sb.append("- increase the automatic #stars target in 3) ANALYSE STARS" + System.lineSeparator());
                sb.append("- disable same camera and optics (if enabled)" + System.lineSeparator());
                sb.append("- try different pattern recognition descriptors" + System.lineSeparator());
                sb.append("- increase the scale stop level" + System.lineSeparator());
                sb.append("  especially if you have data of different image scales or" + System.lineSeparator());
                sb.append("  with little overlap between the frames" + System.lineSeparator());
                sb.append("- enable flip descriptors in X/Y" + System.lineSeparator());
                sb.append("  if you need to register data from different telescopes" + System.lineSeparator() +
                  System.lineSeparator()
                );
                // The warning text is assembled in a JTextArea and handed to WarningDialog; it
                // lists settings the user can change before retrying.
                new WarningDialog().showWarning(sb);
                sb = null;
            } else {
                if (starsFailed & !registrationFailure) {
                    failureReported = true;
                    JTextArea sb = new JTextArea();
                    sb.append(System.lineSeparator() + System.lineSeparator());
                    sb.append("Star analysis failed on some of the frames !" + System.lineSeparator() +
                      System.lineSeparator()
                    );
                    sb.append("Please check the problematic frames for any artefacts." + System.lineSeparator() +
                      System.lineSeparator()
                    );
                    sb.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() +
                        "and if the frames do contain stars," + System.lineSeparator()
                    );
                    
                    sb.append("please report this problem to support at " +
                      System.lineSeparator() + System.lineSeparator()
                    );
                    sb.append("support@vendor.example" +
                        System.lineSeparator() +
                        System.lineSeparator()
                    );
                    new WarningDialog().showWarning(sb);
                    sb = null;
                }
            }

            registrationModeString = null;
            df = null;

            // Logged on every call that gets past the null check, whether or not frames failed.
            ConsolePanel.writeLine("4) REGISTER: received all results");
        }
    }

    /**
     * True only when a named model loaded and same camera and optics stayed on; a Yes to the first
     * mosaic question clears it.
     */
    boolean hasDistortionModel;
    /**
     * Loaded per run from the selected model; set to null only when the sentinel entry is chosen.
     */
    double[][] distortionMatrix;
    double[] distortionParams;
    /**
     * Set only for calibrated projective registration with dynamic distortion correction; it
     * decides whether the focal length prompt appears.
     */
    boolean needsCameraCalibration;
    /**
     * Focal length in pixels from the prompt, or 0 when not asked, cancelled or unparsable.
     */
    double focalLengthScale;
    /**
     * Records a Cancel in a dialog or unparsable calibration text; the method still submits the
     * worker afterwards.
     */
    boolean userDeclined;

    // registration parameters
    String registrationMode;
    String projectionModel;
    boolean sameCameraOptics;
    boolean dynamicDistortion;
    private String distortionModelName;
    /**
     * True only when the no-model box is ticked, no model is named and dynamic distortion
     * correction is on.
     */
    boolean noModelDynamic;
    boolean flipXY;
    String descriptorType;
    Float matchTolerance;
    int starTarget;
    /**
     * Read from the combo; in mosaic mode without mosaic data the user may raise values below 10
     * to 10.
     */
    int scaleStop;
    /**
     * Spinner value divided by 1000, as are the y and rotation tolerances below.
     */
    double toleranceX;
    double toleranceY;
    double toleranceRotation;
    boolean useStarMatching;
    boolean flipDescriptors;
    String analysisMode;
    String matchMethod;
    boolean useStarAnalysis;
    boolean registrationActive;
    double[][] shiftMatrix;
    double[][] rotationMatrix;
    boolean useSubPixel;
    boolean useAutoScale;
    double dynamicStep;
    boolean useFilter;
    double sigma;
    boolean useSmoothing;
    double threshold;
    /**
     * Both start at -1; growKernel centres the AppPreferences bounds window on them, pixelStep
     * away on each side.
     */
    static int centerX = -1;
    static int centerY = -1;
    public static double minScaleValue = -1.0d;
    public static double maxScale = -1.0d;
    double lowerBound = -1.0d;
    double upperBound = -1.0d;
    double accumulatedShift = 0.0d;
    String lastDescriptor;
    String lastAnalysis;
    /**
     * Always ten times levelCount after resetKernel or growKernel; it is also the half-width of
     * the bounds window that growKernel sets.
     */
    public static int pixelStep;
    /**
     * Starts at 9, but resetKernel replaces it before each run; afterwards it always equals
     * levelCount, because pixelStep / 10 rounds back to it.
     */
    public static int radius = 9;
    /**
     * Drives every size here and the search reach of findOffset, which is 2 * levelCount pixels
     * each way.
     */
    public static int levelCount = 9;
    public static int halfSpan = 9;
    /**
     * Built by KernelFactory.build(radius); kernelLength caches its length.
     */
    public static double[][] kernel;
    public static int kernelLength;
    /**
     * Side of the square window, 2 * halfSpan + 1: level 1 gives 3 and level 8 gives 17.
     */
    public static int windowSize;
    int pendingCount;
    public static boolean recheckNeeded;
    public static boolean stopRequested;
    /**
     * Evaluated once at class initialisation while levelCount is still 9, so it is 72; later
     * changes to levelCount do not update it.
     */
    public static final int bufferSize = 8 * levelCount;
    /**
     * growKernel and resetKernel change the sizes only while this is 0.
     */
    public static int initStage;
    /**
     * Static; updateResults reads it to choose between fixed star-analysis text and computed star
     * values.
     */
    public static boolean starAnalysisDisabled;
    public static boolean analysisReady;
    public static boolean registrationDisabled;
    // patches compared by findOffset
    static double[][] template;
    static double[][] subject;

    /**
     * Grows levelCount and then derives every size from it. Example: levelCount 6 becomes 8,
     * giving pixelStep 80, radius 8, halfSpan 8, windowSize 17 and a bounds window of centre plus
     * or minus 80. The grow task is queued on the Swing event thread and runs after this method
     * returns.
     */
    public static void growKernel(boolean init) {
        if (initStage == 0) {
            int growthStep = 1;
            if (levelCount < 5) {
                growthStep = 1;
            } else if (levelCount < 15 & levelCount >= 5) {
                growthStep = 2;
            } else {
                growthStep = 3;
            }
            // The step is chosen from levelCount before the increase: 4 grows to 5, 5 to 7, 14 to
            // 16 and 15 to 18.
            levelCount += growthStep;
            pixelStep = levelCount * 10;
            radius = (int)Math.round(pixelStep / 10.0f);
            kernel = KernelFactory.build(radius);
            kernelLength = kernel.length;
            halfSpan = 1 * levelCount;
            windowSize = halfSpan * 2 + 1;
            // The bounds window is a square of side 2 * pixelStep centred on centerX and centerY.
            AppPreferences.minX = centerX - pixelStep;
            AppPreferences.maxX = centerX + pixelStep;
            AppPreferences.minY = centerY - pixelStep;
            AppPreferences.maxY = centerY + pixelStep;
            SwingUtilities.invokeLater(new KernelGrowTask());
        }
    }

    /**
     * Resets to level 1 without touching the AppPreferences bounds or queuing a grow task; like
     * growKernel it does nothing while initStage is non-zero.
     */
    public static void resetKernel() {
        if (initStage == 0) {
            levelCount = 1;
            pixelStep = levelCount * 10;
            radius = (int)Math.round(pixelStep / 10.0f);
            kernel = KernelFactory.build(radius);
            kernelLength = kernel.length;
            halfSpan = 1 * levelCount;
            windowSize = halfSpan * 2 + 1;
        }
    }

    // filters input with a square kernel; near the border only the weights
    // that fall inside the image are used and the result is renormalised
    static void convolve(double[][] output, int width, int height, double[][] weights, int kernelSize,
            int kernelHalf, double[][] input) {
        // Interior pixels use the raw weighted sum without dividing by the weight sum, so they
        // agree with the border formula only when the weights sum to 1. Example: a 3 by 3 kernel
        // at pixel (0,0) uses only its four taps inside the image. kernelSize should be 2 *
        // kernelHalf + 1, and output must be a different array from input, because later pixels
        // read their neighbours from input.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double value;
                // The kernel fits completely when kernelHalf <= x < width - kernelHalf, and
                // likewise for y; a 5 by 5 kernel on a 100-pixel row gives x from 2 to 97.
                if (x >= kernelHalf && x < width - kernelHalf && y >= kernelHalf && y < height - kernelHalf) {
                    value = 0.0;
                    for (int ky = 0; ky < kernelSize; ky++) {
                        for (int kx = 0; kx < kernelSize; kx++) {
                            double sample = input[y + (ky - kernelHalf)][x + (kx - kernelHalf)];
                            value += weights[ky][kx] * sample;
                        }
                    }
                } else {
                    double weightedSum = 0.0;
                    double weightSum = 0.0;
                    for (int ky = 0; ky < kernelSize; ky++) {
                        for (int kx = 0; kx < kernelSize; kx++) {
                            if (x + (kx - kernelHalf) >= 0 && x + (kx - kernelHalf) < width
                                    && y + (ky - kernelHalf) >= 0 && y + (ky - kernelHalf) < height) {
                                double sample = input[y + (ky - kernelHalf)][x + (kx - kernelHalf)];
                                weightedSum += weights[ky][kx] * sample;
                                weightSum += weights[ky][kx];
                            }
                        }
                    }
                    // Dividing by the in-bounds weight sum renormalises the partial kernel, so a
                    // constant image stays constant at the border whenever those weights do not
                    // sum to zero.
                    value = weightedSum / weightSum;
                }
                output[y][x] = value;
            }
        }
    }

    /**
     * Returns the shift in pixels, in steps of 1 / refinePasses, at which the subject patch best
     * matches the template, by minimising a sum of absolute differences over a central window.
     * Each image array holds the patch at 0, x1, x2, y1 and y2 at 1 to 4, the star position at 5
     * and 6, the background at 7 and a size at 8.
     */
    final double[] findOffset(Object[] image1, Object[] image2, int refinePasses, boolean enableSubpixel) {

        // Works on the arrays returned by ArrayUtils.deepCopy, stored in the static template and
        // subject fields, which the normalisation steps below overwrite in place.
        template = ArrayUtils.deepCopy((double[][])image1[0]);
        int x1 = (Integer)image1[1];
        int x2 = (Integer)image1[2];
        int y1 = (Integer)image1[3];
        int y2 = (Integer)image1[4];
        int starXTemplate = (Integer)image1[5];
        int starYTemplate = (Integer)image1[6];
        double backgroundTemplate = (Double)image1[7];

        // Centre and star offset are measured from the patch origin: x1 100 and x2 130 give width
        // 31 and centre 115, and a star at 118 gives offsetXTemplate +3.
        int patchWidth = x2 - x1 + 1;
        int patchHeight = y2 - y1 + 1;
        int centerXTemplate = x1 + (patchWidth - 1) / 2;
        int centerYTemplate = y1 + (patchHeight - 1) / 2;
        int offsetXTemplate = starXTemplate - centerXTemplate;
        int offsetYTemplate = starYTemplate - centerYTemplate;
        double sizeTemplate = (Double)image1[8];

        // Only x1, y1, the star position, the background and the size are read from image2; its
        // own x2 and y2 are not used.
        subject = ArrayUtils.deepCopy((double[][])image2[0]);
        int x1Subject = (Integer)image2[1];
        int y1Subject = (Integer)image2[3];
        int starXSubject = (Integer)image2[5];
        int starYSubject = (Integer)image2[6];
        double backgroundSubject = (Double)image2[7];
        // The subject's centre uses the template's width and height, so both patches must be the
        // same size.
        int centerXSubject = x1Subject + (patchWidth - 1) / 2;
        int centerYSubject = y1Subject + (patchHeight - 1) / 2;
        int offsetXSubject = starXSubject - centerXSubject;
        int offsetYSubject = starYSubject - centerYSubject;
        double meanSize = (sizeTemplate + (Double)image2[8]) / 2.0d;

        // compareRadius is the margin trimmed from each side of the compared window: half the
        // patch minus half the mean star size, kept between 2 * levelCount and half the patch
        // minus 2 * levelCount. Example: 31-pixel patches, mean size 6 and levelCount 3 give
        // round(12.5) = 13, which exceeds 15.5 - 6 = 9.5 and is cut to round(9.5) = 10.
        int meanPatchSize = (patchWidth + patchHeight) / 2;
        int compareRadius = (int)Math.round(meanPatchSize / 2.0d - meanSize / 2.0d);
        if (compareRadius < 2 * levelCount) {
            compareRadius = 2 * levelCount;
        } else if (compareRadius > meanPatchSize / 2.0d - 2 * levelCount) {
            compareRadius = (int)Math.round(meanPatchSize / 2.0d - 2 * levelCount);
        }

        // keep star offsets plus search range inside the compared area
        int searchReach = 2 * levelCount;
        // Each check widens the margin until the star offset plus the search reach plus one fits:
        // with levelCount 3 (reach 6) and a margin of 10, an offset of 3 passes while an offset of
        // 5 raises the margin to 12. A larger margin shrinks the window, which keeps the shifted
        // and interpolated reads inside the patch.
        if (Math.abs(offsetXTemplate) > compareRadius - searchReach - 1) {
            compareRadius = Math.abs(offsetXTemplate) + searchReach + 1;
        }
        if (Math.abs(offsetXSubject) > compareRadius - searchReach - 1) {
            compareRadius = Math.abs(offsetXSubject) + searchReach + 1;
        }
        if (Math.abs(offsetYTemplate) > compareRadius - searchReach - 1) {
            compareRadius = Math.abs(offsetYTemplate) + searchReach + 1;
        }
        if (Math.abs(offsetYSubject) > compareRadius - searchReach - 1) {
            compareRadius = Math.abs(offsetYSubject) + searchReach + 1;
        }

        double bestScore = 0.0d;
        double maxTemplateValue = 0.0d;
        double maxSubjectValue = 0.0d;
        // Subtracts each patch's background and records each peak, so both peaks are measured
        // above their own background; pixels below background turn negative.
        for (int py = 0; py < patchHeight; ++py) {
            for (int px = 0; px < patchWidth; ++px) {
                template[py][px] = template[py][px] - backgroundTemplate;
                subject[py][px] = subject[py][px] - backgroundSubject;
                if (template[py][px] > maxTemplateValue) {
                    maxTemplateValue = template[py][px];
                }
                if (subject[py][px] > maxSubjectValue) {
                    maxSubjectValue = subject[py][px];
                }
            }
        }

        // The higher of the two peaks is the common divisor below, so the brightness ratio between
        // the patches is kept.
        double largestPixel = maxTemplateValue;
        if (maxSubjectValue > largestPixel) {
            largestPixel = maxSubjectValue;
        }
        // scaleRatio ends as the smaller of the two peak ratios, in (0, 1] for positive peaks, and
        // sets the floor 1 - 2 * (1 - ratio) clamped to [0, 0.5]. Peaks 800 and 1000 give 0.8 and
        // a floor of 0.6 cut to 0.5; 700 and 1000 give 0.4; 500 and 1000 or further apart give 0.
        double scaleRatio = maxTemplateValue / maxSubjectValue;
        double inverseRatio = 1.0d / scaleRatio;
        if (inverseRatio < scaleRatio) {
            scaleRatio = inverseRatio;
        }
        double colorFloor = 1.0d - (1.0d - scaleRatio) * 2.0d;
        if (colorFloor < 0.0d) {
            colorFloor = 0.0d;
        }
        if (colorFloor > 0.5d) {
            colorFloor = 0.5d;
        }

        // After the division the brightest pixel of the two patches is 1, and anything below the
        // floor, negative background included, is lifted to it; closer peak heights raise the
        // floor and flatten more of the faint background.
        for (int py = 0; py < patchHeight; ++py) {
            for (int px = 0; px < patchWidth; ++px) {
                template[py][px] = template[py][px] / largestPixel;
                subject[py][px] = subject[py][px] / largestPixel;
                if (template[py][px] < colorFloor) {
                    template[py][px] = colorFloor;
                }
                if (subject[py][px] < colorFloor) {
                    subject[py][px] = colorFloor;
                }
            }
        }

        // Squaring stretches contrast toward the bright core: 0.9 becomes 0.81 while a floor of
        // 0.5 drops to 0.25.
        for (int py = 0; py < patchHeight; ++py) {
            for (int px = 0; px < patchWidth; ++px) {
                template[py][px] = Math.pow(template[py][px], 2.0);
                subject[py][px] = Math.pow(subject[py][px], 2.0);
            }
        }

        // bestError and the best offset are shared by both halves of the search below, so the
        // result is the lowest score seen anywhere.
        double bestError = Double.MAX_VALUE;
        double bestOffsetX = 0.0d;
        double bestOffsetY = 0.0d;

        // Fractions run from 0 in steps of 1 / refinePasses up to below 1: 4 gives 0, 0.25, 0.5
        // and 0.75, 1 leaves only whole-pixel shifts, and 0 or less runs no comparison at all,
        // returning {0, 0}.
        double scaleStep = 1.0d;
        if (refinePasses > 1) {
            scaleStep = 1.0d / refinePasses;
        }

        // A loop level gives up on its sixth step that fails to beat its own best; the counters
        // are never reset by an improvement, so six misses in total end that level.
        int recoveryTolerance = 5;
        double minGlobalError = Double.MAX_VALUE;
        int errorCounter = 0;

        // search shifts with sub-pixel steps; every direction stops after
        // more than recoveryTolerance steps without improvement
        for (int dy = 0; dy >= -searchReach; --dy) {
            // Upper half: dy runs from 0 down to -searchReach inclusive. In each row the left
            // sweep covers dx 0 down to -searchReach and the right sweep dx 0 up to searchReach -
            // 1, so dx 0 is scored twice and the positive side stops one pixel short of the
            // negative one.
            double leftMinError = Double.MAX_VALUE;
            int leftErrorCounter = 0;

            // Left sweep: dx moves away from 0 until the column's best error has failed to improve
            // six times.
            for (int dx = 0; dx >= -searchReach; --dx) {
                double columnMinError = Double.MAX_VALUE;
                int columnErrorCounter = 0;

                // At each whole-pixel position the fractional offsets are tried row by row, fracY
                // outer and fracX inner.
                for (int fracY = 0; fracY < refinePasses; ++fracY) {
                    double fractionalOffsetY = fracY * scaleStep;
                    double fracMinError = Double.MAX_VALUE;
                    int errorCounterFractional = 0;

                    for (int fracX = 0; fracX < refinePasses; ++fracX) {
                        double fractionalOffsetX = fracX * scaleStep;
                        double absDifference = 0.0d;

                        // The window runs from compareRadius to size - compareRadius inclusive on
                        // each axis; a 31-pixel patch with a margin of 10 gives pixels 10 to 21,
                        // 12 by 12 samples per score.
                        for (int py = compareRadius; py <= patchHeight - compareRadius; ++py) {
                            for (int px = compareRadius; px <= patchWidth - compareRadius; ++px) {
                                // Bilinear interpolation of the subject at the shifted position:
                                // fractions x 0.25 and y 0.5 weight the four neighbours 0.375,
                                // 0.125, 0.375 and 0.125. The template is read unshifted at its
                                // star offset, so each score compares star-aligned windows.
                                double subpixel = (1.0d - fractionalOffsetY) * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy][px + offsetXSubject + dx + 1])
                                        + fractionalOffsetY * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx + 1]);
                                // A lower total means a better match; the sum is not divided by
                                // the window area, which stays fixed for the whole call.
                                absDifference += Math.abs(template[py + offsetYTemplate][px + offsetXTemplate] - subpixel);
                            }
                        }

                        // Breaking before the best check loses nothing: a sample that does not
                        // beat fracMinError cannot beat bestError, which is never larger.
                        if (absDifference < fracMinError) {
                            fracMinError = absDifference;
                        } else if (++errorCounterFractional > recoveryTolerance) {
                            break;
                        }

                        // Updated in every sweep, so the final offset is the single lowest score
                        // of all positions visited, not the best of one half or row.
                        if (absDifference < bestError) {
                            bestError = absDifference;
                            bestOffsetX = dx + fractionalOffsetX;
                            bestOffsetY = dy + fractionalOffsetY;
                        }
                    }

                    // Each outer level keeps the best error of the level inside it and stops the
                    // same way, so a sweep ends once moving further keeps failing to improve.
                    if (fracMinError < columnMinError) {
                        columnMinError = fracMinError;
                    } else if (++columnErrorCounter > recoveryTolerance) {
                        break;
                    }
                }

                if (columnMinError < leftMinError) {
                    leftMinError = columnMinError;
                } else if (++leftErrorCounter > recoveryTolerance) {
                    break;
                }
            }

            // The right sweep restarts at dx 0 with its own minimum and counter, whatever the left
            // sweep ended with.
            double rightMinError = Double.MAX_VALUE;
            int rightErrorCounter = 0;

            for (int dx = 0; dx < searchReach; ++dx) {
                double columnMinError = Double.MAX_VALUE;
                int columnErrorCounter = 0;

                for (int fracY = 0; fracY < refinePasses; ++fracY) {
                    double fractionalOffsetY = fracY * scaleStep;
                    double fracMinError = Double.MAX_VALUE;
                    int errorCounterFractional = 0;

                    for (int fracX = 0; fracX < refinePasses; ++fracX) {
                        double fractionalOffsetX = fracX * scaleStep;
                        double absDifference = 0.0d;

                        for (int py = compareRadius; py <= patchHeight - compareRadius; ++py) {
                            for (int px = compareRadius; px <= patchWidth - compareRadius; ++px) {
                                double subpixel = (1.0d - fractionalOffsetY) * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy][px + offsetXSubject + dx + 1])
                                        + fractionalOffsetY * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx + 1]);
                                absDifference += Math.abs(template[py + offsetYTemplate][px + offsetXTemplate] - subpixel);
                            }
                        }

                        if (absDifference < fracMinError) {
                            fracMinError = absDifference;
                        } else if (++errorCounterFractional > recoveryTolerance) {
                            break;
                        }

                        if (absDifference < bestError) {
                            bestError = absDifference;
                            bestOffsetX = dx + fractionalOffsetX;
                            bestOffsetY = dy + fractionalOffsetY;
                        }
                    }

                    if (fracMinError < columnMinError) {
                        columnMinError = fracMinError;
                    } else if (++columnErrorCounter > recoveryTolerance) {
                        break;
                    }
                }

                if (columnMinError < rightMinError) {
                    rightMinError = columnMinError;
                } else if (++rightErrorCounter > recoveryTolerance) {
                    break;
                }
            }

            // A row that beats minGlobalError on neither side counts toward stopping the dy sweep;
            // an improving row lowers the minimum to whichever side was lower.
            if (!(rightMinError < minGlobalError) && !(leftMinError < minGlobalError)) {
                if (++errorCounter > recoveryTolerance) {
                    break;
                }
            } else {
                if (leftMinError < minGlobalError) {
                    minGlobalError = leftMinError;
                }
                if (rightMinError < minGlobalError) {
                    minGlobalError = rightMinError;
                }
            }
        }

        // Lower half: dy runs from 0 up to searchReach - 1, so dy = 0 is scored again. This half
        // tracks its own lowerMinError from a fresh start, while bestError and the best offset
        // carry over from the upper half.
        double lowerMinError = Double.MAX_VALUE;
        int lowerErrorCounter = 0;

        // Row offsets here grow downward, so together with the upper half dy spans -searchReach to
        // searchReach - 1, the same asymmetric range as dx.
        for (int dy = 0; dy < searchReach; ++dy) {
            double leftMinError = Double.MAX_VALUE;
            int leftErrorCounter = 0;

            for (int dx = 0; dx >= -searchReach; --dx) {
                double columnMinError = Double.MAX_VALUE;
                int columnErrorCounter = 0;

                for (int fracY = 0; fracY < refinePasses; ++fracY) {
                    double fractionalOffsetY = fracY * scaleStep;
                    double fracMinError = Double.MAX_VALUE;
                    int errorCounterFractional = 0;

                    for (int fracX = 0; fracX < refinePasses; ++fracX) {
                        double fractionalOffsetX = fracX * scaleStep;
                        double absDifference = 0.0d;

                        for (int py = compareRadius; py <= patchHeight - compareRadius; ++py) {
                            for (int px = compareRadius; px <= patchWidth - compareRadius; ++px) {
                                double subpixel = (1.0d - fractionalOffsetY) * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy][px + offsetXSubject + dx + 1])
                                        + fractionalOffsetY * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx + 1]);
                                absDifference += Math.abs(template[py + offsetYTemplate][px + offsetXTemplate] - subpixel);
                            }
                        }

                        if (absDifference < fracMinError) {
                            fracMinError = absDifference;
                        } else if (++errorCounterFractional > recoveryTolerance) {
                            break;
                        }

                        if (absDifference < bestError) {
                            bestError = absDifference;
                            bestOffsetX = dx + fractionalOffsetX;
                            bestOffsetY = dy + fractionalOffsetY;
                        }
                    }

                    if (fracMinError < columnMinError) {
                        columnMinError = fracMinError;
                    } else if (++columnErrorCounter > recoveryTolerance) {
                        break;
                    }
                }

                if (columnMinError < leftMinError) {
                    leftMinError = columnMinError;
                } else if (++leftErrorCounter > recoveryTolerance) {
                    break;
                }
            }

            double rightMinError = Double.MAX_VALUE;
            int rightErrorCounter = 0;

            for (int dx = 0; dx < searchReach; ++dx) {
                double columnMinError = Double.MAX_VALUE;
                int columnErrorCounter = 0;

                for (int fracY = 0; fracY < refinePasses; ++fracY) {
                    double fractionalOffsetY = fracY * scaleStep;
                    double fracMinError = Double.MAX_VALUE;
                    int errorCounterFractional = 0;

                    for (int fracX = 0; fracX < refinePasses; ++fracX) {
                        double fractionalOffsetX = fracX * scaleStep;
                        double absDifference = 0.0d;

                        for (int py = compareRadius; py <= patchHeight - compareRadius; ++py) {
                            for (int px = compareRadius; px <= patchWidth - compareRadius; ++px) {
                                double subpixel = (1.0d - fractionalOffsetY) * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy][px + offsetXSubject + dx + 1])
                                        + fractionalOffsetY * ((1.0d - fractionalOffsetX)
                                        * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx]
                                        + fractionalOffsetX * subject[py + offsetYSubject + dy + 1][px + offsetXSubject + dx + 1]);
                                absDifference += Math.abs(template[py + offsetYTemplate][px + offsetXTemplate] - subpixel);
                            }
                        }

                        if (absDifference < fracMinError) {
                            fracMinError = absDifference;
                        } else if (++errorCounterFractional > recoveryTolerance) {
                            break;
                        }

                        if (absDifference < bestError) {
                            bestError = absDifference;
                            bestOffsetX = dx + fractionalOffsetX;
                            bestOffsetY = dy + fractionalOffsetY;
                        }
                    }

                    if (fracMinError < columnMinError) {
                        columnMinError = fracMinError;
                    } else if (++columnErrorCounter > recoveryTolerance) {
                        break;
                    }
                }

                if (columnMinError < rightMinError) {
                    rightMinError = columnMinError;
                } else if (++rightErrorCounter > recoveryTolerance) {
                    break;
                }
            }

            // Stopping is judged against lowerMinError alone, so a lower half that never beats the
            // upper half's minimum still runs until its own rows stop improving.
            if (!(rightMinError < lowerMinError) && !(leftMinError < lowerMinError)) {
                if (++lowerErrorCounter > recoveryTolerance) {
                    break;
                }
            } else {
                if (leftMinError < lowerMinError) {
                    lowerMinError = leftMinError;
                }
                if (rightMinError < lowerMinError) {
                    lowerMinError = rightMinError;
                }
            }
        }

        // A new array on each call: index 0 is the x shift and index 1 the y shift, each a whole
        // pixel plus a non-negative fraction, so dx -3 with fraction 0.75 returns -2.25. If no
        // score ever beats Double.MAX_VALUE, {0, 0} is returned.
        double[] computedOffset = new double[2];
        computedOffset[0] = bestOffsetX;
        computedOffset[1] = bestOffsetY;
        
        return computedOffset;
    }

}
