package nl.sybelix.common.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    /**
     * Boxes the values in their order, so indexOf gives the position in the array.
     */
    public static List<Integer> toIntegerList(int[] values) {
        List<Integer> list = new ArrayList<Integer>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
