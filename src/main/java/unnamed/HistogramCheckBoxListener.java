/*
 * Handles the histogram check box command once an earlier histogram task exists and has finished,
 * setting bins on the active view: 10 for either split view, 50 for the single view.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HistogramCheckBoxListener implements ActionListener {
	
	final MainFrame owner;
	
	public HistogramCheckBoxListener(MainFrame mainFrame) {
		owner = mainFrame;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if ("histogramCheckBoxPushed".equals(event.getActionCommand())) {
			// A null or still-running task makes the click do nothing; no retry is queued.
			if (MainFrame.histogramTask != null) {
				if (MainFrame.histogramTask.isDone()) {
					if (AstroPixelProcessor.splitViewEnabled && AstroPixelProcessor.splitViewReady) {
						if (AstroPixelProcessor.viewASelected) {
							MainFrame.viewA.setHistogramBins(10);
						} else {
							MainFrame.viewB.setHistogramBins(10);
						}
					} else {
						MainFrame.singleView.setHistogramBins(50);
					}
				}
			}
		}
	}

}
