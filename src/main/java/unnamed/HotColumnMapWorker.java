package unnamed;

import javax.swing.SwingWorker;

/**
 * Scores the columns of one strip of the monochrome samples of a CosmeticColdColumnCorrector
 * like MonoColumnScanTask does, with the sign turned so that dark (cold) columns score high.
 */
class HotColumnMapWorker extends SwingWorker
{
	final CosmeticColdColumnCorrector owner;
	private int startY, endY, strip;
	private int columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells;
	private double[][] statistics;

	HotColumnMapWorker(CosmeticColdColumnCorrector owner, int startY, int endY, int strip, int columnStep, int rowStep,
			int columnOffset, int rowOffset, int columnCells, int rowCells, double[][] statistics)
	{
		this.owner = owner;
		this.startY = startY;
		this.endY = endY;
		this.strip = strip;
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
		MonoColumnScanTask.scanColumns(owner.sampleMap, owner.scores, owner.width, startY, endY, strip, 1, owner.width - 1, 1, -1,
				owner.kernelMap, owner.kernelScale, owner.kernelRadius, columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells,
				statistics);
		return null;
	}
}
