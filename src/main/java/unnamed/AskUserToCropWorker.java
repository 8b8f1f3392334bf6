/*
 * Starts a crop selection on the file given by the worker state. The constructor resets the active
 * view, records its spinner position in cropX and cropY, and points the selected-file fields at
 * the state's entry. It also switches to tab 1, detaches the file-list selection listener and
 * queues CropPanelRestore. The background thread only polls a flag that other code sets, then
 * shows a modal prompt. done() then gives the active view its crop listener, and CropModeSwitch
 * later takes that listener away again.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Prepares crop selection. The constructor sets up state on the calling thread, the background
 * waits for cropConfirmed and then has the prompt shown on the event dispatch thread, and done()
 * installs the crop listeners.
 */
public class AskUserToCropWorker extends SwingWorker <Void, Void> {
	
	/**
	 * Kept for the worker's lifetime; the constructor reads index from this same object and sets
	 * its busy flag.
	 */
	final WorkerState parent;
	
	public AskUserToCropWorker(WorkerState state) {
		parent = state;

		MainFrame.resetViews();

		state.busy = true;
		
		// Clear the file/row's current highlighting ...
		int selectedRow = MainFrame.fileTable.getSelectedRow();
		
		if (selectedRow != -1) {
			MainFrame.fileTable.removeRowSelectionInterval(selectedRow, selectedRow);
		}
		
		// Store the original spinner values prior to launching the crop panel
		if (AstroPixelProcessor.splitViewReady && AstroPixelProcessor.splitViewEnabled) {
			// Only view A in split view reads the Alt spinners; view B and the single view both
			// read xSpinner and ySpinner.
			if (AstroPixelProcessor.viewASelected) {
				AstroPixelProcessor.cropX = AstroPixelProcessor.xSpinnerAlt.getValue();
				AstroPixelProcessor.cropY = AstroPixelProcessor.ySpinnerAlt.getValue();
			} else {
				AstroPixelProcessor.cropX = AstroPixelProcessor.xSpinner.getValue();
				AstroPixelProcessor.cropY = AstroPixelProcessor.ySpinner.getValue();
			}
		} else {
			AstroPixelProcessor.cropX = AstroPixelProcessor.xSpinner.getValue();
			AstroPixelProcessor.cropY = AstroPixelProcessor.ySpinner.getValue();
		}
		
		// Set start conditions for crop panel
		ImageViewer.cropConfirmed = false;
		
		MainFrame.selectedIndex = state.index;
		// Column 2 of the file entry row is expected to hold the File; selectedFile and
		// selectedFileCopy receive the same reference.
		MainFrame.selectedFile = (File) MainFrame.fileEntries[MainFrame.selectedIndex][2];
		MainFrame.selectedFileCopy = (File) MainFrame.fileEntries[MainFrame.selectedIndex][2];
		MainFrame.lastSelectedIndex = MainFrame.selectedIndex;
		
		// Now some scheduling and the switching of the tabbed pane ...
		AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
		// Stays detached until CropModeSwitch adds it back, so file-list selection changes during
		// cropping reach no file selection handling.
		MainFrame.fileList.removeListSelectionListener(MainFrame.fileSelectionListener);
		
		MainFrame.isLoading = true;

		// Split view is used only when it is both ready and enabled, and otherwise the single
		// view; the same test picks the view in done().
		if (AstroPixelProcessor.splitViewReady && AstroPixelProcessor.splitViewEnabled) {
			if (AstroPixelProcessor.viewASelected) {
				MainFrame.viewA.reset();
	        } else {
	        	MainFrame.viewB.reset();
	        }
		} else {
			MainFrame.singleView.reset();
		}

		// Queued rather than run directly, so the panel swap happens on the event dispatch thread
		// after the current event finishes.
		SwingUtilities.invokeLater(new CropPanelRestore(this, state));
		
	}
	
	// Waits until the crop flag is set, then asks the user to select a crop
	protected Void showCropDialog() throws InterruptedException, InvocationTargetException {
		
		// Checks every 10 ms; if nothing sets the flag, the worker stays here, and cancel(true)
		// ends the wait by making sleep throw InterruptedException.
		while (!ImageViewer.cropConfirmed) {
			Thread.sleep(10);
		}
		
		String message = 
				"Please select a crop of the reference light frame" + System.lineSeparator() +
				"for the integration composition.";
		
		// The prompt is built and shown on the event dispatch thread; this thread waits until it
		// is closed. Message type -1 is JOptionPane.PLAIN_MESSAGE.
		SwingUtilities.invokeAndWait(() -> {
			JTextArea text = HtmlText.createTextArea(message);
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, "Select crop", -1, AstroPixelProcessor.appIcon);
		});
		
		// Void allows only null.
		return null;
		
	}


	@Override
	protected Void doInBackground() throws InterruptedException, InvocationTargetException {
		return showCropDialog();
	}


	@Override
	public void done() {

		// done() runs after doInBackground has ended, so get() returns at once or throws what the
		// background step raised.
		try {

			// Wait for doInBackground() to finish
			get();

		}

		catch (InterruptedException e) { }

		catch (ExecutionException e) {
			// The ExecutionException wraps whatever showCropDialog threw, for example an
			// InvocationTargetException from the prompt.
			ModuleErrorDialog.showModuleError(e, new String("AskUserToCrop"));
		}

		catch (final CancellationException e) { }

		// The setup below runs whatever the outcome: normal, failed, interrupted or cancelled.
		MainFrame.refreshViews();

		if (AstroPixelProcessor.splitViewEnabled && AstroPixelProcessor.splitViewReady) {
			if (AstroPixelProcessor.viewASelected) {
				// Removing before adding means a view that already held one of its own listeners
				// ends with exactly one rather than two.
				MainFrame.viewA.removeMouseListener(MainFrame.viewA);
				MainFrame.viewA.removeMouseMotionListener(MainFrame.viewA);
				MainFrame.viewA.removeMouseWheelListener(MainFrame.viewA);
				
				MainFrame.viewA.addMouseListener(MainFrame.viewA);
				MainFrame.viewA.addMouseMotionListener(MainFrame.viewA);
				MainFrame.viewA.addMouseWheelListener(MainFrame.viewA);
				
				ListenerManager.enterCropMode();
	
		        // Cleared after enterCropMode and before the crop selection listener is attached
		        // to the view.
		        MainFrame.cropActive = false;
				
		        MainFrame.viewA.addMouseListener(MainFrame.cropSelectionListener);
		        MainFrame.viewA.addMouseMotionListener(MainFrame.cropSelectionListener);
		
				MainFrame.viewA.display();
			} else {
				MainFrame.viewB.removeMouseListener(MainFrame.viewB);
				MainFrame.viewB.removeMouseMotionListener(MainFrame.viewB);
				MainFrame.viewB.removeMouseWheelListener(MainFrame.viewB);
				
				MainFrame.viewB.addMouseListener(MainFrame.viewB);
				MainFrame.viewB.addMouseMotionListener(MainFrame.viewB);
				MainFrame.viewB.addMouseWheelListener(MainFrame.viewB);
				
				ListenerManager.enterCropMode();
	
		        MainFrame.cropActive = false;
				
		        MainFrame.viewB.addMouseListener(MainFrame.cropSelectionListener);
		        MainFrame.viewB.addMouseMotionListener(MainFrame.cropSelectionListener);
		
				MainFrame.viewB.display();
			}
		} else {
			MainFrame.singleView.removeMouseListener(MainFrame.singleView);
			MainFrame.singleView.removeMouseMotionListener(MainFrame.singleView);
			MainFrame.singleView.removeMouseWheelListener(MainFrame.singleView);
			
			MainFrame.singleView.addMouseListener(MainFrame.singleView);
			MainFrame.singleView.addMouseMotionListener(MainFrame.singleView);
			MainFrame.singleView.addMouseWheelListener(MainFrame.singleView);
			
			ListenerManager.enterCropMode();

	        MainFrame.cropActive = false;
			
			MainFrame.singleView.addMouseListener(MainFrame.cropSelectionListener);
			MainFrame.singleView.addMouseMotionListener(MainFrame.cropSelectionListener);
	
			// The single view is repainted here, where the split views call display().
			MainFrame.singleView.repaint();
		}

	}

}
