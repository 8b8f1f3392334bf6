package unnamed;

/**
 * Lays a grid of square patches over an image for the location and scale estimate of the cosmetic
 * correctors.
 */
public class PatchLayoutBuilder
{

	/**
	 * Returns {int[][] patches, Integer columnCells, Integer rowCells, Integer columnStep, Integer
	 * rowStep, Integer columnOffset, Integer rowOffset}. Each patch row is {x, y, width, height}.
	 * Patches are patchSize wide and start every patchSize - overlap pixels from the top left
	 * corner; the last patch of a row or column reaches the image edge, so pixel (x, y) belongs
	 * to cell ((y - rowOffset) / rowStep) * columnCells + (x - columnOffset) / columnStep, both
	 * divisions clamped to the last cell. Patch k is cell k. With useGlobal one more patch, the
	 * whole image, is appended after the grid. A 100 x 70 image with patchSize 32 and overlap 0
	 * gives 3 x 2 cells, the last column 36 and the last row 38 pixels wide.
	 */
	public static Object[] createPatchLayout(int width, int height, int patchSize, int overlap, boolean useGlobal)
	{
		int step = Math.max(1, patchSize - overlap);
		int columnCells = Math.max(1, 1 + (width - patchSize) / step);
		int rowCells = Math.max(1, 1 + (height - patchSize) / step);
		int[][] patches = new int[columnCells * rowCells + (useGlobal ? 1 : 0)][];
		for (int r = 0; r < rowCells; r++)
		{
			for (int c = 0; c < columnCells; c++)
			{
				int x = c * step;
				int y = r * step;
				int w = (c == columnCells - 1) ? width - x : patchSize;
				int h = (r == rowCells - 1) ? height - y : patchSize;
				patches[r * columnCells + c] = new int[] { x, y, w, h };
			}
		}
		if (useGlobal)
		{
			patches[patches.length - 1] = new int[] { 0, 0, width, height };
		}
		return new Object[] { patches, columnCells, rowCells, step, step, 0, 0 };
	}
}
