package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ItemEvent;

import javax.swing.SwingWorker;

/**
 * Handles a change of the split view switch: sets the split view state and lays the viewer out
 * again.
 */
public class ItemStateWorker extends SwingWorker<Void, Void> {

	final ItemEvent event;

	public ItemStateWorker(ItemEvent event) {
		this.event = event;
	}

	@Override
	protected Void doInBackground() {
		AstroPixelProcessor.splitViewEnabled = event.getStateChange() == ItemEvent.SELECTED;
		return null;
	}

	@Override
	protected void done() {
		ImageViewer.refreshLayout();
	}
}
