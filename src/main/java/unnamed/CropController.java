package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse listener of crop mode (MainFrame.cropSelectionListener): a drag on the active view sets
 * the crop corners in view coordinates; releasing the button leaves crop mode through
 * CropModeSwitch, which turns them into image bounds.
 */
public class CropController extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		MainFrame.cropStartX = MainFrame.cropEndX = e.getX();
		MainFrame.cropStartY = MainFrame.cropEndY = e.getY();
		MainFrame.cropActive = true;
		e.getComponent().repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (MainFrame.cropActive) {
			MainFrame.cropEndX = e.getX();
			MainFrame.cropEndY = e.getY();
			e.getComponent().repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (MainFrame.cropActive) {
			MainFrame.cropEndX = e.getX();
			MainFrame.cropEndY = e.getY();
			MainFrame.cropActive = false;
			SwingUtilities.invokeLater(new CropModeSwitch(this));
		}
	}
}
