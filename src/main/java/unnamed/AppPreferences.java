package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.SystemSetup;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;

/**
 * The application's stored preferences and its global processing state: the frame list, the
 * light/result table with its registration details, the executors and the working directory.
 * The settings are kept in java.util.prefs and read back at the next start.
 */
public class AppPreferences {

	/** the node the settings are stored in */
	static Preferences store = Preferences.userNodeForPackage(AppPreferences.class);

	// RAW conversion settings
	public static boolean cameraWhiteBalance = true;
	public static boolean cameraColorMatrix = true;
	public static boolean forceCfa;
	public static String demosaicPattern = AstroPixelProcessor.demosaicOptions[0];

	// directories
	public static File workingDirectory;
	public static boolean workingDirectorySet;
	public static File lastDirectory;
	public static File lightsDirectory;

	// frames and results
	public static ArrayList<Object[]> frameList = new ArrayList<Object[]>();
	public static Object[][] resultTable; // rows of the lights: [0] selected, [1] label, [2] File, [6]-[14] results, [18] CFA
	public static Object[][] resultFlags;
	public static Object[][][] resultDetails;
	public static Object[][][] cachedDetails;
	public static Object[][] lightCalibrationTable;
	public static Object normalizeResult; // non-null while the 5) NORMALIZE results are valid
	public static Object masterFrameSettings;
	public static RegistrationPanel registrationPanel;
	public static TolerancePanel tolerances;
	public static ThresholdPanel thresholdPanel;
	public static int minX, maxX, minY, maxY; // search box of the registration offset
	public static double imageViewerZoomFactor = 1d;

	// state
	public static boolean applicationIdle = true;
	public static boolean processingRunning;
	public static boolean cometCancelRequested;
	public static Window busyIndicator;
	public static java.util.concurrent.Future<?> starAnalysisTask; // the last step 3 run of the analyse stars button

	// executors: top-level tasks run on executor; the cached pools never make a task wait for a thread
	public static final ExecutorService executor = Executors.newCachedThreadPool();
	public static final ExecutorService calibrationExecutor = AstroPixelProcessor.pool6;
	public static final ExecutorService conversionExecutor = AstroPixelProcessor.pool7;
	public static final ExecutorService analysisExecutor = AstroPixelProcessor.pool8;
	public static final ExecutorService estimatorPool = AstroPixelProcessor.pool9;
	public static final ExecutorService locationScaleExecutor = AstroPixelProcessor.pool9;
	public static final ExecutorService cfaPool = Executors.newCachedThreadPool();
	public static final ExecutorService cfaExecutor = cfaPool;
	public static final ExecutorService imageCreatorExecutor = cfaPool;
	public static final ExecutorService badPixelPool = cfaPool;

	private static final String[] frameListColumns = {"use", "type", "file", "CFA"};
	private static final int[] frameListIndex = {0, 1, 2, 18};
	private static final String[] resultColumns = {"use", "type", "file", "stars", "background", "dispersion",
			"noise", "SNR", "star pair / shift", "RMS", "quality", "registration"};
	private static final int[] resultIndex = {0, 1, 2, 6, 7, 8, 9, 10, 11, 12, 13, 14};

	/** the frame list as shown in its table: the rows of MainFrame.fileEntries */
	public static final AbstractTableModel frameListModel = new RowsModel(frameListColumns, frameListIndex) {
		private static final long serialVersionUID = 1L;

		Object[][] rows() {
			return MainFrame.fileEntries;
		}
	};

	/** the light / result table: the rows of resultTable */
	public static final AbstractTableModel resultTableModel = new RowsModel(resultColumns, resultIndex) {
		private static final long serialVersionUID = 1L;

		Object[][] rows() {
			return resultTable;
		}
	};

	/**
	 * reads the stored settings into the static fields of the main class and of this class
	 */
	public static void loadPreferences() {
		AstroPixelProcessor.toolTipsEnabled = store.getBoolean("toolTipsEnabled", AstroPixelProcessor.toolTipsEnabled);
		AstroPixelProcessor.consoleEnabled = store.getBoolean("consoleEnabled", AstroPixelProcessor.consoleEnabled);
		AstroPixelProcessor.soundOnCompletion = store.getBoolean("soundOnCompletion", AstroPixelProcessor.soundOnCompletion);
		AstroPixelProcessor.tuneName = store.get("tuneName", AstroPixelProcessor.tuneName);
		AstroPixelProcessor.frameListSeparate = store.getBoolean("frameListSeparate", AstroPixelProcessor.frameListSeparate);
		AstroPixelProcessor.imageViewerSeparate = store.getBoolean("imageViewerSeparate", AstroPixelProcessor.imageViewerSeparate);
		AstroPixelProcessor.consoleSeparate = store.getBoolean("consoleSeparate", AstroPixelProcessor.consoleSeparate);
		AstroPixelProcessor.frameDividerLocation = store.getInt("frameDividerLocation", AstroPixelProcessor.frameDividerLocation);
		AstroPixelProcessor.imageDividerLocation = store.getInt("imageDividerLocation", AstroPixelProcessor.imageDividerLocation);
		AstroPixelProcessor.imageDividerRatio = store.getDouble("imageDividerRatio", AstroPixelProcessor.imageDividerRatio);
		cameraWhiteBalance = store.getBoolean("cameraWhiteBalance", cameraWhiteBalance);
		cameraColorMatrix = store.getBoolean("cameraColorMatrix", cameraColorMatrix);
		forceCfa = store.getBoolean("forceCfa", forceCfa);
		demosaicPattern = store.get("demosaicPattern", demosaicPattern);
		workingDirectory = file(store.get("workingDirectory", null));
		SystemSetup.workingDirectory = workingDirectory;
		lastDirectory = file(store.get("lastDirectory", null));
	}

	/**
	 * stores every setting, the directories included
	 */
	public static void saveAll() {
		store.putBoolean("toolTipsEnabled", AstroPixelProcessor.toolTipsEnabled);
		store.putBoolean("consoleEnabled", AstroPixelProcessor.consoleEnabled);
		store.putBoolean("soundOnCompletion", AstroPixelProcessor.soundOnCompletion);
		if (AstroPixelProcessor.tuneName != null) {
			store.put("tuneName", AstroPixelProcessor.tuneName);
		}
		store.putBoolean("frameListSeparate", AstroPixelProcessor.frameListSeparate);
		store.putBoolean("imageViewerSeparate", AstroPixelProcessor.imageViewerSeparate);
		store.putBoolean("consoleSeparate", AstroPixelProcessor.consoleSeparate);
		store.putInt("frameDividerLocation", AstroPixelProcessor.frameDividerLocation);
		store.putInt("imageDividerLocation", AstroPixelProcessor.imageDividerLocation);
		store.putDouble("imageDividerRatio", AstroPixelProcessor.imageDividerRatio);
		store.putBoolean("cameraWhiteBalance", cameraWhiteBalance);
		store.putBoolean("cameraColorMatrix", cameraColorMatrix);
		store.putBoolean("forceCfa", forceCfa);
		store.put("demosaicPattern", demosaicPattern);
		put("workingDirectory", workingDirectory);
		put("lastDirectory", lastDirectory);
	}

	/**
	 * sets workingDirectorySet: true when the working directory exists
	 */
	public static void checkWorkingDirectory() {
		workingDirectorySet = workingDirectory != null && workingDirectory.isDirectory();
	}

	/**
	 * returns the frame type of a frame list label, without the " STAR" and " REG" suffixes
	 */
	public static String toFrameType(String label) {
		String type = label.replace(" STAR", "").replace(" REG", "").trim();
		for (String frameType : AstroPixelProcessor.frameTypes) {
			if (frameType.equals(type)) {
				return frameType;
			}
		}
		return type;
	}

	/** writes the heading of a processing step to the console */
	public static void logStep(String step) {
		ConsolePanel.writeLine(step);
	}

	/** marks the start of a processing step */
	public static void beginStep() {
		processingRunning = true;
	}

	/**
	 * clears the registration results: the details and the registration columns of the result
	 * table
	 */
	public static void clearResults() {
		resultDetails = null;
		if (resultTable != null) {
			for (Object[] row : resultTable) {
				for (int c = 11; c <= 14; c++) {
					row[c] = "-";
				}
				row[1] = ((String) row[1]).replace(" REG", "");
			}
		}
		refreshResults();
	}

	/** shows the current result table */
	public static void refreshResults() {
		javax.swing.SwingUtilities.invokeLater(resultTableModel::fireTableDataChanged);
	}

	/**
	 * stops the viewer's mouse listeners when stopListener is set and clears the viewer unless
	 * keepImage is set, before a task
	 */
	public static void suspendImageViewer(boolean stopListener, boolean keepImage) {
		for (ImageViewer view : MainFrame.views()) {
			if (view != null && stopListener) {
				view.removeMouseListener(view);
				view.removeMouseMotionListener(view);
				view.removeMouseWheelListener(view);
			}
		}
		if (!keepImage) {
			ImageViewer.imageData = null;
			MainFrame.resetViews();
		}
	}

	/**
	 * restarts the viewer's mouse listeners after a task when restartListener is set
	 */
	public static void resumeImageViewer(boolean restartListener) {
		for (ImageViewer view : MainFrame.views()) {
			if (view != null && restartListener) {
				view.addMouseListener(view);
				view.addMouseMotionListener(view);
				view.addMouseWheelListener(view);
			}
		}
		ImageViewerZoom.restore();
	}

	private static File file(String path) {
		return path == null ? null : new File(path);
	}

	private static void put(String key, File file) {
		if (file == null) {
			store.remove(key);
		} else {
			store.put(key, file.getAbsolutePath());
		}
	}

	/**
	 * A table model over rows of Object[], showing the given columns of each row.
	 */
	abstract static class RowsModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		final String[] names;
		final int[] index;

		RowsModel(String[] names, int[] index) {
			this.names = names;
			this.index = index;
		}

		abstract Object[][] rows();

		public int getRowCount() {
			return rows() == null ? 0 : rows().length;
		}

		public int getColumnCount() {
			return names.length;
		}

		public String getColumnName(int column) {
			return names[column];
		}

		public Object getValueAt(int row, int column) {
			Object value = rows()[row][index[column]];
			return value instanceof File ? ((File) value).getName() : value;
		}

		public Class<?> getColumnClass(int column) {
			return column == 0 ? Boolean.class : Object.class;
		}

		public boolean isCellEditable(int row, int column) {
			return column == 0;
		}

		public void setValueAt(Object value, int row, int column) {
			rows()[row][index[column]] = value;
		}
	}
}
