/*
 * Switches the application between idle and busy by setting a shared idle flag, the enabled state
 * of a fixed set of controls and the image viewer, and, around long tasks, by saving and restoring
 * the image viewer zoom factor and split pane divider position. The one static method acts only on
 * the Swing event dispatch thread and refuses a call that would not change
 * AppPreferences.applicationIdle, so calls must alternate between entering (false) and leaving
 * (true). A long-task call stores the view in static fields. The next call with longTask false
 * applies that view if the saved ratio lies between 0 and 1. On macOS a busy indicator window
 * opened when entering a long task is closed on leaving.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingUtilities;

/**
 * Holds only static state and a static method, so the saved view values persist from the entering
 * call to the leaving call.
 */
public class BusyStateSwitcher {
    
    /**
     * Set by each long-task call and cleared by the first later call without longTask, so a saved
     * snapshot is applied at most once.
     */
    private static boolean savedState; // whether zoom factor and split pane position have been saved
    public static int savedWidth; // saved split pane width
    public static int savedDividerLocation; // divider location
    /**
     * Example: width 1000, divider size 10 and location 594 give 594 / 990 = 0.6. A proportion is
     * kept because JSplitPane.setDividerLocation(double) takes one and turns it back into pixels
     * from the pane's size at restore time.
     */
    public static double savedSplitRatio; // divider location / (split pane width - divider size)
    public static double savedZoomFactor; // saved zoom factor
    
    /** sets application busy state (saves/restores image viewer zoom and split pane position). Also sets controls enabled state.
     *  takes 5 arguments: (0) new state (boolean: false = enter busy state, true = leave busy state) (1) boolean: stop or restart image viewer mouse listener
     * (2) boolean: keep or remove image in image viewer (3) boolean: switch frame list table also or not
     * (4) boolean: long task, save/restore image zoom and image pane divider location
     * returns true if the state was switched, false if not called on the EDT or the state did not change
     * */
    public static boolean switchBusyState(boolean newState, boolean restoreListener, boolean keepImage, boolean alsoSwitchTable, boolean longTask) {
    
        // Swing components should be changed only on the EDT, so an off-thread call is logged and
        // refused with nothing changed.
        if (!SwingUtilities.isEventDispatchThread()) {
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : !!! WARNING !!! not executed on EDT thread !!!");
            return false;
        }
        
        // applicationIdle is true when idle, so a newState equal to it means no switch. Refusing
        // here keeps a repeated enter from saving the zoom and divider again over the values kept
        // by the first enter.
        if (newState==AppPreferences.applicationIdle) {
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : no change in busy state ");
            return false;
        }
        
        // A call with longTask true always saves again, even when leaving busy state.
        // Restoring happens only on a call with longTask false while savedState is set.
        if (longTask) {
            savedState = true; // remember to restore zoom / image pane divider location after the long task
            savedWidth = AstroPixelProcessor.imageViewerSplitPane.getWidth();
            savedDividerLocation = AstroPixelProcessor.imageViewerSplitPane.getDividerLocation();
            // Subtracting the divider size measures the span the divider can move in. If the width
            // equals the divider size, the quotient is not a finite number, and the range check at
            // restore then rejects it.
            savedSplitRatio = savedDividerLocation/(double)(savedWidth-AstroPixelProcessor.imageViewerSplitPane.getDividerSize());
            savedZoomFactor = AppPreferences.imageViewerZoomFactor;
            ImageViewerZoom.prepareForLongTask();
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : saving imageviewer zoom factor to " + AstroPixelProcessor.numberFormat.format(savedZoomFactor));
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : saving imageviewer splitpane position to " + AstroPixelProcessor.numberFormat.format(savedSplitRatio));
            // move divider to right
            AstroPixelProcessor.imageViewerSplitPane.setDividerLocation(1d);
        } else if (savedState) {
                savedState = false; // reset saved state
                // These lines log before the range check, so the log can report a restore that is
                // then skipped.
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : restoring imageviewer zoom factor to " + AstroPixelProcessor.numberFormat.format(savedZoomFactor));
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : restoring imageviewer splitpane position to " + AstroPixelProcessor.numberFormat.format(savedSplitRatio));
                // restore zoom and pane position only if the saved position is valid
                if ((savedSplitRatio>=0d)&&(savedSplitRatio<=1d)) {
                    // The range check guards setDividerLocation(double), which throws
                    // IllegalArgumentException outside 0 to 1. When the check fails, neither the
                    // zoom nor the divider is restored, and the divider stays where the long task
                    // put it.
                    AppPreferences.imageViewerZoomFactor=savedZoomFactor;
                    AstroPixelProcessor.imageViewerSplitPane.setDividerLocation(savedSplitRatio);
                }
        }
        
        // Example: switchBusyState(false, true, false, true, true) saves the view, logs a long
        // task with the listener disabled and the image removed, disables every listed control and
        // the frame table, and on macOS shows the indicator.
        if (newState==false) {
            // entering busy state
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : entering busy state...");
            // Here longTask only picks the log line, because the saving was already done above.
            if (longTask) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : entering long task...");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : entering short task...");
            }
            // A true restoreListener is logged as disabling, matching the leaving branch, where
            // the same flag is logged as restarting.
            if (restoreListener) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : disabling image viewer mouse listener... ");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : not disabling image viewer mouse listener...");
            }
            if (keepImage) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : keeping image in image viewer... ");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : removing image from image viewer... ");
            }
            // This is where the two flags take effect in this branch; above they are only logged.
            AppPreferences.suspendImageViewer(restoreListener, keepImage);
            
            // busy indicator is only shown on macOS for long tasks
            if (AstroPixelProcessor.osName.contains("mac")||(AstroPixelProcessor.osName.contains("osx"))) {
                if (longTask) {
                    AppPreferences.busyIndicator=BusyIndicatorWindow.show("Astro Pixel Processor is busy with data processing!");
                } else {
                    AppPreferences.busyIndicator=null;
                }
            } else {
                AppPreferences.busyIndicator=null;
            }
        } else {
            // leaving busy state
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : exiting busy state...");
            // The same OS test as on entering decides whether close is called; elsewhere the
            // reference is only cleared. After a short task on macOS, close receives the null
            // stored on entering.
            if (AstroPixelProcessor.osName.contains("mac")||(AstroPixelProcessor.osName.contains("osx"))) {
                BusyIndicatorWindow.close(AppPreferences.busyIndicator);
                AppPreferences.busyIndicator=null;
            } else {
                AppPreferences.busyIndicator=null;
            }
            // show pending warning once
            if (FrameCalibrationWorker.pedestalWarningShown && !FrameCalibrationWorker.calibrationWarningShown) {
                // This runs only while leaving busy state, so the warning appears after processing
                // ends rather than during it. It needs the pedestal flag set and the calibration
                // flag still clear.
                FrameCalibrationWorker.showPedestalClippingWarning();
                // This method only sets calibrationWarningShown and never resets it, so the warning
                // appears at most once per reset.
                FrameCalibrationWorker.calibrationWarningShown=true;
            }
            if (restoreListener) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : restarting image viewer mouse listener... ");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : no need to restart image viewer mouse listener...");
            }
            // Only restoreListener is passed here; keepImage has an effect only when entering.
            AppPreferences.resumeImageViewer(restoreListener);
        }
        // switch buttons and menu items on/off
        if (newState) ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : buttons are turned on."); 
        else ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : buttons are turned off.");
        // Each of the 68 controls gets newState directly: true (leaving) enables it and false
        // (entering) disables it. A control that should be locked while busy has to be listed here
        // as well.
        AstroPixelProcessor.busyLockedControl01.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl02.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl03.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl04.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl05.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl06.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl07.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl08.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl09.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl10.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl11.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl12.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl13.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl14.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl15.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl16.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl17.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl18.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl19.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl20.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl21.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl22.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl23.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl24.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl25.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl26.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl27.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl28.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl29.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl30.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl31.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl32.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl33.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl34.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl35.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl36.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl37.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl38.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl39.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl40.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl41.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl42.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl43.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl44.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl45.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl46.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl47.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl48.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl49.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl50.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl51.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl52.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl53.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl54.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl55.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl56.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl57.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl58.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl59.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl60.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl61.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl62.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl63.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl64.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl65.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl66.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl67.setEnabled(newState);
        AstroPixelProcessor.busyLockedControl68.setEnabled(newState);
        
        // When alsoSwitchTable is false the frame list table keeps its current enabled state. A
        // caller that disables the table on entering must therefore pass true again on leaving to
        // turn it back on.
        if (alsoSwitchTable) {
            if (newState) {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : enabling frame list table");
            } else {
                ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : disabling frame list table");
            }
            MainFrame.fileTable.setEnabled(newState);

        } else {
            ConsolePanel.writeLine("SWITCH APPLICATION BUSY STATE : not switching frame list table on/off state.");
        }
        // switch application busy state
        AppPreferences.applicationIdle=newState;
        // Reaching here means applicationIdle now equals newState, set after all view and control
        // changes. The next call does anything only if it passes the opposite value.
        return true;
    }
    
    
}
