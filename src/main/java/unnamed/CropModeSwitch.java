/*
 * Leaves crop mode and turns the user's drag into image bounds. On the active view, chosen as in
 * AskUserToCropWorker, it swaps the crop selection listener back for the view's own three mouse
 * listeners. It then writes boundsMinX through boundsMaxY from cropStart and cropEnd. Afterwards
 * it records the image size and re-attaches the file-list listener the worker detached. Finally it
 * switches to tab 3 and replaces the crop panel with the prompt label and cancel button, the
 * reverse of CropPanelRestore.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

class CropModeSwitch implements Runnable {
	
	final CropController owner;
	
	CropModeSwitch (CropController cropController) {
		owner = cropController;
	}
	
	@Override
	public void run() {
		
		if (!AstroPixelProcessor.splitViewEnabled || !AstroPixelProcessor.splitViewReady) {
			
			// The view's own listeners come off before exitCropMode and go back only after the
			// crop listener is removed, so the view ends with its own listeners and without the
			// crop listener.
			MainFrame.singleView.removeMouseListener(MainFrame.singleView);
			MainFrame.singleView.removeMouseMotionListener(MainFrame.singleView);
			MainFrame.singleView.removeMouseWheelListener(MainFrame.singleView);
			
			ListenerManager.exitCropMode();
			
			MainFrame.singleView.removeMouseListener(MainFrame.cropSelectionListener);
			MainFrame.singleView.removeMouseMotionListener(MainFrame.cropSelectionListener);
			MainFrame.singleView.addMouseListener(MainFrame.singleView);
			MainFrame.singleView.addMouseMotionListener(MainFrame.singleView);
			MainFrame.singleView.addMouseWheelListener(MainFrame.singleView);
			
			// Outside mode 1 the crop corners go through the view transform; in mode 1 they are
			// taken as they are, in either case ordered so that min <= max.
			if (MainFrame.singleView.mode != 1) {
				AffineTransform at = SingleViewTransforms.createTransform(SingleViewTransforms.offsetX, SingleViewTransforms.offsetY, SingleViewTransforms.zoomLevel, true);
				double[] matrix = new double[6];
				// getMatrix fills {m00, m10, m01, m11, m02, m12}; the lines below compute x' =
				// m00*x + m01*y + m02 and y' = m10*x + m11*y + m12, the same mapping as
				// AffineTransform.transform.
				at.getMatrix(matrix);
				at = null;
				
				// Example: matrix {2, 0, 0, 2, 10, 20}, start (5, 7) and end (3, 9) give x0 = 20,
				// y0 = 34, x1 = 16, y1 = 38; the swap below turns x into 16..20 while y stays
				// 34..38.
				double x0 = matrix[0] * MainFrame.cropStartX + matrix[2] * MainFrame.cropStartY + matrix[4];
				double y0 = matrix[1] * MainFrame.cropStartX + matrix[3] * MainFrame.cropStartY + matrix[5];
				double x1 = matrix[0] * MainFrame.cropEndX + matrix[2] * MainFrame.cropEndY + matrix[4];
				double y1 = matrix[1] * MainFrame.cropEndX + matrix[3] * MainFrame.cropEndY + matrix[5];
				double temp;
				
				// Make sure x0 and y0 < x1 and y1
				if (x1 < x0) {
					temp = x1;
					x1 = x0;
					x0 = temp;
				}
				if (y1 < y0) {
					temp = y1;
					y1 = y0;
					y0 = temp;
				}
				
				// Now update save the bounds globally
				MainFrame.boundsMinX = (int) Math.round(x0);
				// Math.round rounds halves up, so 12.5 becomes 13 and -12.5 becomes -12, before
				// the cast to int.
				MainFrame.boundsMaxX = (int) Math.round(x1);
				MainFrame.boundsMinY = (int) Math.round(y0);
				MainFrame.boundsMaxY = (int) Math.round(y1);
				
	        } else {
	        	// Example: start (40, 10) and end (15, 30) give minX 15, maxX 40, minY 10, maxY
	        	// 30.
	        	MainFrame.boundsMinX = Math.min(MainFrame.cropStartX, MainFrame.cropEndX);
	        	MainFrame.boundsMaxX = Math.max(MainFrame.cropStartX, MainFrame.cropEndX);
	        	MainFrame.boundsMinY = Math.min(MainFrame.cropStartY, MainFrame.cropEndY);
	        	MainFrame.boundsMaxY = Math.max(MainFrame.cropStartY, MainFrame.cropEndY);
	        }
			
		} else if (AstroPixelProcessor.viewASelected) {
			
			MainFrame.viewA.removeMouseListener(MainFrame.viewA);
			MainFrame.viewA.removeMouseMotionListener(MainFrame.viewA);
			MainFrame.viewA.removeMouseWheelListener(MainFrame.viewA);
			
			ListenerManager.exitCropMode();
			
			MainFrame.viewA.removeMouseListener(MainFrame.cropSelectionListener);
			MainFrame.viewA.removeMouseMotionListener(MainFrame.cropSelectionListener);
			MainFrame.viewA.addMouseListener(MainFrame.viewA);
			MainFrame.viewA.addMouseMotionListener(MainFrame.viewA);
			MainFrame.viewA.addMouseWheelListener(MainFrame.viewA);
			
			// View A repeats the single-view steps with its own mode, transform and offsets.
			if (MainFrame.viewA.mode != 1) {
				// Unlike the single view transform, this call takes the zoom first and the offsets after
				// it.
				AffineTransform at = ViewATransforms.createTransform(ViewATransforms.zoomLevel, ViewATransforms.offsetX, ViewATransforms.offsetY, true);
				double[] matrix = new double[6];
				at.getMatrix(matrix);
				at = null;
				
				double x0 = matrix[0] * MainFrame.cropStartX + matrix[2] * MainFrame.cropStartY + matrix[4];
				double y0 = matrix[1] * MainFrame.cropStartX + matrix[3] * MainFrame.cropStartY + matrix[5];
				double x1 = matrix[0] * MainFrame.cropEndX + matrix[2] * MainFrame.cropEndY + matrix[4];
				double y1 = matrix[1] * MainFrame.cropEndX + matrix[3] * MainFrame.cropEndY + matrix[5];
				double temp;
				
				// Make sure x0 and y0 < x1 and y1
				if (x1 < x0) {
					temp = x1;
					x1 = x0;
					x0 = temp;
				}
				if (y1 < y0) {
					temp = y1;
					y1 = y0;
					y0 = temp;
				}
				
				// Now update save the bounds globally
				MainFrame.boundsMinX = (int) Math.round(x0);
				MainFrame.boundsMaxX = (int) Math.round(x1);
				MainFrame.boundsMinY = (int) Math.round(y0);
				MainFrame.boundsMaxY = (int) Math.round(y1);
				
	        } else {
	        	MainFrame.boundsMinX = Math.min(MainFrame.cropStartX, MainFrame.cropEndX);
	        	MainFrame.boundsMaxX = Math.max(MainFrame.cropStartX, MainFrame.cropEndX);
	        	MainFrame.boundsMinY = Math.min(MainFrame.cropStartY, MainFrame.cropEndY);
	        	MainFrame.boundsMaxY = Math.max(MainFrame.cropStartY, MainFrame.cropEndY);
	        }
			
		} else {
			
			MainFrame.viewB.removeMouseListener(MainFrame.viewB);
			MainFrame.viewB.removeMouseMotionListener(MainFrame.viewB);
			MainFrame.viewB.removeMouseWheelListener(MainFrame.viewB);
			
			ListenerManager.exitCropMode();
			
			MainFrame.viewB.removeMouseListener(MainFrame.cropSelectionListener);
			MainFrame.viewB.removeMouseMotionListener(MainFrame.cropSelectionListener);
			MainFrame.viewB.addMouseListener(MainFrame.viewB);
			MainFrame.viewB.addMouseMotionListener(MainFrame.viewB);
			MainFrame.viewB.addMouseWheelListener(MainFrame.viewB);
			
			if (MainFrame.viewB.mode != 1) {
				// Same argument order as view A: zoom first, then the offsets.
				AffineTransform at = ViewBTransforms.createTransform(ViewBTransforms.zoomLevel, ViewBTransforms.offsetX, ViewBTransforms.offsetY, true);
				double[] matrix = new double[6];
				at.getMatrix(matrix);
				at = null;
				
				double x0 = matrix[0] * MainFrame.cropStartX + matrix[2] * MainFrame.cropStartY + matrix[4];
				double y0 = matrix[1] * MainFrame.cropStartX + matrix[3] * MainFrame.cropStartY + matrix[5];
				double x1 = matrix[0] * MainFrame.cropEndX + matrix[2] * MainFrame.cropEndY + matrix[4];
				double y1 = matrix[1] * MainFrame.cropEndX + matrix[3] * MainFrame.cropEndY + matrix[5];
				double temp;
				
				// Make sure x0 and y0 < x1 and y1
				if (x1 < x0) {
					temp = x1;
					x1 = x0;
					x0 = temp;
				}
				if (y1 < y0) {
					temp = y1;
					y1 = y0;
					y0 = temp;
				}
				
				// Now update save the bounds globally
				MainFrame.boundsMinX = (int) Math.round(x0);
				MainFrame.boundsMaxX = (int) Math.round(x1);
				MainFrame.boundsMinY = (int) Math.round(y0);
				MainFrame.boundsMaxY = (int) Math.round(y1);
				
	        } else {
	        	MainFrame.boundsMinX = Math.min(MainFrame.cropStartX, MainFrame.cropEndX);
	        	MainFrame.boundsMaxX = Math.max(MainFrame.cropStartX, MainFrame.cropEndX);
	        	MainFrame.boundsMinY = Math.min(MainFrame.cropStartY, MainFrame.cropEndY);
	        	MainFrame.boundsMaxY = Math.max(MainFrame.cropStartY, MainFrame.cropEndY);
	        }
				
		}
		
		// Slot 1 of imageData must hold a BufferedImage, or the cast throws ClassCastException;
		// the size comes from that slot whichever view was cropped.
		MainFrame.imageWidth = ((BufferedImage)ImageViewer.imageData[1]).getWidth();
		MainFrame.imageHeight = ((BufferedImage)ImageViewer.imageData[1]).getHeight();
		
		// Pairs with the removal in the AskUserToCropWorker constructor; adding without that
		// earlier removal would register the listener twice.
		MainFrame.fileList.addListSelectionListener(MainFrame.fileSelectionListener);
		
		AstroPixelProcessor.tabbedPane.setSelectedIndex(3);
		
		// The prompt label spans columns 1 to 3 and the cancel button columns 4 to 7 of row 16,
		// the same cells the crop panel covers in CropPanelRestore.
		AstroPixelProcessor.mainPanel.remove(AstroPixelProcessor.cropPanel);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 5, 5);
		constraints.gridx = 1;
		constraints.gridy = 16;
		AstroPixelProcessor.mainPanel.add(AstroPixelProcessor.cropPromptLabel, constraints);
		
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 4;
		constraints.insets = new Insets(0, 0, 5, 5);
		constraints.gridx = 4;
		constraints.gridy = 16;
		AstroPixelProcessor.mainPanel.add(AstroPixelProcessor.cropCancelButton, constraints);
		
		// After children of a shown container change, revalidate and repaint are needed for the
		// new layout to appear on screen.
		AstroPixelProcessor.mainPanel.doLayout();
		AstroPixelProcessor.mainPanel.revalidate();
		AstroPixelProcessor.mainPanel.repaint();
		
	}

}
