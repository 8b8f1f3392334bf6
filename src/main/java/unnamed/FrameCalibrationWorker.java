/*
 * Calibrates one light frame on a SwingWorker background thread against up to four masters (bias,
 * dark, flat and bad pixel map), then applies optional cosmetic corrections. The masters live in
 * static fields keyed by the File they came from, so consecutive workers reuse a master instead of
 * loading and analysing it again. runCalibration first loads, analyses and size-checks each
 * master, aborts on 8-bit masters, and converts everything to normalized floats when any input is
 * float. It then runs the one calibrator chosen by which masters are present, repeating passes
 * while CalibrationIterator.evaluatePass asks, and ends with the bad pixel map, cosmetic
 * correctors and the pedestal written into the light record. Every sub-step is submitted to an
 * executor or started with execute and polled every millisecond, with isCancelled checked between
 * polls.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * doInBackground delegates to runCalibration, which returns null; the result is left in lightFrame
 * and the static caches. done reports any ExecutionException and then drops references. Like any
 * SwingWorker, an instance can be executed only once, so each light needs a new worker.
 */
public class FrameCalibrationWorker extends SwingWorker
{

	/**
	 * Light frame record, replaced by each sub-step's result. The code reads index 1 as the
	 * BufferedImage, 15 as the int[] crop margins, 23 as the stored normalization, and writes the
	 * pedestal into 48 and 49.
	 */
	private Object[] lightFrame;
	/**
	 * Passed to every RawImageLoader call in the same argument position; it is the first entry of
	 * the application's source labels.
	 */
	private static final String sourceLabel = AstroPixelProcessor.sourceLabels[0];

	// MASTER BIAS
	private File biasFile;
	private String biasName;
	/**
	 * Shared by all workers so that a master used by consecutive lights is loaded once. Index 1
	 * holds the image, and indices 39, 40 and 41 hold the per-channel median, noise and maximum
	 * arrays filled from BiasStatisticsTask. In float mode the field may be replaced by its
	 * converted copy.
	 */
	public static Object[] masterBias;
	/**
	 * The File the static bias cache belongs to. It is cleared when a new master is loaded and set
	 * only after a successful load and analysis, and it is set before the dimension check, so a
	 * master rejected for its size stays cached.
	 */
	public static File cachedBiasFile;

	// MASTER DARK
	private File darkFile;
	private String darkName;
	/**
	 * Null value handed to each RawImageLoader in one fixed argument position.
	 */
	private static final Object[] nullArgs = null;
	/**
	 * Tag passed to every master load; it is the first of the application's calibration tags.
	 */
	private static final String calibrationTag = AstroPixelProcessor.calibrationTags[0];
	/**
	 * Shared dark master, loaded and analysed like masterBias. The dark-scaling paths also read
	 * index 17 as its overall mean and index 18 as its median, both as boxed Doubles.
	 */
	public static Object[] masterDark;
	/**
	 * Compared by reference with darkFile. It is set before the size check, so it follows the same
	 * rule as cachedBiasFile.
	 */
	public static File cachedDarkFile;

	// MASTER FLAT
	private File flatFile;
	private String flatName;
	/**
	 * Shared flat master. Index 5 caches the per-channel normalization from FlatNormalizer, so
	 * that value is computed once per loaded flat.
	 */
	public static Object[] masterFlat;
	public static File cachedFlatFile;
	/**
	 * Copy of masterFlat[5], checked against the light's band count and cleared after the
	 * flat-using calibration paths.
	 */
	private double[] flatScaleFactors;
	/**
	 * Light normalization as reported by ArrayStatistics. It is read again after float conversion
	 * and in the flat paths, where it is also stored at lightFrame[23] before being handed to the
	 * calibrators.
	 */
	private double lightNormalization;

	// BAD PIXEL MAP
	private File badPixelMapFile;
	private String badPixelMapName;
	/**
	 * Shared bad pixel map. Unlike the other masters, loading it does not reset the adaptive
	 * pedestal, and it is neither analysed nor converted to float.
	 */
	public static Object[] masterBadPixelMap;
	public static File cachedBadPixelMapFile;

	// POSSIBLE TEMPORARY BUFFERS FOR CALIBRATION
	private int[] scratchIndices;
	private double[] scratchValues;
	/**
	 * Width times height of the master checked last; each master in turn overwrites it.
	 */
	private int pixelCount;
	private double[] scratchWeights;

	// DIMENSIONS OF THE LAST CHECKED CALIBRATION FRAME
	private int calibrationWidth;
	private int calibrationHeight;

	// DIMENSIONS AND CHANNEL COUNTS FOR LIGHT AND MASTERS
	private int lightWidth;
	/**
	 * Light size and band count, read from the light's raster at the start of runCalibration;
	 * lightBands must equal the number of flat normalization factors.
	 */
	private int lightHeight;
	private int lightBands;
	private int biasBands;
	private int darkBands;
	private int flatBands;
	private int badPixelBands;

	// DARK SCALING INPUT
	private boolean scaleDarkByBias;
	/**
	 * Dark scale factors supplied by the caller. When this is null and scaleDarkByBias is set, the
	 * bias-and-dark paths estimate the factors with DarkScaleEstimator instead.
	 */
	private double[] darkScaleInput;
	/**
	 * Factors actually used by the bias-and-dark paths, returned by getDarkScaleFactors. Only
	 * those two paths assign it, so it stays null in every other path.
	 */
	private double[] darkScaleFactors;

	// PEDESTAL PARAMETERS
	private String pedestalMode;
	/**
	 * pedestalMode, pedestalLevel and pedestalScale only reach DarkScaleEstimator; the adaptive
	 * pedestal is tracked by the fields further down.
	 */
	private double pedestalLevel;
	private double pedestalScale;

	// COSMETIC CORRECTION KAPPAS
	private boolean coldColumnCorrection;
	private boolean hotColumnCorrection;
	private boolean hotPixelCorrection;
	private float coldColumnKappa;
	private float hotColumnKappa;
	private float hotPixelKappa;

	// PEDESTAL RUNTIME STATE TRACKING
	private boolean adaptivePedestal;
	/**
	 * Current adaptive pedestal. It starts at 0, returns to 0 whenever a new bias, dark or flat is
	 * loaded, is fed into each calibrator pass and is updated from evaluatePass; at the end it is
	 * written into the light record.
	 */
	private double adaptivePedestalValue;
	/**
	 * Pass count reported by the last calibrator run; it is set to 0 before each run and passed to
	 * evaluatePass.
	 */
	private int passCount;
	/**
	 * True while no adaptive pedestal search is running. The calibrator poll loops report progress
	 * only while this is true.
	 */
	private boolean pedestalSkipped;
	/**
	 * Counter threaded through evaluatePass from one pass to the next; it is zeroed on a master
	 * reload and at the end of runCalibration.
	 */
	private int pedestalCounter;
	/**
	 * Static, so the 8-bit dialog appears at most once per running application, however many
	 * workers abort for that reason.
	 */
	public static boolean eightBitWarningShown = false;
	/**
	 * Passed into evaluatePass and replaced by its result, so the state of the pedestal warning
	 * carries over to later workers.
	 */
	public static boolean pedestalWarningShown = false;
	public static boolean calibrationWarningShown = false;
	/**
	 * Running sample totals carried between passes of one worker; only the results of evaluatePass
	 * update them.
	 */
	private long pedestalSampleCount;
	private long pedestalSampleTotal;

	// VALUES SHOWN IN THE PEDESTAL CLIPPING WARNING
	public static long clippedWithoutPedestal;
	/**
	 * Inputs for showPedestalClippingWarning. That method only formats them into text, so they
	 * must be set before it is called.
	 */
	public static long clippedWithPedestal;
	public static String warningFileName;

	// CROP GEOMETRY
	private int cropX;
	/**
	 * Crop window derived in runCalibration: cropX and cropY are the first and third margins, and
	 * cropEndX and cropEndY are the light size minus the second and fourth margins.
	 */
	private int cropY;
	private int cropEndX;
	private int cropEndY;
	/**
	 * Taken from lightFrame[15] in the constructor. By the way runCalibration uses it, it holds
	 * four margins in the order left, right, top, bottom.
	 */
	private int[] cropBounds;

	// PROCESSING MODE SWITCHES
	private boolean useFloatMode;
	/**
	 * Passed to every evaluatePass call; the constructor sets it from the UI checkbox.
	 */
	private boolean saveIntermediate = false;

	/**
	 * Multiplier for the final pedestal stored at lightFrame[48]; the constructor replaces 0 with
	 * 1.
	 */
	private double exposureScale;

	/**
	 * Returns the field's array itself, not a copy. It is written on the background thread, so
	 * read it after the worker has finished.
	 */
	public double[] getDarkScaleFactors()
	{
		return this.darkScaleFactors;
	}

	/**
	 * Finds the light in AppPreferences.lightCalibrationTable with File.equals and returns an
	 * 11-element copy of the first matching row. It returns null when the table is null or no row
	 * matches. Columns 1, 3, 5 and 7 hold the bias, dark, flat and bad pixel map files, column 9 a
	 * Boolean for dark scaling and column 10 cached dark scale factors. The method also logs what
	 * it found to the console.
	 */
	public static Object[] findCalibrationMasters(File lightFile)
	{
		Object[] r = null;
		if (AppPreferences.lightCalibrationTable != null)
		{
			// The search is logged before scanning, whether or not a row matches.
			ConsolePanel.writeLine(
					"2) CALIBRATE: trying to find calibration details of light frame: " +
							lightFile);
			int s = AppPreferences.lightCalibrationTable.length;
			for (int i = 0; i < s; i++)
			{
				if (lightFile.equals((File) AppPreferences.lightCalibrationTable[i][0]))
				{
					// Shallow copy: the File objects and the cached factor array are shared with
					// the table row.
					r = new Object[11];
					r[0] = AppPreferences.lightCalibrationTable[i][0];
					r[1] = AppPreferences.lightCalibrationTable[i][1];
					r[2] = AppPreferences.lightCalibrationTable[i][2];
					r[3] = AppPreferences.lightCalibrationTable[i][3];
					r[4] = AppPreferences.lightCalibrationTable[i][4];
					r[5] = AppPreferences.lightCalibrationTable[i][5];
					r[6] = AppPreferences.lightCalibrationTable[i][6];
					r[7] = AppPreferences.lightCalibrationTable[i][7];
					r[8] = AppPreferences.lightCalibrationTable[i][8];
					r[9] = AppPreferences.lightCalibrationTable[i][9];
					r[10] = AppPreferences.lightCalibrationTable[i][10];
					boolean foundMaster = false;
					// Lines for each master are collected first, and the header is prepended once
					// it is known whether any master was set.
					String c = "";
					if (AppPreferences.lightCalibrationTable[i][1] != null)
					{
						foundMaster = true;
						c = c + "2) CALIBRATE: Master Bias : " +
								((File) AppPreferences.lightCalibrationTable[i][1]).toString() +
								System.lineSeparator();
					}
					if (AppPreferences.lightCalibrationTable[i][3] != null)
					{
						foundMaster = true;
						// Column 9 is unboxed here, so it must hold a non-null Boolean whenever a
						// dark file is set.
						if (((Boolean) AppPreferences.lightCalibrationTable[i][9]) == true)
						{
							c = c + "2) CALIBRATE: Master Dark : " +
									((File) AppPreferences.lightCalibrationTable[i][3]).toString() +
									" applying dark frame scaling..." + System.lineSeparator();
							// A null column 10 means the factors will be computed during
							// calibration; otherwise the cached ones are logged.
							if (AppPreferences.lightCalibrationTable[i][10] == null)
							{
								c = c + "2) CALIBRATE: calculating dark scale factor... " +
										System.lineSeparator();
							}
							else
							{
								double[] cachedScaleFactors = (double[]) AppPreferences.lightCalibrationTable[i][10];
								// The third logged factor is derived as f[0] + 2·f[1]·(f[3] −
								// f[2]). For example, factors 1.0, 0.01, 100 and 110 give 1.0 +
								// 0.02·10 = 1.2.
								double d3 = cachedScaleFactors[0] +
										2 * cachedScaleFactors[1] *
												(cachedScaleFactors[3] - cachedScaleFactors[2]);
								c = c + "2) CALIBRATE: using previously found dark scale factors: " +
										System.lineSeparator() + "2) CALIBRATE: scale_1 : " +
										FluxFormatter.format(cachedScaleFactors[0], 10) + System.lineSeparator() +
										"2) CALIBRATE: scale_2 : " +
										FluxFormatter.format(cachedScaleFactors[1], 10) + System.lineSeparator() +
										"2) CALIBRATE: scale_3 : " + FluxFormatter.format(d3, 10) +
										System.lineSeparator();
								d3 = 0.0;
								cachedScaleFactors = null;
							}
						}
						else
						{
							c = c + "2) CALIBRATE: Master Dark : " +
									((File) AppPreferences.lightCalibrationTable[i][3]).toString() +
									System.lineSeparator();
						}
					} // DARK
					if (AppPreferences.lightCalibrationTable[i][5] != null)
					{
						foundMaster = true;
						c = c + "2) CALIBRATE: Master Flat : " +
								((File) AppPreferences.lightCalibrationTable[i][5]).toString() +
								System.lineSeparator();
					} // FLAT
					if (AppPreferences.lightCalibrationTable[i][7] != null)
					{
						foundMaster = true;
						c = c + "2) CALIBRATE: Bad Pixel Map : " +
								((File) AppPreferences.lightCalibrationTable[i][7]).toString() +
								System.lineSeparator();
					} // BPM
					if (foundMaster == true)
					{
						c =
								"2) CALIBRATE: found calibration masters for light frame: " +
										lightFile + System.lineSeparator() + c;
					}
					else
					{
						// With no master file set in the row, the collected text is replaced by a
						// single line.
						c =
								"2) CALIBRATE: DID NOT FIND calibration masters for light frame: " +
										lightFile;
					}
					ConsolePanel.writeLine(c);
					c = null;
					// Setting i to s ends the loop, so only the first matching row is used.
					i = s;
				}
			}
		}
		return r;
	}

	/**
	 * Shows a warning dialog that calibration stops on 8-bit data. showMessageDialog blocks until
	 * the user closes it, so the calling worker waits at this point.
	 */
	private static void showEightBitWarning()
	{
		String c = "To be able to perform accurate data calibration," +
				System.lineSeparator();
		c = c + "you will need to provide 16bits or 32bits data to APP." +
				System.lineSeparator();
		c = c + System.lineSeparator();
		c = c +
				"8bits data will not work, it will lead to very bad and strange results." +
				System.lineSeparator();
		c = c + System.lineSeparator();
		c =
				c +
						"Please make sure that your capture software or camera stores the captured data in 16 or 32 bits format." +
						System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "APP will now abort data calibration...";
		String logString =
				"CRITICAL WARNING: data is only 8bits, APP will NOT perform data calibration...";
		// The log line becomes the dialog title and is also repeated at the top of the message
		// body.
		c = logString + System.lineSeparator() + System.lineSeparator() + c;
		JTextArea j = new JTextArea();
		j.setFont(AstroPixelProcessor.textAreaFont);
		j.setBackground(Color.DARK_GRAY);
		j.setForeground(new Color(204, 255, 255));
		j.setText(c);
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, j, logString,
				JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.appIcon);
		c = null;
		j = null;
		j = null;
	}

	/*
	 * show a warning that pixels still clip to 0 although the adaptive pedestal is enabled
	 */
	public static void showPedestalClippingWarning()
	{
		// Builds its text from warningFileName, clippedWithPedestal and clippedWithoutPedestal. It
		// does not read or set pedestalWarningShown, so showing the dialog only once is up to the
		// caller.
		String c = "This is only a warning that you might have a serious data problem." +
				System.lineSeparator();
		c = c + "You can safely continue processing your data and this warning is only shown once." +
				System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "Warning is triggered on file: " + System.lineSeparator();
		c = c + FrameCalibrationWorker.warningFileName + System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "Despite having enabled an adaptive pedestal on your data," + System.lineSeparator();
		c = c + "to prevent the clipping of pixels to a value of 0," + System.lineSeparator();
		c = c + FrameCalibrationWorker.clippedWithPedestal + " pixels are still clipping to 0 while using the adaptive pedestal." +
				System.lineSeparator();
		c = c + "Without the pedestal, " + FrameCalibrationWorker.clippedWithoutPedestal + " pixels were clipping to 0." +
				System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "This might be a serious data issue which you want to solve," + System.lineSeparator();
		c = c + "because it could lead to a problem with your integrated data." + System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "It is caused by either:" + System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "1) your data is underexposed. If your setup allows it, try to expose longer." +
				System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "2) your bias/MasterBias/dark/MasterDark frame(s) are not compatible" + System.lineSeparator();
		c = c + "   with your lights due to having a different sensor offset/pedestal." + System.lineSeparator();
		c = c + System.lineSeparator();
		c = c + "3) you have a light leakage in your optical train so your bias/dark frames are not good.";
		String t =
				"WARNING: you might have a serious data issue!";
		// The title is repeated as the first line of the body, as in the 8-bit warning.
		c = t + System.lineSeparator() + System.lineSeparator() + c;
		JTextArea j = new JTextArea();
		j.setFont(AstroPixelProcessor.textAreaFont);
		j.setBackground(Color.DARK_GRAY);
		j.setForeground(new Color(204, 255, 255));
		j.setText(c);
		// Blocks the calling thread until the user closes the dialog.
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, j, t,
				JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.appIcon);
		c = null;
		j = null;
		j = null;
	}

	/**
	 * Stores the settings and prepares the pedestal state from the adaptive flag and the presence
	 * of a bias or dark. The save-intermediate checkbox is read once here, so changing it during a
	 * run does not affect this worker.
	 */
	public FrameCalibrationWorker(
			Object[] lf,
			File cb,
			String cbI,
			File cd,
			String cdI,
			File cf,
			String cfI,
			File cbp,
			String cbpI,
			// DARK SCALING METHOD
			boolean dpue,
			double[] dps,
			// PEDESTAL SETTINGS
			String pm,
			double pl,
			double ps,
			boolean apd,
			// COSMETIC CORRECTION PARAMETERS
			boolean cccu,
			double ccck,
			boolean hccu,
			double hcck,
			boolean hppc,
			double hppk,
			// NORMALIZATION FACTOR
			double expo)
	{
		if(AstroPixelProcessor.saveIntermediateCheckBox.isSelected() == true)
		{
			saveIntermediate = true;
		}
		useFloatMode = false;
		lightFrame = lf;
		// Both pedestal slots start at 0, and only the final step of runCalibration writes them
		// again.
		lightFrame[48] = 0.d;
		lightFrame[49] = 0.d;
		biasFile = cb;
		biasName = cbI;
		darkFile = cd;
		darkName = cdI;
		flatFile = cf;
		flatName = cfI;
		badPixelMapFile = cbp;
		badPixelMapName = cbpI;
		// DARK SCALING METHOD
		scaleDarkByBias = dpue;
		darkScaleInput = dps;
		// PEDESTAL SETTINGS
		pedestalMode = pm;
		pedestalLevel = pl;
		pedestalScale = ps;
		adaptivePedestal = apd;
		// An adaptive pedestal needs a bias or a dark. With neither it is switched off here; a
		// flat alone does not keep it on.
		if (adaptivePedestal == true)
		{
			if ((darkFile == null) && (biasFile == null))
			{
				adaptivePedestal = false;
				ConsolePanel.writeLine(
						"2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterBias or MasterDark present");
			}
		}
		adaptivePedestalValue = 0.d;
		pedestalCounter = 0;
		pedestalSkipped = false;
		String c = "enabled";
		// With the pedestal disabled, pedestalSkipped is true from the start. This also lets the
		// calibrator loops report progress.
		if (adaptivePedestal == false)
		{
			c = "disabled";
			pedestalSkipped = true;
		}
		ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: " + c);
		c = null;
		// NORMALIZATION FACTOR
		exposureScale = expo;
		// Zero is treated as 1 so that the product stored at lightFrame[48] is not forced to 0.
		if(exposureScale == 0.d)
		{
			exposureScale = 1.d;
		}
		// CROP BOUNDS
		cropBounds = (int[]) lightFrame[15];
		// COSMETIC CORRECTION PARAMETERS
		coldColumnCorrection = cccu;
		// The kappas arrive as doubles and are stored as floats for the cosmetic correctors.
		coldColumnKappa = (float) ccck;
		hotColumnCorrection = hccu;
		hotColumnKappa = (float) hcck;
		hotPixelCorrection = hppc;
		hotPixelKappa = (float) hppk;
	}

	/**
	 * Runs the whole calibration on the worker thread and returns null on every path; the outcome
	 * is only visible through lightFrame, the static caches and the cancelled state. A failure of
	 * any sub-step cancels this worker, and the next isCancelled check returns. Early returns
	 * after a size mismatch or 8-bit master leave the light uncalibrated.
	 */
	protected Void runCalibration()
	{
		if (isCancelled() == true)
		{
			return null;
		}
		else
		{
			// Progress milestones are 1 at the start, 5 after the bias, 10 after the dark, 20
			// after the flat, 25 after the map and 30 before calibration. Calibration then uses 30
			// to 70, the bad pixel map 70 to 85 and each cosmetic step 85 to 90.
			setProgress(1);
		}
		// Snapshot of the frame list, used to look up each master's stored CFA flag. Column 1 is
		// the frame type text, column 2 the File and column 18 the flag.
		Object[][] masterList = ArrayUtils.toTable(AppPreferences.frameList);
		lightWidth = ((BufferedImage) lightFrame[1]).getRaster().getWidth();
		lightHeight = ((BufferedImage) lightFrame[1]).getRaster().getHeight();
		lightBands = ((BufferedImage) lightFrame[1]).getRaster().getNumBands();

		// CALCULATE CROP BOUNDARIES
		int widthDiff;
		int heightDiff;
		// Worked example: a 6000 x 4000 light with margins {10, 20, 5, 15} gives cropX 10,
		// widthDiff 5970 and cropEndX 5980, and cropY 5, heightDiff 3980 and cropEndY 3985. Each
		// end coordinate is the size minus the second or fourth margin.
		cropX = cropBounds[0];
		cropY = cropBounds[2];
		widthDiff = lightWidth - cropX - cropBounds[1];
		heightDiff = lightHeight - cropY - cropBounds[3];
		cropEndX = cropX + widthDiff;
		cropEndY = cropY + heightDiff;

		// IDENTITY MATRIX PASSED TO THE IMAGE LOADER
		double[][] identityMatrix = new double[3][3];
		identityMatrix[0][0] = 1.d;
		identityMatrix[1][1] = 1.d;
		identityMatrix[2][2] = 1.d;

		// GET LIGHT NORMALIZATION
		lightNormalization = ArrayStatistics.getNormalization(lightFrame);

		if (biasFile != null)
		{
			// The cache is keyed by reference identity, not File.equals. A different File object
			// naming the same path therefore reloads the master.
			if (biasFile != cachedBiasFile)
			{
				// Both are cleared before loading. cachedBiasFile is only set again after the
				// analysis further down.
				masterBias = null;
				cachedBiasFile = null;
				// RE-INITIALIZE PEDESTAL
				adaptivePedestalValue = 0.d;
				if(adaptivePedestal == true)
				{
					ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
					pedestalSkipped = false;
				}
				else
				{
					pedestalSkipped = true;
				}
				pedestalCounter = 0;
				RawImageLoader ri;
				// The loader receives the demosaic pattern currently selected in the UI and the
				// Force CFA checkbox state as they are at this moment.
				String a = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				boolean forceBayer = false;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				ri = new
						RawImageLoader
						(
								biasName,
								"rawLinearImage",
								true, biasFile,
								1.d, 1.d, 1.d,
								false,
								sourceLabel,
								a,
								// FORCE BAYER
								forceBayer,
								false, false,
								null, null,
								false, null, null,
								false, null, null,
								false, null, null,
								false, null,
								0,
								nullArgs,
								calibrationTag,
								null,
								false,
								false,
								false,
								1.d,
								1.d,
								null,
								false,
								AppPreferences.masterFrameSettings,
								null, null, null,
								"getComposition",
								false,
								0.d,
								AstroPixelProcessor.frameTypes[9],
								false,
								null,
								false,
								identityMatrix,
								identityMatrix,
								false,
								1.d,
								false,
								1.d,
								false,
								1.d,
								false);
				ri.execute();
				// Polls the loader every millisecond and swallows interrupts of the sleep.
				// Cancelling this worker cancels the loader and returns before masterBias is set.
				while (ri.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled() == true)
					{
						ri.cancel(true);
						ri = null;
						return null;
					}
				}
				// A failed load cancels this worker, and the check below returns. The static
				// master and its cached File stay null, so the next worker loads again.
				try
				{
					masterBias = (Object[]) ri.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					// Loader failures cancel this worker without the module error dialog that the
					// analysis and calibrator tasks show.
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				ri = null;
				a = null;
				if (isCancelled() == true)
				{
					return null;
				}
			}
			// ANALYSE THE MASTER BIAS IF ITS STATISTICS ARE MISSING
			if
			(
				(masterBias[39] == null) |
				(masterBias[40] == null) |
				(masterBias[41] == null)
			)
			{
				String b = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(
						AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				String cfa;
				boolean forceBayer;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				else
				{
					forceBayer = false;
				}

				ConsolePanel.writeLine(
						"2) CALIBRATE: analysing MasterBias...");

				// Column 18 of the matching frame list row is read as "no", "yes" or a CFA pattern
				// name. When no row matches, the defaults "no" and RGGB apply.
				String bias = "no";
				cfa = "RGGB";
				// LOOK UP THE STORED CFA SETTING OF THIS MASTER
				String masterFrame = biasFile.toString();

				// Looks for a row of the bias frame type whose File has the same string as this
				// master's path; setting i to w stops at the first match.
				int w = masterList.length;
				for (int i = 0; i < w; i++)
				{
					if
					(
						AppPreferences.toFrameType(
								((String) masterList[i][1]).toString()).
								equals(AstroPixelProcessor.frameTypes[9]))
					{
						String frame = ((File) masterList[i][2]).toString();
						if(masterFrame.equals(frame) == true)
						{
							bias = (String) masterList[i][18];
							frame = null;
							i = w;
						}
						frame = null;
					}
				}
				masterFrame = null;

				// Any value other than "no" or "yes" is taken as the pattern itself and implies a
				// CFA master. For example, a stored "BGGR" gives bias "yes" and cfa "BGGR".
				if (!bias.equals("no") && !bias.equals("yes"))
				{
					cfa = bias;
					bias = "yes";
				}
				// Force Bayer overrides the stored flag with the UI pattern. The first demosaic
				// option is replaced by RGGB instead of being passed on.
				if (forceBayer == true)
				{
					bias = "yes";
					cfa = b;
					if (cfa.equals(AstroPixelProcessor.demosaicOptions[0]))
					{
						cfa = "RGGB";
					}
				}

				if (isCancelled() == true)
				{
					return null;
				}

				// The analyser receives the master, the CFA flag and the pattern. It runs on
				// analysisExecutor and is polled like the loader.
				BiasStatisticsTask analyzer =
						new
								BiasStatisticsTask(
								masterBias,
								bias,
								cfa);
				AppPreferences.analysisExecutor.submit(analyzer);
				while (analyzer.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{

					}
					if (isCancelled() == true)
					{
						analyzer.cancel(true);
						analyzer = null;
						return null;
					}
				}

				Object[][] analyzerOutput = null;
				try
				{
					// An execution failure is reported in a dialog before this worker cancels. The
					// isCancelled check that follows returns before the still-null analyzerOutput
					// is read.
					analyzerOutput = (Object[][]) analyzer.get();
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(e, new String("BiasStatisticsTask"));
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				if (isCancelled() == true)
				{
					return null;
				}
				analyzer = null;
				b = null;
				cfa = null;

				// Each output row describes one channel: column 1 is the median, column 2 the
				// noise and column 3 the maximum. The arrays go into the shared master, so later
				// workers reuse them.
				double[] medians = new double[analyzerOutput.length];
				double[] noises = new double[analyzerOutput.length];
				double[] maximums = new double[analyzerOutput.length];

				w = analyzerOutput.length;
				for (int i = 0; i < w; i++)
				{
					medians[i] = (double) analyzerOutput[i][1];
					noises[i] = (double) analyzerOutput[i][2];
					maximums[i] = (double) analyzerOutput[i][3];
				}
				masterBias[39] = medians;
				masterBias[40] = noises;
				masterBias[41] = maximums;

				analyzerOutput = null;
				medians = null;
				noises = null;
				maximums = null;

				analyzerOutput = null;
				medians = null;
				noises = null;
				maximums = null;
				ConsolePanel.writeLine(
						"2) CALIBRATE: MasterBias analysed");
				bias = null;
				cfa = null;
			}
			if (isCancelled() == true)
			{
				return null;
			}
			cachedBiasFile = biasFile;
			// Size and band count come from the master image at index 1. A size that differs from
			// the light's shows a warning dialog and ends runCalibration before any pixel is
			// calibrated.
			calibrationWidth = ((BufferedImage) masterBias[1]).getWidth();
			calibrationHeight = ((BufferedImage) masterBias[1]).getHeight();
			biasBands = ((BufferedImage) masterBias[1]).getRaster().getNumBands();
			pixelCount = calibrationWidth * calibrationHeight;
			if
			(
					(calibrationWidth != lightWidth) |
							(calibrationHeight != lightHeight)
			)
			{
				JTextArea j = new JTextArea();
				j.append(" Bias calibration is not possible due to different frame dimensions" +
						System.lineSeparator());
				j.append(" the light to be calibrated has a dimension of: " +
						lightWidth + " x " + lightHeight + System.lineSeparator());
				j.append(" the calibration frame has a dimension of: " +
						calibrationWidth + " x " + calibrationHeight + System.lineSeparator());
				WarningDialog w = new WarningDialog();
				w.showWarning(j);
				j = null;
				w = null;
				return null;
			}
		}

		if (isCancelled() == true)
		{
			return null;
		}
		else
		{
			setProgress(5);
		}

		// DARK
		if (darkFile != null)
		{
			// Same load-and-cache sequence as for the bias, using the dark frame type; loading a
			// new dark also restarts the adaptive pedestal.
			if (darkFile != cachedDarkFile)
			{
				masterDark = null;
				cachedDarkFile = null;
				// RE-INITIALIZE PEDESTAL
				adaptivePedestalValue = 0.d;
				if(adaptivePedestal == true)
				{
					ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
					pedestalSkipped = false;
				}
				else
				{
					pedestalSkipped = true;
				}
				pedestalCounter = 0;
				RawImageLoader ri;
				String a = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				boolean forceBayer = false;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				ri = new
						RawImageLoader
						(darkName,
						 "rawLinearImage",
						 true,
						 darkFile,
						 1.d, 1.d, 1.d,
						 false,
						 sourceLabel,
						 a,
						 // FORCE BAYER
						 forceBayer,
						 false, false,
						 null, null,
						 false, null, null,
						 false, null, null,
						 false, null, null,
						 false, null,
						 0,
						 nullArgs,
						 calibrationTag,
						 null,
						 false,
						 false,
						 false,
						 1.d,
						 1.d,
						 null,
						 false,
						 AppPreferences.masterFrameSettings,
						 null, null, null,
						 "getComposition",
						 false,
						 0.d,
						 AstroPixelProcessor.frameTypes[8],
						 false,
						 null,
						 false,
						 identityMatrix,
						 identityMatrix,
						 false,
						 1.d,
						 false,
						 1.d,
						 false,
						 1.d,
						 false);
				ri.execute();
				while (ri.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled() == true)
					{
						ri.cancel(true);
						ri = null;
						return null;
					}
				}
				try
				{
					masterDark = (Object[]) ri.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				ri = null;
				a = null;
				if (isCancelled() == true)
				{
					return null;
				}
			}

			// ANALYSE THE MASTER DARK IF ITS STATISTICS ARE MISSING
			if
			(
					(masterDark[39] == null) |
							(masterDark[40] == null) |
							(masterDark[41] == null)
			)
			{
				String b = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(
						AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				String cfa;
				boolean forceBayer;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				else
				{
					forceBayer = false;
				}

				ConsolePanel.writeLine(
						"2) CALIBRATE: analysing MasterDark...");

				String dark = "no";
				cfa = "RGGB";
				// LOOK UP THE STORED CFA SETTING OF THIS MASTER
				String masterFrame = darkFile.toString();
				int w;
				w = masterList.length;

				if (isCancelled() == true)
				{
					return null;
				}
				for (int i = 0; i < w; i++)
				{
					if (isCancelled() == true)
					{
						return null;
					}
					if
					(
							AppPreferences.toFrameType(((String) masterList[i][1]).toString()).
									equals(AstroPixelProcessor.frameTypes[8]))
					{
						String frame = ((File) masterList[i][2]).toString();
						if(masterFrame.equals(frame) == true)
						{
							dark = (String) masterList[i][18];
							frame = null;
							i = w;
						}
						frame = null;
					}
				}
				masterFrame = null;

				if (!dark.equals("no") && !dark.equals("yes"))
				{
					cfa = dark;
					dark = "yes";
				}
				if (forceBayer == true)
				{
					dark = "yes";
					cfa = b;
					if (cfa.equals(AstroPixelProcessor.demosaicOptions[0]))
					{
						cfa = "RGGB";
					}
				}

				if (isCancelled() == true)
				{
					return null;
				}

				BiasStatisticsTask analyzer =
						new
								BiasStatisticsTask(
								masterDark,
								dark,
								cfa);
				AppPreferences.analysisExecutor.submit(analyzer);
				while (analyzer.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled() == true)
					{
						analyzer.cancel(true);
						analyzer = null;
						return null;
					}
				}

				Object[][] analyzerOutput = null;
				try
				{
					analyzerOutput = (Object[][]) analyzer.get();
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(e, new String("BiasStatisticsTask"));
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				if (isCancelled() == true)
				{
					return null;
				}
				analyzer = null;
				dark = null;
				b = null;
				cfa = null;

				double[] medians = new double[analyzerOutput.length];
				double[] noises = new double[analyzerOutput.length];
				double[] maximums = new double[analyzerOutput.length];

				w = analyzerOutput.length;
				for (int i = 0; i < w; i++)
				{
					medians[i] = (double) analyzerOutput[i][1];
					noises[i] = (double) analyzerOutput[i][2];
					maximums[i] = (double) analyzerOutput[i][3];
				}
				masterDark[39] = medians;
				masterDark[40] = noises;
				masterDark[41] = maximums;
				analyzerOutput = null;
				medians = null;
				noises = null;
				maximums = null;
				ConsolePanel.writeLine(
						"2) CALIBRATE: MasterDark analysed");
			}

			if (isCancelled() == true)
			{
				return null;
			}
			else
			{
				// CHECK THAT OFFSET OF BIAS IS SMALLER THAN THE OFFSET OF THE DARK
				if ((darkFile != null) && (biasFile != null))
				{
					double[] darkOffsets = (double[]) masterDark[39];
					double[] biasOffsets = (double[]) masterBias[39];
					int w = biasOffsets.length;
					for (int i = 0; i < w; i++)
					{
						if ((biasOffsets[i] >= (darkOffsets[i] * 1.02)))
						{
							ConsolePanel.writeLine(
									"2) CALIBRATE: WARNING !!! we have detected a possible sensor offset issue between the MasterBias and the Masterdark !" +
											System.lineSeparator() +
											"2) CALIBRATE: WARNING !!! the MasterBias has a median value of: " +
											FluxFormatter.format(biasOffsets[i], 10) + " for channel " + (i + 1) +
											System.lineSeparator() +
											"2) CALIBRATE: WARNING !!! the MasterDark has a median value of: " +
											FluxFormatter.format(darkOffsets[i], 10) +
											" for channel " + (i + 1) +
											System.lineSeparator() +
											"2) CALIBRATE: WARNING !!! normally, the median value of the MasterDark should be the same or larger than the median value of the MasterBias" +
											System.lineSeparator() +
											"2) CALIBRATE: WARNING !!! because a dark should always contain the entire bias signal plus the dark current and possible amp glow signals" +
											System.lineSeparator() +
											"2) CALIBRATE: WARNING !!! some CMOS sensors however exhibit this behaviour due to CMOS technology.");
						}
					}
				}
				// Cached before the size check, as for the bias, so a dark rejected for its size
				// stays cached for the next worker.
				cachedDarkFile = darkFile;
				// CHECK DIMENSIONS
				calibrationWidth = ((BufferedImage) masterDark[1]).getWidth();
				calibrationHeight = ((BufferedImage) masterDark[1]).getHeight();
				darkBands = ((BufferedImage) masterDark[1]).getRaster().getNumBands();
				pixelCount = calibrationWidth * calibrationHeight;
				if
				(
						(calibrationWidth != lightWidth) |
								(calibrationHeight != lightHeight)
				)
				{
					JTextArea j = new JTextArea();
					j.append(" Dark calibration is not possible due to different frame dimensions" +
							System.lineSeparator());
					j.append(" the light to be calibrated has a dimension of: " +
							lightWidth + " x " + lightHeight + System.lineSeparator());
					j.append(" the calibration frame has a dimension of: " +
							calibrationWidth + " x " + calibrationHeight + System.lineSeparator());
					WarningDialog w = new WarningDialog();
					w.showWarning(j);
					j = null;
					w = null;
					return null;
				}
			}
		}

		if (isCancelled() == true)
		{
			return null;
		}
		else
		{
			setProgress(10);
		}

		// FLAT
		if (flatFile != null)
		{
			// Loading a new flat also resets the adaptive pedestal, as for the bias and the dark.
			if (flatFile != cachedFlatFile)
			{
				masterFlat = null;
				cachedFlatFile = null;
				// RE-INITIALIZE PEDESTAL
				adaptivePedestalValue = 0.d;
				if(adaptivePedestal == true)
				{
					ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
					pedestalSkipped = false;
				}
				else
				{
					pedestalSkipped = true;
				}
				pedestalCounter = 0;
				RawImageLoader ri;
				String a = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				boolean forceBayer = false;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				ri = new
						RawImageLoader
						(flatName,
						 "rawLinearImage",
						 true,
						 flatFile,
						 1.d, 1.d, 1.d,
						 false,
						 sourceLabel,
						 a,
						 // FORCE BAYER
						 forceBayer,
						 false, false,
						 null, null,
						 false, null, null,
						 false, null, null,
						 false, null, null,
						 false, null,
						 0,
						 nullArgs,
						 calibrationTag,
						 null,
						 false,
						 false,
						 false,
						 1.d,
						 1.d,
						 null,
						 false,
						 AppPreferences.masterFrameSettings,
						 null, null, null,
						 "getComposition",
						 false,
						 0.d,
						 AstroPixelProcessor.frameTypes[7],
						 false,
						 null,
						 false,
						 identityMatrix,
						 identityMatrix,
						 false,
						 1.d,
						 false,
						 1.d,
						 false,
						 1.d,
						 false);
				ri.execute();
				while (ri.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled() == true)
					{
						ri.cancel(true);
						ri = null;
						return null;
					}
				}
				try
				{
					masterFlat = (Object[]) ri.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				ri = null;
				a = null;
				if (isCancelled() == true)
				{
					return null;
				}
			}

			// Slot 5 caches the flat normalization and is computed only when missing. A cached
			// flat therefore keeps the factors from its first analysis, even if the CFA settings
			// in the UI change later.
			if (masterFlat[5] == null)
			{
				String b = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(
						AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				String cfa;
				boolean forceBayer;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				else
				{
					forceBayer = false;
				}

				ConsolePanel.writeLine(
						"2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");

				if (isCancelled() == true)
				{
					return null;
				}

				String flag = "no";
				cfa = "RGGB";
				// LOOK UP THE STORED CFA SETTING OF THIS MASTER
				String masterFrame = flatFile.toString();

				int w = masterList.length;
				for (int i = 0; i < w; i++)
				{
					if (isCancelled() == true)
					{
						return null;
					}
					if
					(
							AppPreferences.toFrameType(
											((String) masterList[i][1]).toString()).
									equals(AstroPixelProcessor.frameTypes[7]))
					{
						String frame = ((File) masterList[i][2]).toString();
						if(masterFrame.equals(frame) == true)
						{
							flag = (String) masterList[i][18];
							frame = null;
							i = w;
						}
						frame = null;
					}
				}
				masterFrame = null;

				if (!flag.equals("no") && !flag.equals("yes"))
				{
					cfa = flag;
					flag = "yes";
				}
				if (forceBayer == true)
				{
					flag = "yes";
					cfa = b;
					if (cfa.equals(AstroPixelProcessor.demosaicOptions[0]))
					{
						cfa = "RGGB";
					}
				}

				if (isCancelled() == true)
				{
					return null;
				}

				// After the flag handling above, flag is either "yes" or "no", so exactly one
				// branch sets division. "yes" passes the CFA pattern to channelNormalization; "no"
				// calls the overload without a pattern.
				double[] division = null;
				if (flag.equals("yes") == true)
				{
					division =
							FlatNormalizer.channelNormalization(
									(BufferedImage) masterFlat[1],
									cfa);
				}
				else if (flag.equals("no") == true)
				{
					division =
							FlatNormalizer.channelNormalization(
									(BufferedImage) masterFlat[1]);
				}
				masterFlat[5] = division;
				b = null;
				cfa = null;
				flag = null;
				division = null;
			}
			// Read from the cache slot, so a reused flat skips the normalization step.
			flatScaleFactors = (double[]) masterFlat[5];

			if (isCancelled() == true)
			{
				return null;
			}
			// Cached before the checks below, so a flat rejected for its size or channel count
			// stays cached.
			cachedFlatFile = flatFile;
			// CHECK DIMENSIONS
			calibrationWidth = ((BufferedImage) masterFlat[1]).getWidth();
			calibrationHeight = ((BufferedImage) masterFlat[1]).getHeight();
			flatBands = ((BufferedImage) masterFlat[1]).getRaster().getNumBands();
			pixelCount = calibrationWidth * calibrationHeight;
			if
			(
					(calibrationWidth != lightWidth) ||
							(calibrationHeight != lightHeight)
			)
			{
				JTextArea j = new JTextArea();
				j.append(" Flat field calibration is not possible due to different frame dimensions" +
						System.lineSeparator());
				j.append(" the light to be calibrated has a dimension of: " +
						lightWidth + " x " + lightHeight + System.lineSeparator());
				j.append(" the calibration frame has a dimension of: " +
						calibrationWidth + " x " + calibrationHeight + System.lineSeparator());
				WarningDialog w = new WarningDialog();
				w.showWarning(j);
				j = null;
				w = null;
				return null;
			}
			// The number of normalization factors must equal the light's band count. For example,
			// one factor against a 3-band light stops calibration with a dialog suggesting Force
			// Bayer CFA.
			if(flatScaleFactors.length != lightBands)
			{
				JTextArea j = new JTextArea();
				j.append(" Flat field calibration is not possible" +
						System.lineSeparator());
				j.append(" The masterflat and the light frame aren't compatible" +
						System.lineSeparator());
				j.append(" The masterflat has " + flatScaleFactors.length + " channels and " +
						System.lineSeparator());
				j.append(" the light frame has " + lightBands + " channels." +
						System.lineSeparator());
				j.append(System.lineSeparator() +
						" Perhaps you forgot to enable FORCE BAYER CFA in" +
						System.lineSeparator());
				j.append(" 0) RAW/FITS to tell APP that this is color data?" +
						System.lineSeparator());
				WarningDialog w = new WarningDialog();
				w.showWarning(j);
				j = null;
				w = null;
				return null;
			}
		}

		if (isCancelled() == true)
		{
			return null;
		}
		else
		{
			setProgress(20);
		}

		// BPM
		if (badPixelMapFile != null)
		{
			// Same cache scheme as the other masters, but the pedestal state is left alone.
			if (badPixelMapFile != cachedBadPixelMapFile)
			{
				masterBadPixelMap = null;
				cachedBadPixelMapFile = null;
				RawImageLoader ri;
				String a = (String) AstroPixelProcessor.demosaicPatternBox.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				boolean forceBayer = false;
				if (AstroPixelProcessor.forceCfaBox.isSelected() == true)
				{
					forceBayer = true;
				}
				ri = new
						RawImageLoader
						(badPixelMapName,
						 "rawLinearImage",
						 true,
						 badPixelMapFile,
						 1.d, 1.d, 1.d,
						 false,
						 sourceLabel,
						 a,
						 // FORCE BAYER
						 forceBayer,
						 false, false,
						 null, null,
						 false, null, null,
						 false, null, null,
						 false, null, null,
						 false, null,
						 0,
						 nullArgs,
						 calibrationTag,
						 null,
						 false,
						 false,
						 false,
						 1.d,
						 1.d,
						 null,
						 false,
						 AppPreferences.masterFrameSettings,
						 null, null, null,
						 "getComposition",
						 false,
						 0.d,
						 AstroPixelProcessor.frameTypes[6],
						 false,
						 null,
						 false,
						 identityMatrix,
						 identityMatrix,
						 false,
						 1.d,
						 false,
						 1.d,
						 false,
						 1.d,
						 false);
				ri.execute();
				while (ri.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled() == true)
					{
						ri.cancel(true);
						ri = null;
						return null;
					}
				}
				try
				{
					masterBadPixelMap = (Object[]) ri.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				ri = null;
				a = null;
				if (isCancelled() == true)
				{
					return null;
				}
			}
			// Cached before the size check, like the other masters.
			cachedBadPixelMapFile = badPixelMapFile;
			// CHECK DIMENSIONS
			calibrationWidth = ((BufferedImage) masterBadPixelMap[1]).getWidth();
			calibrationHeight = ((BufferedImage) masterBadPixelMap[1]).getHeight();
			pixelCount = calibrationWidth * calibrationHeight;
			badPixelBands = ((BufferedImage) masterBadPixelMap[1]).getRaster().getNumBands();
			if
			(
					(calibrationWidth != lightWidth) |
							(calibrationHeight != lightHeight)
			)
			{
				JTextArea j = new JTextArea();
				j.append(" BPM calibration is not possible due to different frame dimensions" +
						System.lineSeparator());
				j.append(" the light to be calibrated has a dimension of: " +
						lightWidth + " x " + lightHeight + System.lineSeparator());
				j.append(" the calibration frame has a dimension of: " +
						calibrationWidth + " x " + calibrationHeight + System.lineSeparator());
				WarningDialog w = new WarningDialog();
				w.showWarning(j);
				j = null;
				w = null;
				return null;
			}
		}

		if (isCancelled() == true)
		{
			return null;
		}
		else
		{
			setProgress(25);
		}

		// QUICK DATA TYPE CHECK
		boolean cancelDueToEightBit = false;
		if (biasFile != null)
		{
			if(masterBias != null)
			{
				if(
					((BufferedImage) masterBias[1]).
							getRaster().getDataBuffer().getDataType() ==
							DataBuffer.TYPE_BYTE
				)
				{
					cancelDueToEightBit = true;
					ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterBias only has 8bits data...");
				}
			}
		}
		if (darkFile != null)
		{
			if(masterDark != null)
			{
				if(
					((BufferedImage) masterDark[1]).
							getRaster().getDataBuffer().getDataType() ==
							DataBuffer.TYPE_BYTE
				)
				{
					cancelDueToEightBit = true;
					ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterDark only has 8bits data...");
				}
			}
		}
		if (flatFile != null)
		{
			if(masterFlat != null)
			{
				if(
					((BufferedImage) masterFlat[1]).
							getRaster().getDataBuffer().getDataType() ==
							DataBuffer.TYPE_BYTE
				)
				{
					cancelDueToEightBit = true;
					ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterFlat only has 8bits data...");
				}
			}
		}
		if(cancelDueToEightBit == true)
		{
			if(eightBitWarningShown == false)
			{
				showEightBitWarning();
				ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
				eightBitWarningShown = true;
				return null;
			}
			else
			{
				ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
			}
			return null;
		}

		// Float mode is chosen when the light or any loaded bias, dark or flat is stored as float.
		// Every one of these images that is not float, or whose normalization is not 1, is then
		// converted, so all inputs reach the calibrator on one normalized float scale.
		if (((BufferedImage) lightFrame[1]).getRaster().getDataBuffer().
				getDataType() == DataBuffer.TYPE_FLOAT)
		{
			useFloatMode = true;
		}
		if (biasFile != null)
		{
			if(masterBias != null)
			{
				if (((BufferedImage) masterBias[1]).getRaster().getDataBuffer().
						getDataType() == DataBuffer.TYPE_FLOAT)
				{
					useFloatMode = true;
				}
			}
		}
		if (darkFile != null)
		{
			if(masterDark != null)
			{
				if (((BufferedImage) masterDark[1]).getRaster().getDataBuffer().
						getDataType() == DataBuffer.TYPE_FLOAT)
				{
					useFloatMode = true;
				}
			}
		}
		if (flatFile != null)
		{
			if(masterFlat != null)
			{
				if (((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().
						getDataType() == DataBuffer.TYPE_FLOAT)
				{
					useFloatMode = true;
				}
			}
		}
		if (useFloatMode == true)
		{
			ConsolePanel.writeLine(
					"2) CALIBRATE: performing calibration in 32bits normalized floats...");
			// The light is converted when it is not float or when its normalization differs from
			// 1, so even a float light is converted if its normalization differs.
			if ((((BufferedImage) lightFrame[1]).getRaster().getDataBuffer().
					getDataType() != DataBuffer.TYPE_FLOAT) |
					(ArrayStatistics.getNormalization(lightFrame) != 1.d))
			{
				ConsolePanel.writeLine(
						"2) CALIBRATE: converting data to 32bits normalized floats...");
				ImageTypeConverter imo = new ImageTypeConverter(
						lightFrame,
						DataBuffer.TYPE_FLOAT,
						1.d,
						true,
						false);
				AppPreferences.conversionExecutor.submit(imo);
				while (imo.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
					if (isCancelled() == true)
					{
						imo.cancel(true);
						imo = null;
						return null;
					}
				}
				try
				{
					lightFrame = (Object[]) imo.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(e,
							new String("ImageObjectConverterWorker"));
					cancel(true);
				}
				catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				imo = null;
				// The converted record replaces lightFrame, so its normalization is read again
				// from the new record.
				lightNormalization = ArrayStatistics.getNormalization(lightFrame);
			}
			if (biasFile != null)
			{
				if(masterBias != null)
				{
					if ((((BufferedImage) masterBias[1]).getRaster().getDataBuffer().
							getDataType() != DataBuffer.TYPE_FLOAT) |
							(ArrayStatistics.getNormalization(masterBias) != 1.d))
					{
						ConsolePanel.writeLine(
								"2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
						// The converted master replaces the static field. A later worker reusing
						// it skips this conversion once its type is float and its normalization is
						// 1.
						ImageTypeConverter imo = new ImageTypeConverter(
								masterBias,
								DataBuffer.TYPE_FLOAT,
								1.d,
								true,
								false);
						AppPreferences.conversionExecutor.submit(imo);
						while (imo.isDone() == false)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
							}
							if (isCancelled() == true)
							{
								imo.cancel(true);
								imo = null;
								return null;
							}
						}
						try
						{
							masterBias = (Object[]) imo.get();
						}
						catch (InterruptedException ignore)
						{
							cancel(true);
						}
						catch (java.util.concurrent.ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e,
									new String("ImageObjectConverterWorker"));
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException e)
						{
							cancel(true);
						}
						imo = null;
					}
				}
			}
			if (darkFile != null)
			{
				if(masterDark != null)
				{
					if ((((BufferedImage) masterDark[1]).getRaster().getDataBuffer().
							getDataType() != DataBuffer.TYPE_FLOAT) |
							(ArrayStatistics.getNormalization(masterDark) != 1.d))
					{
						ConsolePanel.writeLine(
								"2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
						ImageTypeConverter imo = new ImageTypeConverter(
								masterDark,
								DataBuffer.TYPE_FLOAT,
								1.d,
								true,
								false);
						AppPreferences.conversionExecutor.submit(imo);
						while (imo.isDone() == false)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
							}
							if (isCancelled() == true)
							{
								imo.cancel(true);
								imo = null;
								return null;
							}
						}
						try
						{
							masterDark = (Object[]) imo.get();
						}
						catch (InterruptedException ignore)
						{
							cancel(true);
						}
						catch (java.util.concurrent.ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e,
									new String("ImageObjectConverterWorker"));
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException e)
						{
							cancel(true);
						}
						imo = null;
					}
				}
			}
			if (flatFile != null)
			{
				if(masterFlat != null)
				{
					if ((((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().
							getDataType() != DataBuffer.TYPE_FLOAT) |
							(ArrayStatistics.getNormalization(masterFlat) != 1.d))
					{
						ConsolePanel.writeLine(
								"2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
						ImageTypeConverter imo = new ImageTypeConverter(
								masterFlat,
								DataBuffer.TYPE_FLOAT,
								1.d,
								true,
								false);
						AppPreferences.conversionExecutor.submit(imo);
						while (imo.isDone() == false)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
							}
							if (isCancelled() == true)
							{
								imo.cancel(true);
								imo = null;
								return null;
							}
						}
						try
						{
							masterFlat = (Object[]) imo.get();
						}
						catch (InterruptedException ignore)
						{
							cancel(true);
						}
						catch (java.util.concurrent.ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e,
									new String("ImageObjectConverterWorker"));
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException e)
						{
							cancel(true);
						}
						imo = null;
					}
				}
			}
		}
		int chunkCount = AstroPixelProcessor.threadCount;
		int chunkHeight = (calibrationHeight / chunkCount) + 1;
		int[][] chunkRegions = new int[chunkCount][2];
		for (int i = 0; i < chunkCount; i++)
		{
			chunkRegions[i][0] = (i * chunkHeight);
			chunkRegions[i][1] = ((i * chunkHeight) + chunkHeight);
			if (chunkRegions[i][1] > calibrationHeight)
			{
				chunkRegions[i][1] = calibrationHeight;
			}
		}

		if (isCancelled() == true)
		{
			return null;
		}
		else
		{
			setProgress(30);
		}

		// CALIBRATE
		boolean repeat = true;
		if (biasFile != null)
		{
			if (darkFile == null)
			{
				if (flatFile == null)
				{
					// ONLY BIAS CALIBRATION PROCESSING
					while (repeat == true)
					{
						// Each pass is built from the current lightFrame, which is the record
						// returned by the previous pass.
						passCount = 0;
						BiasCalibrator bi = new
								BiasCalibrator(
										lightFrame,
										masterBias,
										adaptivePedestal,
										pedestalSkipped,
										adaptivePedestalValue,
										lightNormalization,
										cropX, cropEndX, cropY, cropEndY);
						AppPreferences.calibrationExecutor.submit(bi);
						while (bi.isDone() == false)
						{
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException e)
							{
								// An interrupted sleep cancels this worker; the check below then
								// cancels the calibrator.
								cancel(true);
							}
							// Progress is reported only while no pedestal search runs. It maps the
							// calibrator's progress into 30 to 70; for example, 50 gives 30 +
							// 50·0.4 = 50.
							if (pedestalSkipped == true)
							{
								setProgress((int) (30.d + (bi.getProgress() * 0.4)));
							}
							// After a cancel the loop keeps polling until the calibrator reports
							// done; get then throws CancellationException.
							if (isCancelled() == true)
							{
								bi.cancel(true);
							}
						}
						try
						{
							lightFrame = (Object[]) bi.get();
							passCount = bi.getPassCount();
						}
						catch (InterruptedException e)
						{
							cancel(true);
						}
						catch (ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e,
									new String("BiasCalibrator"));
							cancel(true);
						}
						catch (CancellationException e)
						{
							cancel(true);
						}
						bi = null;
						// evaluatePass takes the pass result and the pedestal state and returns
						// seven values, unpacked below in order: repeat flag, pedestal value,
						// skipped flag, sample count, sample total, warning-shown flag and
						// counter. The bias-only and bias-flat paths give it masterBias; the dark
						// paths give it masterDark.
						Object[] resultArray =
								CalibrationIterator.evaluatePass(
										lightFrame,
										masterBias,
										repeat,
										adaptivePedestal,
										pedestalCounter,
										passCount,
										adaptivePedestalValue,
										pedestalSkipped,
										saveIntermediate,
										pedestalWarningShown,
										pedestalSampleCount,
										pedestalSampleTotal);
						repeat = ((Boolean) resultArray[0]).booleanValue();
						adaptivePedestalValue = ((Double) resultArray[1]).doubleValue();
						pedestalSkipped = ((Boolean) resultArray[2]).booleanValue();
						pedestalSampleCount = ((Long) resultArray[3]).longValue();
						pedestalSampleTotal = ((Long) resultArray[4]).longValue();
						pedestalWarningShown = ((Boolean) resultArray[5]).booleanValue();
						pedestalCounter = ((Integer) resultArray[6]).intValue();
						resultArray = null;
					}
				}
				else
				{
					// ONLY BIAS AND FLAT CALIBRATION PROCESSING
					lightFrame[23] = lightNormalization = ArrayStatistics.getNormalization(lightFrame);
					// Just before this loop the light's normalization was re-read and stored at
					// lightFrame[23], as in every path that uses the flat.
					while (repeat == true)
					{
						passCount = 0;
						BiasFlatCalibrator bfi = new
								BiasFlatCalibrator(
										lightFrame,
										masterBias,
										masterFlat,
										adaptivePedestal,
										pedestalSkipped,
										adaptivePedestalValue,
										lightNormalization,
										cropX, cropEndX, cropY, cropEndY);
						AppPreferences.calibrationExecutor.submit(bfi);
						while (bfi.isDone() == false)
						{
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException  e)
							{
								cancel(true);
							}
							if (pedestalSkipped == true)
							{
								setProgress((int) (30.d + (bfi.getProgress() * 0.4)));
							}
							if (isCancelled() == true)
							{
								bfi.cancel(true);
							}
						}
						try
						{
							lightFrame = (Object[]) bfi.get();
							passCount = bfi.getPassCount();
						}
						catch (InterruptedException  e)
						{
							cancel(true);
						}
						catch (ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, new String("BiasFlatCalibrator"));
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException e)
						{
							cancel(true);
						}
						bfi = null;
						Object[] resultArray =
								CalibrationIterator.evaluatePass(
										lightFrame,
										masterBias,
										repeat,
										adaptivePedestal,
										pedestalCounter,
										passCount,
										adaptivePedestalValue,
										pedestalSkipped,
										saveIntermediate,
										pedestalWarningShown,
										pedestalSampleCount,
										pedestalSampleTotal);
						repeat = ((Boolean) resultArray[0]).booleanValue();
						adaptivePedestalValue = ((Double) resultArray[1]).doubleValue();
						pedestalSkipped = ((Boolean) resultArray[2]).booleanValue();
						pedestalSampleCount = ((Long) resultArray[3]).longValue();
						pedestalSampleTotal = ((Long) resultArray[4]).longValue();
						pedestalWarningShown = ((Boolean) resultArray[5]).booleanValue();
						pedestalCounter = ((Integer) resultArray[6]).intValue();
						resultArray = null;
					}
					// Cleared after the flat paths; masterFlat keeps its own copy at slot 5.
					flatScaleFactors = null;
				}
			}
			else
			{
				if (flatFile == null)
				{
					// BIAS AND DARK CALIBRATION PROCESSING
					double[] scaleFactors = darkScaleInput;
					// Caller-supplied factors are used as given. They are estimated only when
					// scaling by bias is requested and none were supplied, and the result is what
					// getDarkScaleFactors later returns.
					darkScaleFactors = darkScaleInput;
					if ((scaleDarkByBias == true) && (darkScaleInput == null))
					{
						// The estimator receives the per-channel bias and dark medians and the
						// dark maxima from the analysis slots, plus the dark's overall mean and
						// median from slots 17 and 18.
						double[] biasOffsets = (double[]) masterBias[39];
						double[] darkOffsets = (double[]) masterDark[39];
						double[] darkMax = (double[]) masterDark[41];
						double darkMean = ((Double) masterDark[17]).doubleValue();
						double darkMedian = ((Double) masterDark[18]).doubleValue();
						DarkScaleEstimator darkScale = new
								DarkScaleEstimator
								(
										masterBias,
										masterDark,
										lightFrame,
										biasOffsets,
										darkOffsets,
										darkMax, darkMedian, pedestalLevel,
										darkMean, pedestalScale, pedestalMode);
						AstroPixelProcessor.darkScaleExecutor.submit(darkScale);
						// Unlike the other polls, an interrupted sleep here cancels the estimator
						// and returns without cancelling this worker, and isCancelled is not
						// checked inside this loop.
						while (darkScale.isDone() == false)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
								if (darkScale != null)
								{
									if (darkScale.isDone() == false)
									{
										darkScale.cancel(true);
									}
									darkScale = null;
								}
								return null;
							}
						}

						try
						{
							// A failed estimate cancels this worker and leaves scaleFactors at the
							// caller's value.
							scaleFactors = (double[]) darkScale.get();
						}
						catch (InterruptedException ignore)
						{
							cancel(true);
						}
						catch (java.util.concurrent.ExecutionException c)
						{
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException n)
						{
							cancel(true);
						}
						darkScale = null;
						darkScaleFactors = scaleFactors;
					}

					while (repeat == true)
					{
						passCount = 0;
						// The calibrator receives the scaling switch and the factors; both the
						// switch and the factors come from the caller unless the estimate above
						// replaced the factors.
						BiasDarkCalibrator bdi = new
								BiasDarkCalibrator(
										lightFrame,
										masterBias,
										masterDark,
										scaleDarkByBias,
										scaleFactors,
										adaptivePedestal,
										pedestalSkipped,
										adaptivePedestalValue,
										lightNormalization,
										cropX, cropEndX, cropY, cropEndY);
						AppPreferences.calibrationExecutor.submit(bdi);
						while (bdi.isDone() == false)
						{
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException ignore)
							{
								cancel(true);
							}
							if (pedestalSkipped == true)
							{
								setProgress((int) (30.d + (bdi.getProgress() * 0.4)));
							}
							if (isCancelled() == true)
							{
								bdi.cancel(true);
							}
						}
						try
						{
							lightFrame = (Object[]) bdi.get();
							passCount = bdi.getPassCount();
						}
						catch (InterruptedException e)
						{
							cancel(true);
						}
						catch (ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, new String("DarkCalibrator"));
							cancel(true);
						}
						catch (CancellationException e)
						{
							cancel(true);
						}
						bdi = null;
						Object[] resultArray =
								CalibrationIterator.evaluatePass(
										lightFrame,
										masterDark,
										repeat,
										adaptivePedestal,
										pedestalCounter,
										passCount,
										adaptivePedestalValue,
										pedestalSkipped,
										saveIntermediate,
										pedestalWarningShown,
										pedestalSampleCount,
										pedestalSampleTotal);
						repeat = ((Boolean) resultArray[0]).booleanValue();
						adaptivePedestalValue = ((Double) resultArray[1]).doubleValue();
						pedestalSkipped = ((Boolean) resultArray[2]).booleanValue();
						pedestalSampleCount = ((Long) resultArray[3]).longValue();
						pedestalSampleTotal = ((Long) resultArray[4]).longValue();
						pedestalWarningShown = ((Boolean) resultArray[5]).booleanValue();
						pedestalCounter = ((Integer) resultArray[6]).intValue();
						resultArray = null;
					}
				} // BIAS AND DARK CALIBRATION
				else
				{
					// BIAS AND DARK AND FLAT CALIBRATION PROCESSING
					lightFrame[23] = lightNormalization = ArrayStatistics.getNormalization(lightFrame);
					// Same dark scale handling as in the bias-and-dark path, after the
					// normalization has been stored at lightFrame[23].
					double[] scaleFactors = darkScaleInput;
					darkScaleFactors = darkScaleInput;
					if ((scaleDarkByBias == true) && (darkScaleInput == null))
					{
						double[] biasOffsets = (double[]) masterBias[39];
						double[] darkOffsets = (double[]) masterDark[39];
						double[] darkMax = (double[]) masterDark[41];
						double darkMean = ((Double) masterDark[17]).doubleValue();
						double darkMedian = ((Double) masterDark[18]).doubleValue();
						DarkScaleEstimator darkScale = new
								DarkScaleEstimator
								(
										masterBias,
										masterDark,
										lightFrame,
										biasOffsets,
										darkOffsets,
										darkMax, darkMedian, pedestalLevel,
										darkMean, pedestalScale, pedestalMode);
						AstroPixelProcessor.darkScaleExecutor.submit(darkScale);
						while (darkScale.isDone() == false)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
								if (darkScale != null)
								{
									if (darkScale.isDone() == false)
									{
										darkScale.cancel(true);
									}
									darkScale = null;
								}
								return null;
							}
						}

						try
						{
							scaleFactors = (double[]) darkScale.get();
						}
						catch (InterruptedException ignore)
						{
							cancel(true);
						}
						catch (java.util.concurrent.ExecutionException c)
						{
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException n)
						{
							cancel(true);
						}
						darkScale = null;
						darkScaleFactors = scaleFactors;
					}

					// Same repeat loop with the flat added; evaluatePass again receives
					// masterDark.
					while (repeat == true)
					{
						passCount = 0;
						BiasDarkFlatCalibrator bdfi = new
								BiasDarkFlatCalibrator(
										lightFrame,
										masterBias,
										masterDark,
										masterFlat,
										scaleDarkByBias,
										scaleFactors,
										adaptivePedestal,
										pedestalSkipped,
										adaptivePedestalValue,
										lightNormalization,
										cropX, cropEndX, cropY, cropEndY);
						AppPreferences.calibrationExecutor.submit(bdfi);
						while (bdfi.isDone() == false)
						{
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException e)
							{
								cancel(true);
							}
							if (pedestalSkipped == true)
							{
								setProgress((int) (30.d + (bdfi.getProgress() * 0.4)));
							}
							if (isCancelled() == true)
							{
								bdfi.cancel(true);
							}
						}
						try
						{
							lightFrame = (Object[]) bdfi.get();
							passCount = bdfi.getPassCount();
						}
						catch (InterruptedException e)
						{
							cancel(true);
						}
						catch (ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, new String("BiasDarkFlatCalibrator"));
							cancel(true);
						}
						catch (CancellationException s)
						{
							cancel(true);
						}
						bdfi = null;
						Object[] resultArray =
								CalibrationIterator.evaluatePass(
										lightFrame,
										masterDark,
										repeat,
										adaptivePedestal,
										pedestalCounter,
										passCount,
										adaptivePedestalValue,
										pedestalSkipped,
										saveIntermediate,
										pedestalWarningShown,
										pedestalSampleCount,
										pedestalSampleTotal);
						repeat = ((Boolean) resultArray[0]).booleanValue();
						adaptivePedestalValue = ((Double) resultArray[1]).doubleValue();
						pedestalSkipped = ((Boolean) resultArray[2]).booleanValue();
						pedestalSampleCount = ((Long) resultArray[3]).longValue();
						pedestalSampleTotal = ((Long) resultArray[4]).longValue();
						pedestalWarningShown = ((Boolean) resultArray[5]).booleanValue();
						pedestalCounter = ((Integer) resultArray[6]).intValue();
						resultArray = null;
					}
					flatScaleFactors = null;
				}
			}
		}
		else
		{
			// Without a bias, nothing runs here when neither a dark nor a flat is set, and the
			// light goes straight on to the bad pixel map and cosmetic steps.
			if (darkFile == null)
			{
				if (flatFile == null)
				{
					// NOTHING TO DO
				}
				else
				{
					// ONLY FLAT CALIBRATION PROCESSING
					lightFrame[23] = lightNormalization = ArrayStatistics.getNormalization(lightFrame);
					// The flat-only path runs a single FlatCalibrator with no crop, no pedestal
					// and no repeat loop, so the pedestal value stays 0. The constructor disables
					// the adaptive pedestal without a bias or dark, so pedestalSkipped is true
					// here and progress is always reported.
					FlatCalibrator fi = new FlatCalibrator(
							lightFrame,
							masterFlat,
							lightNormalization);
					AppPreferences.calibrationExecutor.submit(fi);
					while (fi.isDone() == false)
					{
						try
						{
							Thread.sleep(1L);
						}
						catch (InterruptedException e)
						{
							cancel(true);
						}
						if (pedestalSkipped == true)
						{
							setProgress((int) (30.d + (fi.getProgress() * 0.4)));
						}
						if (isCancelled() == true)
						{
							fi.cancel(true);
						}
					}
					try
					{
						lightFrame = (Object[]) fi.get();
					}
					catch (InterruptedException e)
					{
						cancel(true);
					}
					catch (ExecutionException e)
					{
						ModuleErrorDialog.showModuleError(e, new String("FlatCalibrator"));
						cancel(true);
					}
					catch (java.util.concurrent.CancellationException e)
					{
						cancel(true);
					}
					fi = null;
					flatScaleFactors = null;
				}
			}
			else
			{
				if (flatFile == null)
				{
					// ONLY DARK CALIBRATION PROCESSING
					while (repeat == true)
					{
						passCount = 0;
						// Dark-only path: the same loop as bias-only, using masterDark. No dark
						// scaling is applied and darkScaleFactors stays null.
						DarkCalibrator di = new DarkCalibrator(
										lightFrame,
										masterDark,
										adaptivePedestal,
										pedestalSkipped,
										adaptivePedestalValue,
										lightNormalization,
										cropX, cropEndX, cropY, cropEndY);
						AppPreferences.calibrationExecutor.submit(di);
						while (di.isDone() == false)
						{
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException ignore)
							{
								cancel(true);
							}
							if (pedestalSkipped == true)
							{
								setProgress((int) (30.d + (di.getProgress() * 0.4)));
							}
							if (isCancelled() == true)
							{
								di.cancel(true);
							}
						}
						try
						{
							lightFrame = (Object[]) di.get();
							passCount = di.getPassCount();
						}
						catch (InterruptedException e)
						{
							cancel(true);
						}
						catch (ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, new String("DarkCalibrator"));
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException n)
						{
							cancel(true);
						}
						di = null;
						Object[] resultArray =
								CalibrationIterator.evaluatePass(
										lightFrame,
										masterDark,
										repeat,
										adaptivePedestal,
										pedestalCounter,
										passCount,
										adaptivePedestalValue,
										pedestalSkipped,
										saveIntermediate,
										pedestalWarningShown,
										pedestalSampleCount,
										pedestalSampleTotal);
						repeat = ((Boolean) resultArray[0]).booleanValue();
						adaptivePedestalValue = ((Double) resultArray[1]).doubleValue();
						pedestalSkipped = ((Boolean) resultArray[2]).booleanValue();
						pedestalSampleCount = ((Long) resultArray[3]).longValue();
						pedestalSampleTotal = ((Long) resultArray[4]).longValue();
						pedestalWarningShown = ((Boolean) resultArray[5]).booleanValue();
						pedestalCounter = ((Integer) resultArray[6]).intValue();
						resultArray = null;
					}
				} // DARK CALIBRATION
				else
				{
					// DARK AND FLAT CALIBRATION PROCESSING
					lightFrame[23] = lightNormalization = ArrayStatistics.getNormalization(lightFrame);
					while (repeat == true)
					{
						passCount = 0;
						// Dark-and-flat path: the same loop with the flat added; evaluatePass
						// receives masterDark.
						DarkFlatCalibrator dfi = new
								DarkFlatCalibrator(
										lightFrame,
										masterDark,
										masterFlat,
										adaptivePedestal,
										pedestalSkipped,
										adaptivePedestalValue,
										lightNormalization,
										cropX, cropEndX, cropY, cropEndY);
						AppPreferences.calibrationExecutor.submit(dfi);
						while (dfi.isDone() == false)
						{
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException e)
							{
								cancel(true);
							}
							if (pedestalSkipped == true)
							{
								setProgress((int) (30.d + (dfi.getProgress() * 0.4)));
							}
							if (isCancelled() == true)
							{
								dfi.cancel(true);
							}
						}
						try
						{
							lightFrame = (Object[]) dfi.get();
							passCount = dfi.getPassCount();
						}
						catch (InterruptedException e)
						{
							cancel(true);
						}
						catch (ExecutionException s)
						{
							ModuleErrorDialog.showModuleError(s, new String("DarkFlatCalibrator"));
							cancel(true);
						}
						catch (java.util.concurrent.CancellationException e)
						{
							cancel(true);
						}
						dfi = null;
						Object[] resultArray =
								CalibrationIterator.evaluatePass(
										lightFrame,
										masterDark,
										repeat,
										adaptivePedestal,
										pedestalCounter,
										passCount,
										adaptivePedestalValue,
										pedestalSkipped,
										saveIntermediate,
										pedestalWarningShown,
										pedestalSampleCount,
										pedestalSampleTotal);
						repeat = ((Boolean) resultArray[0]).booleanValue();
						adaptivePedestalValue = ((Double) resultArray[1]).doubleValue();
						pedestalSkipped = ((Boolean) resultArray[2]).booleanValue();
						pedestalSampleCount = ((Long) resultArray[3]).longValue();
						pedestalSampleTotal = ((Long) resultArray[4]).longValue();
						pedestalWarningShown = ((Boolean) resultArray[5]).booleanValue();
						pedestalCounter = ((Integer) resultArray[6]).intValue();
						resultArray = null;
					}
					flatScaleFactors = null;
				} // DARK AND FLAT CALIBRATION
			}
		}

		// Applied after whichever calibration ran, or on its own when no other master is set. Its
		// progress maps into 70 to 85; for example, 40 gives 70 + 40·0.15 = 76.
		if (badPixelMapFile != null)
		{
			// APPLY FINAL BADPIXEL MAPPING
			BadPixelMapCorrector bc = new BadPixelMapCorrector(
					lightFrame,
					masterBadPixelMap,
					null);
			AppPreferences.calibrationExecutor.submit(bc);
			while (bc.isDone() == false)
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				setProgress((int) (70.d + ((bc.getProgress()) * 0.15)));
				if (isCancelled() == true)
				{
					bc.cancel(true);
				}
			}
			try
			{
				lightFrame = (Object[]) bc.get();
			}
			catch (InterruptedException ignore)
			{
				cancel(true);
			}
			catch (java.util.concurrent.ExecutionException f)
			{
				ModuleErrorDialog.showModuleError(f, new String("BadPixelMapCorrector"));
				cancel(true);
			}
			catch (java.util.concurrent.CancellationException q)
			{
				cancel(true);
			}
			bc = null;
		}

		// COSMETIC CORRECTIONS
		if ((coldColumnCorrection | hotColumnCorrection) | hotPixelCorrection)
		{
			// Builds one console line per cosmetic option, each reporting its kappa or that the
			// option is disabled.
			String a =
					"2) CALIBRATE: Cosmetic Correction: hot pixel correction disabled";
			if (hotPixelCorrection)
			{
				a =
						"2) CALIBRATE: Cosmetic Correction: hot pixel correction enabled with kappa " +
								hotPixelKappa;
			}
			String b =
					"2) CALIBRATE: Cosmetic Correction: cold column correction disabled";
			if (coldColumnCorrection)
			{
				b =
						"2) CALIBRATE: Cosmetic Correction: cold column correction enabled with kappa " +
								coldColumnKappa;
			}
			String c =
					"2) CALIBRATE: Cosmetic Correction: hot column correction disabled";
			if (hotColumnCorrection)
			{
				c =
						"2) CALIBRATE: Cosmetic Correction: hot column correction enabled with kappa " +
								hotColumnKappa;
			}
			ConsolePanel.writeLine(
					"2) CALIBRATE: starting Cosmetic Correction..." + System.lineSeparator() +
							a + System.lineSeparator() + b + System.lineSeparator() + c);
			a = null;
			b = null;
			c = null;
		}

		// The cosmetic steps run in a fixed order (hot columns, hot pixels, then cold columns),
		// each on the previous step's result. Each maps its progress into 85 to 90, so the bar
		// restarts at 85 for every step; a progress of 100 gives 90.
		if (hotColumnCorrection)
		{
			CosmeticHotColumnCorrector hccr = new
					CosmeticHotColumnCorrector(lightFrame,
							hotColumnKappa);
			AppPreferences.calibrationExecutor.submit(hccr);
			while (hccr.isDone() == false)
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				setProgress((int) (85 + ((hccr.getProgress()) * 0.05)));
				if (isCancelled() == true)
				{
					hccr.cancel(true);
				}
			}
			try
			{
				lightFrame = (Object[]) hccr.get();
			}
			catch (InterruptedException ignore)
			{
				cancel(true);
			}
			catch (java.util.concurrent.ExecutionException f)
			{
				ModuleErrorDialog.showModuleError(f, new String("BadPixelMapCorrector"));
				cancel(true);
			}
			catch (java.util.concurrent.CancellationException q)
			{
				cancel(true);
			}
			hccr = null;
		}

		if (hotPixelCorrection)
		{
			// Same submit-and-poll pattern as the hot column step, using the hot pixel kappa.
			CosmeticHotPixelCorrector  hotPixelCorrector = new CosmeticHotPixelCorrector(lightFrame,
					hotPixelKappa);
			AppPreferences.calibrationExecutor.submit(hotPixelCorrector);
			while (hotPixelCorrector.isDone() == false)
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				setProgress((int) (85 + ((hotPixelCorrector.getProgress()) * 0.05)));
				if (isCancelled() == true)
				{
					hotPixelCorrector.cancel(true);
				}
			}
			try
			{
				lightFrame = (Object[]) hotPixelCorrector.get();
			}
			catch (InterruptedException ignore)
			{
				cancel(true);
			}
			catch (java.util.concurrent.ExecutionException f)
			{
				ModuleErrorDialog.showModuleError(f, new String("BadPixelMapCorrector"));
				cancel(true);
			}
			catch (java.util.concurrent.CancellationException q)
			{
				cancel(true);
			}
			hotPixelCorrector = null;
		}

		if (coldColumnCorrection)
		{
			// Last cosmetic step, working on the output of the hot pixel step when that step ran.
			CosmeticColdColumnCorrector colo = new CosmeticColdColumnCorrector(lightFrame,
					coldColumnKappa);
			AppPreferences.calibrationExecutor.submit(colo);
			while (colo.isDone() == false)
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (InterruptedException e)
				{
					cancel(true);
				}
				setProgress((int) (85 + ((colo.getProgress()) * 0.05)));
				if (isCancelled() == true)
				{
					colo.cancel(true);
				}
			}
			try
			{
				lightFrame = (Object[]) colo.get();
			}
			catch (InterruptedException ignore)
			{
				cancel(true);
			}
			catch (java.util.concurrent.ExecutionException f)
			{
				ModuleErrorDialog.showModuleError(f, new String("CosmeticCorrectionColdColumnCorrector"));
				cancel(true);
			}
			catch (java.util.concurrent.CancellationException q)
			{
				cancel(true);
			}
			colo = null;
		}

		if (coldColumnCorrection | hotColumnCorrection | hotPixelCorrection)
		{
			ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: finished...");
		}

		// Slot 48 holds the pedestal scaled by exposureScale and slot 49 the raw value. For
		// example, a pedestal of 0.002 with exposureScale 2 gives 0.004 and 0.002. Any early
		// return skips this step.
		lightFrame[48] = adaptivePedestalValue * exposureScale;
		lightFrame[49] = adaptivePedestalValue;

		// The pedestal state is cleared only after it has been copied into the light record.
		pedestalCounter = 0;
		adaptivePedestalValue = 0.d;

		return null;
	}

	/**
	 * Runs on the event dispatch thread once the background work ends. get rethrows a failure from
	 * runCalibration, which is shown in an error dialog, while interruption and cancellation are
	 * ignored. References are then dropped so the finished worker holds no images or file names.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException ignore)
		{

		}
		catch (java.util.concurrent.ExecutionException f)
		{
			ModuleErrorDialog.showModuleError(f, new String("FrameDataCalibration"));
		}
		catch (java.util.concurrent.CancellationException q)
		{

		}
		lightFrame = null;
		biasFile = null;
		biasName = null;
		darkFile = null;
		darkName = null;
		flatFile = null;
		flatName = null;
		badPixelMapFile = null;
		badPixelMapName = null;
		this.scratchIndices = null;
		this.scratchValues = null;
		this.scratchWeights = null;
	}

	/**
	 * SwingWorker calls this on a background thread after execute; all the work is in
	 * runCalibration.
	 */
	@Override
	protected Object doInBackground()
	{
		return runCalibration();
	}
}
