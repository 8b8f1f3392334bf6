/*
 * Orders float rows by their first element, largest first. Sorting the transposed scores with it
 * puts the highest cold-column scores at the front.
 */
package unnamed;

import java.util.Comparator;

class DescendingRowComparator implements Comparator {

	final CosmeticColdColumnCorrector owner;
	
	DescendingRowComparator( CosmeticColdColumnCorrector owner ) {
		super();
		this.owner = owner;
	}
	
	
    
    public int compareFirstDescending(float[] o1, float[] o2) {
        return -Float.compare(o1[0], o2[0]);
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareFirstDescending((float[]) o1, (float[]) o2);
    }
}
