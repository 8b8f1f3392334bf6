/*
 * Undoes CropModeSwitch's swap on the event dispatch thread, where AskUserToCropWorker queues it:
 * it removes the crop prompt label and cancel button from row 16 of the main panel. It then puts
 * the crop panel back across columns 1 to 7 and lays out and repaints the panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class CropPanelRestore implements Runnable {
	
	final AskUserToCropWorker worker;
	final WorkerState state;
	
	public CropPanelRestore (AskUserToCropWorker worker, WorkerState state) {
		this.worker = worker;
		this.state = state;
	}

	@Override
	public void run() {
		AstroPixelProcessor.mainPanel.remove(AstroPixelProcessor.cropPromptLabel);
		AstroPixelProcessor.mainPanel.remove(AstroPixelProcessor.cropCancelButton);
			
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 7;
		constraints.insets = new Insets(0, 0, 5, 5);
		constraints.gridx = 1;
		constraints.gridy = 16;
		AstroPixelProcessor.mainPanel.add(AstroPixelProcessor.cropPanel, constraints);
		
		AstroPixelProcessor.mainPanel.doLayout();
     	AstroPixelProcessor.mainPanel.revalidate();
		AstroPixelProcessor.mainPanel.repaint();
	}
	
}
