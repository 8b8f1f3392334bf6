package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs the processing steps over the selected lights of the result table, one light after the
 * other: it loads the light, 2) CALIBRATE calibrates it through FrameCalibrationWorker with the
 * selected master bias, dark, flat and bad pixel map of the frame list and writes it to the working
 * directory, 3) ANALYSE STARS analyses its stars, and 5) NORMALIZE, while the normalize toggle is
 * selected, measures its background, dispersion, noise and signal to noise ratio into columns 7 to
 * 10 of the result table and AppPreferences.normalizeResult. The application is busy while it
 * runs; its progress dialog can cancel it. The task registers itself as its own
 * PropertyChangeListener to follow its progress.
 */
public class ProcessingTask extends SwingWorker implements PropertyChangeListener
{
	/**
	 * Columns of a row of AppPreferences.normalizeResult (one row per result table row, null for
	 * lights not processed): background, dispersion, noise and SNR, normalized to full scale 1.
	 */
	public static final int BACKGROUND = 0, DISPERSION = 1, NOISE = 2, SNR = 3;

	private final boolean renormalize;
	private final boolean starsOnly;
	private ProgressDialog progressDialog;
	private volatile boolean enteredBusyState;

	/**
	 * renormalize: the run follows a change of a RAW setting, so all data is read and normalized
	 * anew. starsOnly: only steps 2) and 3), for the star analysis button. The other arguments are
	 * not read.
	 */
	public ProcessingTask(boolean renormalize, Object unusedA, Object unusedB, boolean starsOnly, boolean unusedC,
			boolean unusedD, boolean unusedE, Object unusedF, Object unusedG, boolean unusedH)
	{
		this.renormalize = renormalize;
		this.starsOnly = starsOnly;
	}

	/**
	 * Progress changes arrive on the event dispatch thread and move the progress dialog.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("progress".equals(evt.getPropertyName()) && progressDialog != null)
		{
			progressDialog.setProgress((Integer) evt.getNewValue());
		}
	}

	/**
	 * The calibration table row of a light: {light, bias, bias name, dark, dark name, flat, flat
	 * name, bad pixel map, its name, Boolean dark scaling, cached dark scale factors}. The factors
	 * of the previous table are kept while the light and the dark stay the same.
	 */
	private static Object[] calibrationRow(File light, File[] masters, boolean darkScaling)
	{
		Object[] row = new Object[11];
		row[0] = light;
		for (int k = 0; k < 4; k++)
		{
			row[1 + 2 * k] = masters[k];
			row[2 + 2 * k] = (masters[k] == null) ? null : masters[k].getName();
		}
		row[9] = darkScaling;
		if (AppPreferences.lightCalibrationTable != null && darkScaling)
		{
			for (Object[] old : AppPreferences.lightCalibrationTable)
			{
				if (light.equals(old[0]) && masters[1] != null && masters[1].equals(old[3])
						&& Boolean.TRUE.equals(old[9]))
				{
					row[10] = old[10];
				}
			}
		}
		return row;
	}

	/**
	 * The first selected master bias, dark, flat and bad pixel map of the frame list (null where
	 * none is open).
	 */
	private static File[] selectedMasters()
	{
		String[] types = { AstroPixelProcessor.frameTypes[9], AstroPixelProcessor.frameTypes[8],
				AstroPixelProcessor.frameTypes[7], AstroPixelProcessor.frameTypes[6] };
		File[] masters = new File[4];
		for (Object[] row : ArrayUtils.toTable(AppPreferences.frameList))
		{
			for (int k = 0; k < 4; k++)
			{
				if (masters[k] == null && Boolean.TRUE.equals(row[0])
						&& AppPreferences.toFrameType((String) row[1]).equals(types[k]))
				{
					masters[k] = (File) row[2];
				}
			}
		}
		return masters;
	}

	/**
	 * 5) NORMALIZE of one frame: per band the median (background) and 1.4826 times the median
	 * absolute deviation (dispersion) of the samples, and the noise from the differences of
	 * neighbouring samples of the same colour (1.4826 times their median absolute deviation over
	 * the square root of 2); SNR is the signal dispersion sqrt(dispersion^2 - noise^2) over the
	 * noise. At most about a million samples per band are used; bands are averaged and all values
	 * are divided by the frame's normalization.
	 */
	static double[] normalizationValues(Object[] frame)
	{
		Raster r = ((BufferedImage) frame[1]).getRaster();
		int w = r.getWidth(), h = r.getHeight(), bands = r.getNumBands();
		int step = ((frame[22] == null) || frame[22].equals("no")) ? 1 : 2;
		int stride = Math.max(1, (int) Math.sqrt((double) w * h / 1.0e6));
		double[] result = new double[4];
		double[] row = new double[w];
		double[] values = new double[((h + stride - 1) / stride) * ((w - step + stride - 1) / stride)];
		double[] differences = new double[values.length];
		for (int b = 0; b < bands; b++)
		{
			int n = 0;
			for (int y = 0; y < h; y += stride)
			{
				r.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x + step < w; x += stride)
				{
					values[n] = row[x];
					differences[n++] = row[x] - row[x + step];
				}
			}
			double background = ArrayStatistics.medianOf(values, n);
			double dispersion = ArrayStatistics.madSigma(values, n, background);
			double centre = ArrayStatistics.medianOf(differences, n);
			double noise = ArrayStatistics.madSigma(differences, n, centre) / Math.sqrt(2.d);
			result[BACKGROUND] += background / bands;
			result[DISPERSION] += dispersion / bands;
			result[NOISE] += noise / bands;
		}
		double normalization = ArrayStatistics.getNormalization(frame);
		for (int i = 0; i < 3; i++)
		{
			result[i] /= normalization;
		}
		double signal = Math.max(0.d, result[DISPERSION] * result[DISPERSION] - result[NOISE] * result[NOISE]);
		result[SNR] = (result[NOISE] > 0.d) ? Math.sqrt(signal) / result[NOISE] : 0.d;
		return result;
	}

	/**
	 * Runs FrameCalibrationWorker on the light with the masters its calibration row names, waits
	 * for it and saves the calibrated light, following its progress within [progressStart,
	 * progressStart + progressSpan). Returns false when this task was cancelled meanwhile.
	 */
	private boolean calibrate(Object[] light, File file, int progressStart, double progressSpan)
	{
		Object[] masters = FrameCalibrationWorker.findCalibrationMasters(file);
		if (masters == null)
		{
			return !isCancelled();
		}
		FrameCalibrationWorker worker = new FrameCalibrationWorker(light, (File) masters[1], (String) masters[2],
				(File) masters[3], (String) masters[4], (File) masters[5], (String) masters[6], (File) masters[7],
				(String) masters[8], Boolean.TRUE.equals(masters[9]), (double[]) masters[10],
				// the pedestal mode, level and scale are only forwarded to DarkScaleEstimator,
				// which estimates from the frames
				null, 0.d, 0.d,
				AstroPixelProcessor.adaptivePedestalCheckBox.isSelected(),
				AstroPixelProcessor.coldColumnCheckBox.isSelected(),
				((Number) AstroPixelProcessor.coldColumnKappaSpinner.getValue()).doubleValue(),
				AstroPixelProcessor.hotColumnCheckBox.isSelected(),
				((Number) AstroPixelProcessor.hotColumnKappaSpinner.getValue()).doubleValue(),
				AstroPixelProcessor.hotPixelCheckBox.isSelected(),
				((Number) AstroPixelProcessor.hotPixelKappaSpinner.getValue()).doubleValue(), 1.d);
		AppPreferences.executor.submit(worker);
		while (!worker.isDone())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				cancel(true);
			}
			if (isCancelled())
			{
				worker.cancel(true);
				return false;
			}
			setProgress((int) (progressStart + progressSpan * worker.getProgress() / 100.d));
		}
		try
		{
			worker.get();
		}
		catch (InterruptedException | ExecutionException | CancellationException e)
		{
			return !isCancelled();
		}
		// the light as calibrated and corrected, which registration and saving read
		CalibrationIterator.saveCalibratedLight(light);
		// cache the estimated dark scale factors for the next run
		if (Boolean.TRUE.equals(masters[9]) && masters[10] == null && worker.getDarkScaleFactors() != null)
		{
			for (Object[] row : AppPreferences.lightCalibrationTable)
			{
				if (file.equals(row[0]))
				{
					row[10] = worker.getDarkScaleFactors();
				}
			}
		}
		return !isCancelled();
	}

	@Override
	protected Object doInBackground()
	{
		SwingUtilities.invokeLater(() -> progressDialog = new ProgressDialog(AstroPixelProcessor.mainFrame,
				"PROCESSING", "processing the light frames: 2) CALIBRATE, 3) ANALYSE STARS, 5) NORMALIZE", true,
				e -> cancel(true)));
		// a run started while the application is already busy (the registration's star analysis)
		// leaves the busy state to the one that entered it
		SwingUtilities.invokeLater(() -> enteredBusyState = BusyStateSwitcher.switchBusyState(false, false, false, true, true));
		AppPreferences.processingRunning = true;
		Object[][] table = AppPreferences.resultTable;
		int[] lights = new int[(table == null) ? 0 : table.length];
		int count = 0;
		for (int i = 0; i < lights.length; i++)
		{
			if (Boolean.TRUE.equals(table[i][0])
					&& AppPreferences.toFrameType((String) table[i][1]).equals(AstroPixelProcessor.frameTypes[0]))
			{
				lights[count++] = i;
			}
		}
		if (renormalize)
		{
			ConsolePanel.writeLine("5) NORMALIZE: RAW settings changed, re-normalizing all data...");
		}
		ConsolePanel.writeLine("processing " + count + " light frames...");

		// 2) CALIBRATE: the masters of every light
		File[] masters = selectedMasters();
		// FrameCalibrationWorker scales the dark only against a master bias
		boolean darkScaling = AstroPixelProcessor.darkScalingCheckBox.isSelected() && masters[0] != null;
		Object[][] calibration = new Object[count][];
		for (int k = 0; k < count; k++)
		{
			calibration[k] = calibrationRow((File) table[lights[k]][2], masters, darkScaling);
		}
		AppPreferences.lightCalibrationTable = calibration;

		boolean normalize = !starsOnly && AstroPixelProcessor.normalizeToggle.isSelected();
		double[][] normalization = new double[table == null ? 0 : table.length][];
		for (int k = 0; k < count && !isCancelled(); k++)
		{
			int row = lights[k];
			File file = (File) table[row][2];
			int start = (int) (100.d * k / count);
			double span = 100.d / count;
			setProgress(start);
			AppPreferences.logStep("2) CALIBRATE: light frame " + (k + 1) + " of " + count + ": " + file.getName());
			Object[] light = RawImageLoader.loadWithDialogs(file);
			if (light == null)
			{
				continue;
			}
			if (!calibrate(light, file, start, 0.6d * span))
			{
				break;
			}
			AppPreferences.logStep("3) ANALYSE STARS: light frame " + (k + 1) + " of " + count + ": " + file.getName());
			StarImageData.analyseLight(row, light);
			setProgress((int) (start + 0.9d * span));
			if (normalize && !isCancelled())
			{
				normalization[row] = normalizationValues(light);
				table[row][7] = FluxFormatter.format(normalization[row][BACKGROUND], 6);
				table[row][8] = FluxFormatter.format(normalization[row][DISPERSION], 6);
				table[row][9] = FluxFormatter.format(normalization[row][NOISE], 6);
				table[row][10] = AstroPixelProcessor.valueFormat.format(normalization[row][SNR]);
				ConsolePanel.writeLine("5) NORMALIZE: " + file.getName() + ": background " + table[row][7]
						+ ", dispersion " + table[row][8] + ", noise " + table[row][9] + ", SNR " + table[row][10]);
			}
			else if (!starsOnly)
			{
				Arrays.fill(table[row], 7, 11, "-");
			}
			AppPreferences.refreshResults();
		}
		if (normalize && !isCancelled())
		{
			AppPreferences.normalizeResult = normalization;
		}
		setProgress(100);
		return null;
	}

	/**
	 * On the event dispatch thread after the run: reports a failure, closes the progress dialog
	 * and leaves the busy state.
	 */
	@Override
	protected void done()
	{
		try
		{
			get();
			ConsolePanel.writeLine("processing finished");
		}
		catch (InterruptedException | CancellationException e)
		{
			ConsolePanel.writeLine("processing cancelled");
		}
		catch (ExecutionException e)
		{
			ModuleErrorDialog.showModuleError(e, new String("ProcessingTask"));
		}
		AppPreferences.processingRunning = false;
		if (progressDialog != null)
		{
			progressDialog.finish();
		}
		AppPreferences.refreshResults();
		AppPreferences.frameListModel.fireTableDataChanged();
		if (enteredBusyState)
		{
			BusyStateSwitcher.switchBusyState(true, true, true, true, false);
			TunePlaybackTask.playOnCompletion();
		}
	}
}
