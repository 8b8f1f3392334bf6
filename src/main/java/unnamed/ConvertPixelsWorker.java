/*
 * Background task that fills rows startRow up to but not including endRow of converter.target from
 * converter.source. It scales every sample of every band and reports progress from 1 to 100 as it
 * goes. Failures surface in done() through an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertPixelsWorker extends SwingWorker 
{
	private int startRow, endRow;
	final RasterConverter converter;

	public ConvertPixelsWorker( RasterConverter converter, int startRow, int endRow )
	{
		this.converter = converter;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows()
	{
		if (isCancelled()) return null;
		setProgress(1);
		int percentComplete = 1;
		float sample;
		for (int y = startRow; y < endRow; ++y ) {
			if (isCancelled()) return null;
			for (int z = 0; z < converter.bandCount; ++z) {
				for (int x = 0; x < converter.width; ++x) {
					sample = converter.source.getRaster().getSampleFloat(x, y, z);
					// Zero samples skip the division and scaling and are written as 0.
					if (sample != 0.0f)
						converter.target.setSample(x, y, z, RasterConverter.scaleSample( (sample / converter.scale) ) );
					else
						converter.target.setSample(x, y, z, 0);
				}
			}
			// Maps finished rows onto 1 to 98: for rows 0 to 100, y=49 gives 49/100*98+1=49.02,
			// truncated to 49.
			percentComplete = (int) ((((y - startRow) / (float) (endRow - startRow)) * 98) + 1);
			setProgress(percentComplete);
		}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	@Override
	public void done() {
		try {
			this.get(); // so we can get an exception if something bad occured
		} catch(CancellationException e) {
		} catch(InterruptedException ignore) {
		} catch(ExecutionException wrappedException) {
			ModuleErrorDialog.showModuleError(wrappedException, new String("ConvertPixelsWorker"));
		}
	}
	@Override
	protected Object doInBackground(){
		return convertRows();
	}
}
