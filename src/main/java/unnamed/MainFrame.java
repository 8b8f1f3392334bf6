package unnamed;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionListener;

/**
 * The main application window. Holds the static state of the frame list and of the image viewer
 * (single view, split views A and B, crop selection) that the listeners and workers read.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public static final Logger logger = Logger.getLogger(MainFrame.class.getName());

	// frame list
	public static JTable fileTable; // the frame list table
	public static ListSelectionModel fileList; // selection model of the frame list table
	public static ListSelectionListener fileSelectionListener; // loads the selected frame into the viewer
	public static Object[][] fileEntries = new Object[0][]; // rows of the frame list, col 2 the File
	public static int selectedIndex = -1;
	public static int lastSelectedIndex = -1;
	public static File selectedFile;
	public static File selectedFileCopy;
	public static boolean isLoading;

	// image viewer
	public static ImageViewer singleView; // the view when split view is off
	public static ImageViewer viewA; // left view of the split view
	public static ImageViewer viewB; // right view of the split view
	public static SwingWorker<?, ?> histogramTask; // the last histogram computation
	public static int imageWidth;
	public static int imageHeight;

	// crop selection on the viewer, in image coordinates
	public static CropController cropSelectionListener;
	public static boolean cropActive;
	public static int cropStartX, cropStartY, cropEndX, cropEndY;
	public static int boundsMinX, boundsMinY, boundsMaxX, boundsMaxY;

	/** the command of the last open button, read by OpenFilesListener */
	String lastActionCommand;

	public MainFrame(String title) {
		super(title);
	}

	/** the single view and the split views A and B (null before the window is built) */
	static ImageViewer[] views() {
		return new ImageViewer[] {singleView, viewA, viewB};
	}

	/** clears the views before a new frame is loaded into them */
	public static void resetViews() {
		for (ImageViewer view : views()) {
			if (view != null) {
				view.reset();
			}
		}
	}

	/** repaints the views */
	public static void refreshViews() {
		for (ImageViewer view : views()) {
			if (view != null) {
				view.repaint();
			}
		}
	}
}
