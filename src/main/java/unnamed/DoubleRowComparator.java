/*
 * Orders double[] rows ascending by the value at index 4, using Double.compare, which puts NaN
 * after every number.
 */
package unnamed;

import java.util.Comparator;

class DoubleRowComparator implements Comparator
{
    DoubleRowComparator(RowTable owner)
    {
        this.owner = owner;
    }

    public int compareRows(double[] a, double[] b)
    {
        return Double.compare(a[4], b[4]);
    }

    public int compare(Object o1, Object o2)
    {
        return compareRows((double[])o1, (double[])o2);
    }

    final RowTable owner;
}
