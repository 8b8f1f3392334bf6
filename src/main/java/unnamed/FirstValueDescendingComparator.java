/*
 * Orders float arrays by their first element, largest first, by negating Float.compare, so NaN
 * scores sort ahead of every number.
 */
package unnamed;

import java.util.Comparator;

class FirstValueDescendingComparator implements Comparator
{
    final CosmeticHotColumnCorrector calibrator;

    FirstValueDescendingComparator(CosmeticHotColumnCorrector calibrator)
    {
        this.calibrator = calibrator;
    }

    public int compareFirstValues(float[] x, float[] y)
    {
        return -Float.compare(x[0], y[0]);
    }

    @Override
    public int compare(Object x, Object y)
    {
        return compareFirstValues((float[]) x, (float[]) y);
    }
}
