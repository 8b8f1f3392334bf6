package unnamed;

import javax.swing.SwingWorker;

/**
 * Replaces, in rows [startRow, endRow) of one band of CFA data held by a
 * CosmeticColdColumnCorrector, every pixel marked 0 (cold) by the mean of the same-colour pixels
 * 2 columns to its left and right.
 */
class ColdColumnApplyWorker extends SwingWorker
{
	final CosmeticColdColumnCorrector owner;
	private int startRow, endRow;
	private int columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells;
	private double[][] statistics;

	ColdColumnApplyWorker(CosmeticColdColumnCorrector owner, int startRow, int endRow, int columnStep, int rowStep,
			int columnOffset, int rowOffset, int columnCells, int rowCells, double[][] statistics)
	{
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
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
		MonoColumnApplyTask.applyColumns(owner.sampleMap, owner.columnMap, (byte) 0, owner.width, startRow, endRow, 2, columnStep,
				rowStep, columnOffset, rowOffset, columnCells, rowCells, statistics);
		return null;
	}
}
