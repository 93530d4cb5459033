/*
 * Maps between positions in a swiper that holds extra overridden pages and positions in the
 * underlying list without them, given the set of swiper positions those pages occupy.
 */
package fi.selbenix.swiper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SwiperIndexMangler {

    /**
     * Swiper positions of the overridden pages, sorted ascending by the constructor; both mapping
     * methods rely on that order.
     */
    public Integer[] mIndices;

    public SwiperIndexMangler(Collection<Integer> indices) {
        mIndices = new Integer[indices.size()];
        int i = 0;
        for (Integer index : indices) {
            mIndices[i++] = index;
        }
        Arrays.sort(mIndices);
    }

    public boolean isOverridden(int index) {
        Integer[] indices = mIndices;
        for (Integer i : indices) {
            if (i == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts the number of overridden positions at or before index. Example: with positions {2,
     * 4}, swiper index 5 gives 5 - 2 = 3.
     */
    public int originIndex(int index) {
        int subtract = 0;
        Integer[] indices = mIndices;
        int I = indices.length;
        for (int i = 0; i < I; i++) {
            int j = indices[i];
            if (j > index) {
                break;
            }
            ++subtract;
        }
        return index - subtract;
    }

    /**
     * Walks the positions in ascending order and steps past each one the index has reached.
     * Example: with {2, 4}, index 3 becomes 4 after 2, then 5 after 4.
     */
    public int swiperIndex(int index) {
        Integer[] indices = mIndices;
        for (int i : indices) {
            if (index >= i) {
                ++index;
            }
        }
        return index;
    }

    public List<Integer> getSortedIndexes() {
        // The list is a fixed-size view over mIndices, so sorting it reorders the array itself.
        List<Integer> sortedArray = Arrays.asList(mIndices);
        Collections.sort(sortedArray);
        return sortedArray;
    }

    public List<Integer> getReverseSortedIndexes() {
        List<Integer> sortedArray = new ArrayList<Integer>(Arrays.asList(mIndices));
        Collections.sort(sortedArray);
        Collections.reverse(sortedArray);
        return sortedArray;
    }
}
