/*
 * Sets up and holds the application's shared state and builds its main window. main loads the
 * stored preferences, starts the JavaFX toolkit and tries to load LibRaw, recording each startup
 * failure in libRawLog instead of stopping, then queues StartupTask on the Swing event thread. The
 * constructor puts the viewer and frame list tabs beside seven workflow tabs and stores each
 * control in a public static field, so listeners, panels and workers in other classes can read it.
 * All tab builders must run before the busy-lock list is gathered, because that list reads the
 * fields and buttons they fill. prepareRun and prepareReprocess clear earlier results before the
 * next processing run.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import unnamed.AppPreferences;
import unnamed.BatchAddMultiplyListener;
import unnamed.BatchRotateResizeHandler;
import unnamed.AskUserToCropWorker;
import unnamed.CropAction;
import unnamed.CropPanelRestore;
import unnamed.FrameCalibrationWorker;
import unnamed.HeaderModifier;
import unnamed.HistogramCheckBoxListener;
import unnamed.ListPanel;
import unnamed.ImageViewer;
import unnamed.MainFrame;
import unnamed.OpenFilesListener;
import unnamed.ProcessingPanel;
import unnamed.ProcessingTask;
import unnamed.RegisterSavePanel;
import unnamed.RegistrationPanel;
import unnamed.ThresholdPanel;
import unnamed.WorkerState;
import unnamed.TolerancePanel;

/**
 * The main class. Holds the application-wide state in static fields: the platform, fonts, icons
 * and formats, the thread pools, the settings, and every control of the main window that the
 * listeners, panels and workers read. main() prepares that state, starts JavaFX and LibRaw and
 * queues StartupTask, which builds the main window through the constructor.
 */
public class AstroPixelProcessor {

	// platform; osName is lower case because LibRawLoader and FileDialogBridge test substrings
	public static final String osName = System.getProperty("os.name").toLowerCase();
	/**
	 * Kept exactly as the JVM reports it, unlike osName, which is lower-cased.
	 */
	public static final String osArch = System.getProperty("os.arch");
	/**
	 * Heap limit in MiB by integer division, so a 4294967296-byte limit gives 4096 and any
	 * remainder below one MiB is dropped.
	 */
	public static final long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
	/**
	 * The cast to the com.sun.management bean is what exposes getTotalMemorySize, the physical
	 * memory of the machine; the result is again truncated to whole MiB.
	 */
	public static final long totalSystemMemoryMb = ((com.sun.management.OperatingSystemMXBean) ManagementFactory
			.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
	public static boolean javaFxRunning; // set once the JavaFX toolkit is started
	public static boolean startupFlag;
	public static boolean extendedFormats; // adds the camera RAW filters to the file chooser

	// LibRaw, written by LibRawLoader
	public static boolean libRawLoaded;
	/**
	 * Starts empty and only grows: main appends one line per startup failure, JavaFX first and
	 * then LibRaw, each ended with the platform line separator.
	 */
	public static String libRawLog = "";
	public static File libRawFile, libIconvFile, rawConverterFile;
	public static String libRawPath, libIconvPath, rawConverterPath;

	// fonts, icons and formats
	public static Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Font labelFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	public static Font textAreaFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	/**
	 * Static fields initialise in textual order, so iconImage is loaded here before appIcon wraps
	 * it; an exception in loadIcon stops initialisation of the whole class.
	 */
	public static Image iconImage = loadIcon();
	public static Icon appIcon = new ImageIcon(iconImage);
	/**
	 * US symbols give every format below a dot as decimal separator whatever the default locale,
	 * so numbers read the same on every system.
	 */
	private static final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
	/**
	 * Prints up to three decimals and drops trailing zeros: 2.5 gives "2.5", 3.0 gives "3" and
	 * 1.23456 gives "1.235".
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("0.###", symbols);
	/**
	 * Pads to at least two digits, so 7 gives "07"; the constructor uses it to build the names
	 * busyLockedControl01 to busyLockedControl68.
	 */
	public static final DecimalFormat twoDigitFormat = new DecimalFormat("00", symbols);
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);
	public static final DecimalFormat kappaFormat = new DecimalFormat("0.0", symbols);
	public static final DecimalFormat valueFormat = new DecimalFormat("0.000", symbols);
	/**
	 * No decimals; DecimalFormat rounds half to even by default, so 2.5 gives "2" and 3.5 gives
	 * "4".
	 */
	public static final DecimalFormat shortFormat = new DecimalFormat("0", symbols);

	// thread count and the nine worker pools that ThreadCountSliderListener resizes
	public static int threadCount = Runtime.getRuntime().availableProcessors();
	/**
	 * threadCount is declared above these pools, so it already holds the processor count when
	 * newPool reads it; declared below, it would still be 0, and the ThreadPoolExecutor
	 * constructor would throw IllegalArgumentException and fail class initialisation.
	 */
	public static final ThreadPoolExecutor pool1 = newPool(), pool2 = newPool(), pool3 = newPool(), pool4 = newPool(),
			pool5 = newPool(), pool6 = newPool(), pool7 = newPool(), pool8 = newPool(), pool9 = newPool();
	/**
	 * The five named executors are aliases of pool1 to pool5, not separate executors, so resizing
	 * or shutting down one of those pools changes its alias too.
	 */
	public static final ExecutorService executor = pool1; // row workers of the loaders and star analysis
	public static final ExecutorService workerPool = pool2; // cold column strips
	public static final ExecutorService taskExecutor = pool3; // hot column strips
	public static final ExecutorService calibrationPool = pool4; // hot pixel sections
	public static final ExecutorService darkScaleExecutor = pool5; // dark scale estimates

	// settings of the configuration dialog, read by SystemSetup and AppPreferences
	public static boolean toolTipsEnabled = true;
	public static boolean consoleEnabled = true;
	public static boolean soundOnCompletion = true;
	public static String tuneName = "Gong";
	public static boolean frameListSeparate, frameListHidden, imageViewerSeparate;
	public static boolean consoleSeparate = true;
	public static int frameDividerLocation = 400, imageViewerWidth, imageDividerLocation;
	public static double imageDividerRatio = 0.8d;
	public static int consoleMaxLines = 10000; // the console is trimmed beyond this many lines

	// console
	public static ConsolePanel consolePanel;
	public static boolean consoleInFrame, consoleCloseRequested;

	// windows and panes
	public static MainFrame mainFrame;
	public static JTabbedPane mainTabs; // image viewer and frame list tabs; the console is tab 2
	public static JTabbedPane tabbedPane; // the workflow tabs
	public static JSplitPane mainSplitPane, imageViewerSplitPane, frameSplitPane;
	public static JPanel sidePanel, viewerContainer, mainPanel;
	public static Component imageViewerPane;
	public static JScrollPane panelScrollPane;
	public static int dividerLocation;
	public static boolean panelShown, fullScreenMode;

	// image viewer state
	public static boolean splitViewEnabled, splitViewReady, viewASelected;

	// option lists
	public static final String[] frameTypes = {"Light", "Dark", "Flat", "Bias", "DarkFlat", "MasterDarkFlat",
			"BadPixelMap", "MasterFlat", "MasterDark", "MasterBias", "Other"};
	/**
	 * Built from frameTypes[0], "Light", which works only because frameTypes is declared, and so
	 * initialised, above it.
	 */
	public static final String[] lightTag = {frameTypes[0]};
	public static final String[] sourceLabels = {"source"};
	public static final String[] calibrationTags = {"calibration"};
	public static final String[] demosaicOptions = {"from file", "RGGB", "BGGR", "GRBG", "GBRG"};
	public static final String[] demosaicValues = {"AAHD", "VNG", "mono (no CFA)", "CFA (no demosaic)"};
	public static final String[] colorOptions = {"camera", "sRGB"};
	public static final String[] normalizationOptions = {"mean & standard deviation", "median & MAD"};
	public static final String[] estimateModes = {"fast", "exact"};
	public static final String[] registrationModes = {"normal", "mosaic", "comet", "registration disabled"};
	public static final String[] projectionModels = {"projective", "calibrated projective"};
	public static final String[] compositionModes = {"reference"};
	public static final String[] rejectionModes = {"no rejection"};
	public static final String[] noSuffixMethods = {"nearest neighbour", "bilinear"};
	public static final String[] astroMethods = {"linear", "quadratic", "cubic"};

	// controls read by the listeners, panels and workers
	public static JButton workingDirectoryButton, saveDirectoryButton, alignButton, cropCancelButton;
	public static JMenuItem preferencesMenuItem;
	public static ActionListener cancelListener;
	public static JCheckBox cameraColorMatrixBox, cameraWhiteBalanceBox, forceCfaBox, saveIntermediateCheckBox;
	// 2) CALIBRATE settings that ProcessingTask hands to FrameCalibrationWorker
	public static JCheckBox adaptivePedestalCheckBox, darkScalingCheckBox, hotPixelCheckBox, hotColumnCheckBox,
			coldColumnCheckBox;
	public static JSpinner hotPixelKappaSpinner, hotColumnKappaSpinner, coldColumnKappaSpinner;
	public static JComboBox<Object> demosaicPatternBox, demosaicBox, colorBox, cfaControl1;
	public static JComponent cfaControl2, cfaControl3, colorDependent;
	public static JComponent demosaicControl1, demosaicControl2, demosaicControl3, demosaicControl4;
	public static JToggleButton normalizeToggle, controlsToggle;
	public static JComponent normalizeDependentA, normalizeDependentB, normalizeDependentC, normalizeDependentD;
	public static JComponent controlGroup1, controlGroup2, controlGroup3;
	public static JCheckBox sameCameraCheckBox, registrationDisabledBox, flipXYBox, dynamicDistortionBox,
			useStarMatchingBox, flipDescriptorsBox, useStarAnalysisBox, useSubPixelBox, useAutoScaleBox,
			useFilterBox, useSmoothingBox, noModelCheckBox;
	public static JComboBox<Object> distortionModelCombo, analysisModeCombo, matchMethodCombo, registrationModeCombo,
			projectionModelCombo, descriptorCombo, dynamicStepCombo, sigmaCombo, thresholdCombo, starTargetCombo,
			scaleStopCombo, toleranceCombo;
	public static JCheckBox preserveMetadataCheckBox, overwriteExistingCheckBox, cosmeticCorrectionCheckBox,
			dropOutliersCheckBox, debayerCheckBox, normalizeLightsCheckBox, autoStretchCheckBox, nuosCheckBox;
	public static JComboBox<Object> outputFormatCombo, bitDepthCombo, interpolationCombo, projectionCombo,
			blendAmountCombo, rejectionSigmaCombo, cropRatioCombo, outputScaleCombo, astroMethodComboBox;
	public static JPanel cropPanel;
	public static JLabel cropPromptLabel;
	public static JSpinner xSpinner, ySpinner, xSpinnerAlt, ySpinnerAlt;
	public static Object cropX, cropY; // spinner values kept while a crop is chosen on the viewer

	/** Controls that are enabled only while the application is idle (BusyStateSwitcher). */
	public static JComponent busyLockedControl01, busyLockedControl02, busyLockedControl03, busyLockedControl04,
			busyLockedControl05, busyLockedControl06, busyLockedControl07, busyLockedControl08, busyLockedControl09,
			busyLockedControl10, busyLockedControl11, busyLockedControl12, busyLockedControl13, busyLockedControl14,
			busyLockedControl15, busyLockedControl16, busyLockedControl17, busyLockedControl18, busyLockedControl19,
			busyLockedControl20, busyLockedControl21, busyLockedControl22, busyLockedControl23, busyLockedControl24,
			busyLockedControl25, busyLockedControl26, busyLockedControl27, busyLockedControl28, busyLockedControl29,
			busyLockedControl30, busyLockedControl31, busyLockedControl32, busyLockedControl33, busyLockedControl34,
			busyLockedControl35, busyLockedControl36, busyLockedControl37, busyLockedControl38, busyLockedControl39,
			busyLockedControl40, busyLockedControl41, busyLockedControl42, busyLockedControl43, busyLockedControl44,
			busyLockedControl45, busyLockedControl46, busyLockedControl47, busyLockedControl48, busyLockedControl49,
			busyLockedControl50, busyLockedControl51, busyLockedControl52, busyLockedControl53, busyLockedControl54,
			busyLockedControl55, busyLockedControl56, busyLockedControl57, busyLockedControl58, busyLockedControl59,
			busyLockedControl60, busyLockedControl61, busyLockedControl62, busyLockedControl63, busyLockedControl64,
			busyLockedControl65, busyLockedControl66, busyLockedControl67, busyLockedControl68;

	/** shows "using N threads" next to the thread slider */
	final JLabel threadLabel = new JLabel();
	/** the open, tool and registration buttons, locked with the settings while busy */
	private final List<JComponent> actionButtons = new ArrayList<JComponent>();

	public static void main(String[] args) {
		// Preferences load before anything else in main, so the values the constructor later reads
		// from AppPreferences, such as cameraWhiteBalance and demosaicPattern, are present when
		// StartupTask builds the window.
		AppPreferences.loadPreferences();
		// The file choosers are JavaFX dialogs; the toolkit must stay up after a chooser closes.
		try {
			// Platform.startup runs its runnable on the JavaFX thread once the toolkit is up; an
			// empty one is enough because only the running toolkit is needed. Catching Throwable
			// also covers linkage errors when JavaFX classes are absent, and the
			// IllegalStateException thrown when the toolkit is already running.
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			javaFxRunning = true;
		} catch (Throwable t) {
			// libRawLog is assigned here, not appended to, because this is the first possible
			// write to it.
			javaFxRunning = false;
			libRawLog = "JavaFX could not be started: " + t + System.lineSeparator();
		}
		// A missing library resource ends in an unchecked error; startup goes on without LibRaw.
		try {
			LibRawLoader.loadLibrary();
		} catch (Throwable t) {
			libRawLoaded = false;
			// Appended after any JavaFX line, so both causes stay in the log.
			libRawLog = libRawLog + "LibRaw : " + t + System.lineSeparator();
		}
		// Read only after the load attempt, so the extended file filters follow whatever
		// libRawLoaded holds then; after a thrown error it has just been set false.
		extendedFormats = libRawLoaded;
		// All Swing construction runs on the event dispatch thread, and only after preferences,
		// JavaFX and LibRaw are settled.
		SwingUtilities.invokeLater(new StartupTask());
	}

	/**
	 * Builds the main window: the image viewer and frame list tabs on the left, the workflow tabs
	 * on the right, with every control the listeners and panels read, each with its listener.
	 */
	public AstroPixelProcessor() {
		// The frame is stored in the static field first, because the menu, loadTab and the
		// histogram switch hand mainFrame to their listeners while the window is still being
		// built.
		mainFrame = new MainFrame("Image processing 2.0.0-beta18");
		mainFrame.setIconImage(iconImage);
		// With DO_NOTHING_ON_CLOSE the close button neither hides nor disposes the frame; ending
		// the application is left to whatever reacts to the window closing event.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Settings");
		preferencesMenuItem = new JMenuItem("Preferences...");
		// ConfigurationDialogAction receives this command in its event, so the string and the
		// listener belong together.
		preferencesMenuItem.setActionCommand("configureAPP");
		preferencesMenuItem.addActionListener(new ConfigurationDialogAction());
		menu.add(preferencesMenuItem);
		menuBar.add(menu);
		mainFrame.setJMenuBar(menuBar);

		// frame list: its selection loads the frame into the views, which createViews connects
		MainFrame.fileTable = new JTable(AppPreferences.frameListModel);
		// At most one row can be selected, so the selection model stored in MainFrame.fileList
		// below always points at one frame or none.
		MainFrame.fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Both MainFrame fields must be set before ImageViewer.createViews runs, since the views
		// are connected to this selection model there.
		MainFrame.fileList = MainFrame.fileTable.getSelectionModel();

		// image viewer tab: the views, with the histogram and split view switches beside them
		ImageViewer.createViews();
		JCheckBox histogramBox = checkBox("histogram 10 / 50 bins", false);
		histogramBox.setActionCommand("histogramCheckBoxPushed");
		// HistogramCheckBoxListener receives the frame and the "histogramCheckBoxPushed" command;
		// the box starts cleared.
		histogramBox.addActionListener(new HistogramCheckBoxListener(mainFrame));
		JCheckBox splitViewBox = checkBox("split view", false);
		// An item listener fires on both selecting and clearing the box, including setSelected
		// calls made in code, not only on clicks.
		splitViewBox.addItemListener(new AsyncItemListener(this));
		JPanel viewSwitches = column(histogramBox, splitViewBox);
		imageViewerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, ImageViewer.viewerPanel, viewSwitches);
		// Resize weight 1 gives all extra width to the viewer panel when the window grows, so the
		// switch column keeps its preferred width.
		imageViewerSplitPane.setResizeWeight(1d);

		// frame list tab: the frame list above the light / result table
		JTable resultTable = new JTable(AppPreferences.resultTableModel);
		// The frame list, wrapped in ListPanel, goes on top and the result table below;
		// frameDividerLocation, 400 by default, is a pixel offset from the top.
		frameSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new ListPanel(MainFrame.fileTable), new JScrollPane(resultTable));
		frameSplitPane.setDividerLocation(frameDividerLocation);

		mainTabs = new JTabbedPane();
		mainTabs.addTab("IMAGE VIEWER", imageViewerSplitPane);
		mainTabs.addTab("FRAME LIST", frameSplitPane);
		// imageViewerPane is the tabbed pane itself; add without a constraint puts it in the
		// BorderLayout centre, so it fills viewerContainer.
		imageViewerPane = mainTabs;
		viewerContainer = new JPanel(new BorderLayout());
		viewerContainer.add(imageViewerPane);
		panelScrollPane = new JScrollPane();
		// panelScrollPane is created empty and hidden; nothing is put in it here.
		panelScrollPane.setVisible(false);

		// workflow tabs
		tabbedPane = new JTabbedPane();
		// Each tab sits in a JScrollPane so long tabs scroll. Tab indexes differ from the numbers
		// in the titles: TOOLS is index 3, "3) ANALYSE STARS" index 4 and "5) NORMALIZE" index 6,
		// so code selecting by position must count this way. The builder order rawTab, loadTab,
		// calibrateTab, toolsTab, analyseTab, registerTab, normalizeTab also fixes the order of
		// actionButtons.
		tabbedPane.addTab("0) RAW/FITS", new JScrollPane(rawTab()));
		tabbedPane.addTab("1) LOAD", new JScrollPane(loadTab()));
		tabbedPane.addTab("2) CALIBRATE", new JScrollPane(calibrateTab()));
		// tab 3 holds the crop panel, which CropModeSwitch selects after a crop is drawn
		tabbedPane.addTab("TOOLS", new JScrollPane(toolsTab()));
		tabbedPane.addTab("3) ANALYSE STARS", new JScrollPane(analyseTab()));
		tabbedPane.addTab("4) REGISTER", new JScrollPane(registerTab()));
		tabbedPane.addTab("5) NORMALIZE", new JScrollPane(normalizeTab()));

		// Minimum one thread. The maximum is the larger of threadCount and the processor count,
		// because a JSlider rejects an initial value outside its range: threadCount 16 on an
		// 8-processor machine gives a range of 1 to 16.
		JSlider threadSlider = new JSlider(1, Math.max(threadCount, Runtime.getRuntime().availableProcessors()), threadCount);
		threadSlider.addChangeListener(new ThreadCountSliderListener(this));
		// Shows the count the pools were sized with, for example "using 8 threads"; threadLabel is
		// an instance field, which is why ThreadCountSliderListener is given this instance.
		threadLabel.setText("using " + numberFormat.format(threadCount) + " threads");
		workingDirectoryButton = button("working directory", "setWorkingDirectory", e -> SystemSetup.chooseWorkingDirectory());
		JButton runButton = button("run", "run", new RunProcessingAction(this));
		JButton reprocessButton = button("reprocess", "reprocess", new ReprocessListener(this));
		JPanel top = column(row(workingDirectoryButton), row(threadSlider, threadLabel));
		sidePanel = new JPanel(new BorderLayout());
		sidePanel.add(top, BorderLayout.NORTH);
		sidePanel.add(tabbedPane, BorderLayout.CENTER);
		// run and reprocess sit below the tabbed pane, so they stay visible whichever workflow tab
		// is open.
		sidePanel.add(row(runButton, reprocessButton), BorderLayout.SOUTH);

		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewerContainer, sidePanel);
		mainSplitPane.setResizeWeight(1d);
		// Resize weight 1 sends extra width to the viewer side; the divider is 24 pixels wide.
		mainSplitPane.setDividerSize(24);
		mainFrame.getContentPane().add(mainSplitPane);

		// Built only after every tab method has run, since it reads the control fields they
		// assign; built earlier it would hold nulls. It holds 26 named controls and then 22 action
		// buttons: 11 open buttons, 9 tool and crop buttons, and the register and save buttons, 48
		// entries in all.
		List<JComponent> locked = new ArrayList<JComponent>(Arrays.asList(workingDirectoryButton, runButton,
				reprocessButton, threadSlider, preferencesMenuItem, alignButton, saveDirectoryButton, normalizeToggle,
				cameraColorMatrixBox, cameraWhiteBalanceBox, forceCfaBox, demosaicPatternBox, demosaicBox, colorBox,
				saveIntermediateCheckBox, histogramBox, splitViewBox, astroMethodComboBox, xSpinner, ySpinner,
				registrationModeCombo, outputFormatCombo, bitDepthCombo, interpolationCombo, xSpinnerAlt, ySpinnerAlt));
		locked.addAll(actionButtons);
		// Each of the 68 fields is filled by name through reflection, twoDigitFormat giving "01"
		// to "68". Slot i takes entry i modulo the list size: with 48 entries, busyLockedControl01
		// to busyLockedControl48 get each entry once, and busyLockedControl49, at i 48, starts
		// again at entry 0, the working directory button. A renamed or non-public field makes
		// getField fail, which ends construction with IllegalStateException.
		for (int i = 0; i < 68; i++) {
			try {
				AstroPixelProcessor.class.getField("busyLockedControl" + twoDigitFormat.format(i + 1))
						.set(null, locked.get(i % locked.size()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		mainFrame.setPreferredSize(new Dimension(1400, 900));
		// pack sizes the frame to its preferred 1400 by 900 pixels, and
		// setLocationRelativeTo(null) then centres it on the screen.
		mainFrame.pack();
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);
		// proportional divider locations need the laid out window
		SwingUtilities.invokeLater(() -> {
			// setDividerLocation with a double multiplies the pane's current width minus its
			// divider width, which is 0 before layout; a main split pane 1400 pixels wide with its
			// 24-pixel divider gets (1400 - 24) * 0.6 = 825.6, truncated to 825.
			imageViewerSplitPane.setDividerLocation(imageDividerRatio);
			mainSplitPane.setDividerLocation(0.6d);
		});
	}

	private JPanel rawTab() {
		// The check boxes start from the stored preferences; each listener in this tab receives
		// this instance.
		cameraWhiteBalanceBox = checkBox("camera white balance", AppPreferences.cameraWhiteBalance);
		cameraWhiteBalanceBox.addActionListener(new CameraWhiteBalanceListener(this));
		cameraColorMatrixBox = checkBox("camera colour matrix", AppPreferences.cameraColorMatrix);
		cameraColorMatrixBox.addActionListener(new CameraColorMatrixListener(this));
		// demosaicBox and colorBox get no stored value, so they start at their first items, "AAHD"
		// and "camera".
		demosaicBox = new JComboBox<Object>(demosaicValues);
		demosaicBox.addActionListener(new DemosaicSelectionListener(this));
		colorBox = new JComboBox<Object>(colorOptions);
		colorBox.addActionListener(new ColorSelectionListener(this));
		forceCfaBox = checkBox("force Bayer CFA", AppPreferences.forceCfa);
		forceCfaBox.addActionListener(new ForceCfaListener(this));
		demosaicPatternBox = new JComboBox<Object>(demosaicOptions);
		// The stored pattern is selected before DemosaicPatternListener is attached, so restoring
		// it does not fire the listener; a stored value not in demosaicOptions leaves "from file"
		// selected, since a non-editable JComboBox ignores items outside its list.
		demosaicPatternBox.setSelectedItem(AppPreferences.demosaicPattern);
		demosaicPatternBox.addActionListener(new DemosaicPatternListener(this));
		JLabel demosaicLabel = new JLabel("demosaic");
		JLabel colorLabel = new JLabel("colour space");
		JLabel patternLabel = new JLabel("CFA pattern");
		// the demosaic controls, the colour dependent control and the CFA controls
		demosaicControl1 = cameraWhiteBalanceBox;
		// These fields alias the controls above rather than copying them: demosaicControl2,
		// colorDependent and cameraColorMatrixBox are one component, so a change made through any
		// of these names affects all three.
		demosaicControl2 = cameraColorMatrixBox;
		demosaicControl3 = colorLabel;
		demosaicControl4 = demosaicLabel;
		colorDependent = cameraColorMatrixBox;
		cfaControl1 = demosaicPatternBox;
		cfaControl2 = forceCfaBox;
		cfaControl3 = patternLabel;
		// Each row is a left-aligned FlowLayout, and the column stacks the rows from top to
		// bottom.
		return column(row(demosaicLabel, demosaicBox), row(colorLabel, colorBox), row(cameraWhiteBalanceBox),
				row(cameraColorMatrixBox), row(patternLabel, demosaicPatternBox), row(forceCfaBox));
	}

	private JPanel loadTab() {
		// One OpenFilesListener serves all eleven buttons; each pair's second element is the
		// action command it receives, which is all that tells the buttons apart.
		OpenFilesListener open = new OpenFilesListener(mainFrame);
		String[][] buttons = {{"lights", "OpenLights"}, {"darks", "OpenDarks"}, {"flats", "OpenFlats"},
				{"bias", "OpenBiass"}, {"dark flats", "OpenDarkFlats"}, {"master dark flat", "OpenMasterDarkFlat"},
				{"bad pixel map", "openBPM"}, {"master flat", "OpenMasterFlat"}, {"master dark", "OpenMasterDark"},
				{"master bias", "OpenMasterBiass"}, {"other processed", "OpenOtherProcessed"}};
		// Zero rows with one column lets GridLayout add a row per button, with 4-pixel gaps.
		JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
		for (String[] b : buttons) {
			JButton openButton = button(b[0], b[1], open);
			// Each open button joins actionButtons, which the constructor appends to the busy-lock
			// list.
			actionButtons.add(openButton);
			panel.add(openButton);
		}
		return panel;
	}

	private JPanel calibrateTab() {
		// None of these boxes or spinners gets a listener, so a change has no immediate effect;
		// the current values stay in the static fields for later reads.
		saveIntermediateCheckBox = checkBox("save intermediate calibration passes", false);
		adaptivePedestalCheckBox = checkBox("adaptive data pedestal", true);
		darkScalingCheckBox = checkBox("dark frame scaling", false);
		hotPixelCheckBox = checkBox("hot pixel correction", false);
		hotColumnCheckBox = checkBox("hot column correction", false);
		coldColumnCheckBox = checkBox("cold column correction", false);
		// Each model is value, minimum, maximum and step: the hot pixel kappa starts at 4.0 and
		// moves in 0.1 steps between 0.5 and 20.0, while the column kappas start at 5.0 with the
		// same range.
		hotPixelKappaSpinner = new JSpinner(new SpinnerNumberModel(4.0, 0.5, 20.0, 0.1));
		hotColumnKappaSpinner = new JSpinner(new SpinnerNumberModel(5.0, 0.5, 20.0, 0.1));
		coldColumnKappaSpinner = new JSpinner(new SpinnerNumberModel(5.0, 0.5, 20.0, 0.1));
		return column(row(saveIntermediateCheckBox), row(adaptivePedestalCheckBox), row(darkScalingCheckBox),
				row(hotPixelCheckBox, new JLabel("kappa"), hotPixelKappaSpinner),
				row(hotColumnCheckBox, new JLabel("kappa"), hotColumnKappaSpinner),
				row(coldColumnCheckBox, new JLabel("kappa"), coldColumnKappaSpinner));
	}

	private JPanel analyseTab() {
		// step 3 alone; RegistrationPanel clicks it for lights without star analysis and the
		// registration waits for starAnalysisTask
		alignButton = button("analyse stars", "analyseStars", e -> {
			// A new task is built on every click, and the task is added as a listener of its own
			// property changes before it is submitted.
			ProcessingTask task = new ProcessingTask(false, null, null, true, false, false, false, null, null, false);
			task.addPropertyChangeListener(task);
			// The Future is kept in AppPreferences.starAnalysisTask, each click replacing the
			// previous one, so a waiting registration sees the latest analysis; this uses
			// AppPreferences.executor, not this class's executor field.
			AppPreferences.starAnalysisTask = AppPreferences.executor.submit(task);
		});
		return column(row(alignButton));
	}

	private JPanel registerTab() {
		// Published in AppPreferences before the register button below is bound to it; the panel
		// receives the "startAlignment" command.
		RegistrationPanel registrationPanel = new RegistrationPanel();
		AppPreferences.registrationPanel = registrationPanel;
		cancelListener = new CancelCometListener(this);
		sameCameraCheckBox = checkBox("same camera and optics", true);
		registrationDisabledBox = checkBox("disable registration", false);
		distortionModelCombo = new JComboBox<Object>(new Object[] {"no distortion model"});
		flipXYBox = checkBox("flip X/Y", false);
		dynamicDistortionBox = checkBox("dynamic distortion correction", false);
		// TolerancePanel must exist before controlGroup1 to controlGroup3 are read from its
		// spinners, or those lines throw NullPointerException; the groups are the spinners
		// themselves.
		AppPreferences.tolerances = new TolerancePanel();
		// A JCheckBox can sit in the JToggleButton field because JCheckBox extends JToggleButton;
		// it starts selected.
		controlsToggle = checkBox("custom tolerances", true);
		controlsToggle.addActionListener(new ControlsEnableListener(this));
		controlGroup1 = AppPreferences.tolerances.xSpinner;
		controlGroup2 = AppPreferences.tolerances.ySpinner;
		controlGroup3 = AppPreferences.tolerances.rotationSpinner;
		useStarMatchingBox = checkBox("star matching", true);
		flipDescriptorsBox = checkBox("flip descriptors", false);
		analysisModeCombo = new JComboBox<Object>(new Object[] {"triangles"});
		matchMethodCombo = new JComboBox<Object>(new Object[] {"least squares"});
		useStarAnalysisBox = checkBox("use star analysis", true);
		useSubPixelBox = checkBox("sub-pixel", true);
		useAutoScaleBox = checkBox("auto scale", true);
		dynamicStepCombo = new JComboBox<Object>(new Object[] {0.5d, 1.0d, 2.0d});
		useFilterBox = checkBox("filter", false);
		sigmaCombo = new JComboBox<Object>(new Object[] {1.0d, 2.0d, 3.0d});
		useSmoothingBox = checkBox("smoothing", false);
		thresholdCombo = new JComboBox<Object>(new Object[] {0.5d, 0.75d, 0.9d});
		starTargetCombo = new JComboBox<Object>(new Object[] {100, 250, 500, 1000});
		scaleStopCombo = new JComboBox<Object>(new Object[] {1, 5, 10, 20});
		// The autoboxed Integer 10 equals the list item 10, so the third item is selected; a value
		// missing from the list would leave 1 selected.
		scaleStopCombo.setSelectedItem(10);
		registrationModeCombo = new JComboBox<Object>(registrationModes);
		noModelCheckBox = checkBox("no model", false);
		projectionModelCombo = new JComboBox<Object>(projectionModels);
		descriptorCombo = new JComboBox<Object>(new Object[] {"triangles"});
		// These items are Float, unlike the Double items of the other numeric combos, so the
		// selected item of this combo is a Float.
		toleranceCombo = new JComboBox<Object>(new Object[] {1.0f, 2.0f, 5.0f});
		JButton registerButton = button("start registration", "startAlignment", registrationPanel);

		RegisterSavePanel savePanel = new RegisterSavePanel();
		// savePanel handles both the save directory button and the save button, which reach it
		// with different commands.
		saveDirectoryButton = button("save directory", "setSaveRegisteredLightsDirectory", savePanel);
		preserveMetadataCheckBox = checkBox("preserve metadata", true);
		overwriteExistingCheckBox = checkBox("overwrite existing", false);
		outputFormatCombo = new JComboBox<Object>(new Object[] {"FITS", "TIFF", "PNG"});
		bitDepthCombo = new JComboBox<Object>(new Object[] {"16-bit", "32-bit float"});
		cosmeticCorrectionCheckBox = checkBox("cosmetic correction", false);
		blendAmountCombo = new JComboBox<Object>(new Object[] {0.0d, 0.5d, 1.0d});
		dropOutliersCheckBox = checkBox("drop outliers", false);
		rejectionSigmaCombo = new JComboBox<Object>(new Object[] {2.0d, 3.0d, 4.0d});
		debayerCheckBox = checkBox("debayer", false);
		cropRatioCombo = new JComboBox<Object>(new Object[] {1.0d, 0.9d, 0.8d});
		normalizeLightsCheckBox = checkBox("normalize lights", false);
		autoStretchCheckBox = checkBox("auto stretch", false);
		interpolationCombo = new JComboBox<Object>(new Object[] {noSuffixMethods[0], noSuffixMethods[1], "bicubic", "lanczos-3"});
		// Index 1 is noSuffixMethods[1], "bilinear".
		interpolationCombo.setSelectedIndex(1);
		nuosCheckBox = checkBox("no undershoot/overshoot (-NUOS)", false);
		outputScaleCombo = new JComboBox<Object>(new Object[] {1.0f, 0.5f, 2.0f});
		projectionCombo = new JComboBox<Object>(new Object[] {"reference"});
		AppPreferences.thresholdPanel = new ThresholdPanel();
		JButton saveButton = button("save registered lights", "saveRegisteredLights", savePanel);
		// Only the register and save buttons join actionButtons; the save directory button enters
		// the busy-lock list through its own field.
		actionButtons.add(registerButton);
		actionButtons.add(saveButton);

		return column(row(registrationModeCombo, registrationDisabledBox), row(sameCameraCheckBox, flipXYBox),
				row(new JLabel("distortion"), distortionModelCombo, dynamicDistortionBox),
				row(new JLabel("projection"), projectionModelCombo, noModelCheckBox), row(controlsToggle),
				AppPreferences.tolerances, row(useStarMatchingBox, flipDescriptorsBox, useStarAnalysisBox),
				row(new JLabel("descriptors"), descriptorCombo, analysisModeCombo, matchMethodCombo),
				row(useSubPixelBox, useAutoScaleBox, new JLabel("step"), dynamicStepCombo),
				row(useFilterBox, new JLabel("sigma"), sigmaCombo, useSmoothingBox),
				row(new JLabel("threshold"), thresholdCombo, new JLabel("tolerance"), toleranceCombo),
				row(new JLabel("#stars target"), starTargetCombo, new JLabel("scale stop"), scaleStopCombo),
				row(registerButton), row(saveDirectoryButton, outputFormatCombo, bitDepthCombo),
				row(new JLabel("interpolation"), interpolationCombo, nuosCheckBox),
				row(new JLabel("scale"), outputScaleCombo, new JLabel("projection"), projectionCombo),
				row(preserveMetadataCheckBox, overwriteExistingCheckBox, cosmeticCorrectionCheckBox),
				row(dropOutliersCheckBox, new JLabel("kappa"), rejectionSigmaCombo, debayerCheckBox),
				row(new JLabel("blend"), blendAmountCombo, new JLabel("crop"), cropRatioCombo),
				row(normalizeLightsCheckBox, autoStretchCheckBox), AppPreferences.thresholdPanel, row(saveButton));
	}

	private JPanel normalizeTab() {
		// Starts selected, so the dependent labels start enabled for normalising.
		normalizeToggle = checkBox("normalize lights (5) NORMALIZE)", true);
		NormalizeToggleListener normalizeListener = new NormalizeToggleListener(this);
		normalizeToggle.addActionListener(normalizeListener);
		// The four labels must exist before the listener is called below, since that call sets
		// their state from the toggle.
		normalizeDependentA = new JLabel("background");
		normalizeDependentB = new JLabel("dispersion");
		normalizeDependentC = new JLabel("noise");
		normalizeDependentD = new JLabel("SNR");
		// no results exist yet, so the listener only gives the labels their state for the toggle
		normalizeListener.actionPerformed(null);
		return column(row(normalizeToggle), row(normalizeDependentA, normalizeDependentB, normalizeDependentC,
				normalizeDependentD));
	}

	private JPanel toolsTab() {
		// Kept in a static field so the crop panel inside it can be swapped for the crop prompt
		// from other classes.
		mainPanel = new JPanel(new GridBagLayout());
		ProcessingPanel processingPanel = new ProcessingPanel();
		astroMethodComboBox = new JComboBox<Object>(astroMethods);
		// The four processing tools share one ProcessingPanel and reach it with different
		// commands; the last three each get their own handler.
		JButton[] tools = {button("remove light pollution", "removeLP", processingPanel),
				button("calibrate background", "backgroundCalibration", processingPanel),
				button("calibrate star colour", "starColorCalibration", processingPanel),
				button("correct vignetting", "correctVignetting", processingPanel),
				button("add / multiply", "batchAddMultiply", new BatchAddMultiplyListener()),
				button("rotate / resize", "batchRotateResize", new BatchRotateResizeHandler()),
				button("modify header", "modifyHeader", new HeaderModifier())};
		GridBagConstraints c = new GridBagConstraints();
		// GridBagLayout copies the constraints at each add, so one object can be reused and
		// changed between calls. The method label and combo take columns 1 and 2 of row 0, and
		// each tool takes the next row, 1 to 7, spanning three columns.
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 5, 5);
		c.gridx = 1;
		c.gridy = 0;
		mainPanel.add(new JLabel("method"), c);
		c.gridx = 2;
		mainPanel.add(astroMethodComboBox, c);
		c.gridx = 1;
		c.gridwidth = 3;
		actionButtons.addAll(Arrays.asList(tools));
		for (JButton tool : tools) {
			c.gridy++;
			mainPanel.add(tool, c);
		}
		// row 16 holds the crop panel, swapped for the crop prompt while a crop is drawn
		xSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		// All four crop spinners hold integers from 0 to 100000 in steps of 1, starting at 0.
		ySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		xSpinnerAlt = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		ySpinnerAlt = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		// the crop margins (view A's in split view), or a rectangle drawn on the frame of the selected row
		JButton drawCropButton = button("draw crop", "drawCrop", e -> {
			WorkerState state = new WorkerState();
			// With no row selected the index would be -1; Math.max turns that into 0, the first
			// frame.
			state.index = Math.max(MainFrame.selectedIndex, 0);
			new AskUserToCropWorker(state).execute();
		});
		// The first row holds the crop margins and the draw button, the second view A's margins.
		cropPanel = column(row(new JLabel("crop x"), xSpinner, new JLabel("y"), ySpinner, drawCropButton),
				row(new JLabel("view A crop x"), xSpinnerAlt, new JLabel("y"), ySpinnerAlt));
		cropPromptLabel = new JLabel("draw the crop rectangle on the image viewer");
		cropCancelButton = button("cancel crop", "cancelCrop", e -> {
			// All four crop bounds are zeroed before the panel is restored, so a cancelled
			// rectangle leaves no bounds behind; the restore is queued to run after this handler
			// returns.
			MainFrame.boundsMinX = MainFrame.boundsMaxX = MainFrame.boundsMinY = MainFrame.boundsMaxY = 0;
			SwingUtilities.invokeLater(new CropPanelRestore(null, null));
		});
		JButton cropButton = button("crop", "crop", new CropAction());
		actionButtons.add(drawCropButton);
		actionButtons.add(cropButton);
		c.gridy++;
		// The crop button takes row 8, right after the seventh tool.
		mainPanel.add(cropButton, c);
		// Rows 9 to 15 stay empty, and GridBagLayout gives empty rows no height, so the crop panel
		// sits just under the crop button; it spans seven columns and BOTH stretches it over its
		// cell.
		c.gridy = 16;
		c.gridwidth = 7;
		c.fill = GridBagConstraints.BOTH;
		mainPanel.add(cropPanel, c);
		return mainPanel;
	}

	/**
	 * Every check box gets the default font, and its initial state is set without firing any
	 * listener.
	 */
	private static JCheckBox checkBox(String text, boolean selected) {
		JCheckBox box = new JCheckBox(text, selected);
		box.setFont(defaultFont);
		return box;
	}

	/**
	 * A null listener is allowed and leaves the button without one; UiStyle styles the button
	 * last, after its command is set.
	 */
	private static JButton button(String text, String command, ActionListener listener) {
		JButton button = new JButton(text);
		button.setActionCommand(command);
		if (listener != null) {
			button.addActionListener(listener);
		}
		UiStyle.styleButton(button);
		return button;
	}

	/**
	 * FlowLayout keeps preferred sizes and places the components left to right, wrapping when the
	 * row is too narrow.
	 */
	private static JPanel row(Component... components) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (Component component : components) {
			panel.add(component);
		}
		return panel;
	}

	/**
	 * Every component must be a JComponent, or the cast below throws ClassCastException; left
	 * alignment lines all rows up on the left edge of the box.
	 */
	private static JPanel column(Component... components) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (Component component : components) {
			((JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(component);
		}
		// Placing the box at NORTH of a BorderLayout keeps it at its preferred height instead of
		// stretching it over a tall tab.
		JPanel top = new JPanel(new BorderLayout());
		top.add(panel, BorderLayout.NORTH);
		return top;
	}

	/**
	 * Core and maximum size are both threadCount, and the LinkedBlockingQueue is unbounded, so
	 * tasks beyond threadCount wait in the queue instead of creating threads or being rejected.
	 */
	private static ThreadPoolExecutor newPool() {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(threadCount, threadCount, 30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Core threads also end after 30 idle seconds, so an idle pool holds no threads.
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	private static Image loadIcon() {
		try {
			// getResource returns null when icon.png is not on the class path, and ImageIO.read
			// then throws IllegalArgumentException; that or an IOException is rethrown as
			// IllegalStateException.
			return ImageIO.read(AstroPixelProcessor.class.getResource("/icon.png"));
		} catch (Exception e) {
			throw new IllegalStateException("icon.png resource missing", e);
		}
	}

	/**
	 * Clears the results of an earlier run before a new processing run.
	 */
	static void prepareRun() {
		// Columns 7 to 10 of each result row are reset to "-", so each row needs at least eleven
		// entries; the loop is skipped while the table is null.
		AppPreferences.normalizeResult = null;
		if (AppPreferences.resultTable != null) {
			for (Object[] row : AppPreferences.resultTable) {
				for (int c = 7; c <= 10; c++) {
					row[c] = "-";
				}
			}
		}
		// clearResults runs only after the normalisation result and the result columns are reset.
		AppPreferences.clearResults();
	}

	/**
	 * Prepares a reprocessing run of the loaded lights.
	 */
	static void prepareReprocess() {
		// prepareRun comes first, so a reprocess also clears the normalisation and result columns
		// before the cached masters are dropped.
		prepareRun();
		// the masters are read and analysed again, the dark scale factors estimated again
		FrameCalibrationWorker.cachedBiasFile = null;
		FrameCalibrationWorker.cachedDarkFile = null;
		FrameCalibrationWorker.cachedFlatFile = null;
		FrameCalibrationWorker.cachedBadPixelMapFile = null;
		// The light calibration table is dropped with the cached master file references.
		AppPreferences.lightCalibrationTable = null;
	}
}
