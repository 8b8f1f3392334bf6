package unnamed;

import javax.swing.SwingWorker;

/**
 * Scores the columns [4, scanWidth) of one strip of the Bayer mosaic copy of a
 * CosmeticColdColumnCorrector against the same-colour columns 2, 4, ... pixels away, so that dark
 * (cold) columns score high.
 */
class ColdColumnMapWorker extends SwingWorker
{
	final CosmeticColdColumnCorrector owner;
	private int startY, endY, strip, scanWidth;
	private int columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells;
	private double[][] statistics;

	ColdColumnMapWorker(CosmeticColdColumnCorrector owner, int startY, int endY, int strip, int scanWidth, int columnStep, int rowStep,
			int columnOffset, int rowOffset, int columnCells, int rowCells, double[][] statistics)
	{
		this.owner = owner;
		this.startY = startY;
		this.endY = endY;
		this.strip = strip;
		this.scanWidth = scanWidth;
		this.columnStep = columnStep;
		this.rowStep = rowStep;
		this.columnOffset = columnOffset;
		this.rowOffset = rowOffset;
		this.columnCells = columnCells;
		this.rowCells = rowCells;
		this.statistics = statistics;
	}

	@Override
	protected Object doInBackground()
	{
		MonoColumnScanTask.scanColumns(owner.sampleMap, owner.scores, owner.width, startY, endY, strip, 4, scanWidth, 2, -1,
				owner.kernelMap, owner.kernelScale, owner.kernelRadius, columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells,
				statistics);
		return null;
	}
}
