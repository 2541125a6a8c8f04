/*
 * Orders an array of strings for display and reports where each entry came from. sortIndices
 * builds upper-cased keys, picks a candidate for each position by the first character of its key,
 * and swaps it into place in both the string array and a parallel index array. It then moves that
 * entry back through the earlier positions while its toSortKey value compares lower than its left
 * neighbour's.
 */
package app.ui;

public final class IndexSorter {

    // Cyrillic lowercase letters are shifted to uppercase by hand before the general upper-casing
    private static String toSortKey(String string) {
        if (string == null) {
            return "";
        }
        if (string == "") {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        int len = string.length();
        for (int i = 0; i < len; i++) {
            char ch;
            if ((ch = string.charAt(i)) >= '\u0430' & ch <= '\u044f') {
                ch = (char) (ch - 32);
            }
            stringBuffer.append(ch);
        }
        return stringBuffer.toString().toUpperCase();
    }

    /**
     * Returns a new array holding TextUtil.toUpperRussian of each element and leaves the input
     * unchanged; null input gives null.
     */
    private static String[] normalizeAll(String[] values) {
        if (values == null) {
            return null;
        }
        String[] normalized = new String[values.length];
        for (int i = 0; i < normalized.length; i++) {
            normalized[i] = TextUtil.toUpperRussian(values[i]);
        }
        return normalized;
    }

    // Sorts the array in place and returns, for each sorted position, the original index
    public int[] sortIndices(String[] values) {
        if (values == null) {
            return null;
        }
        // indices starts as 0..n-1 and receives every swap made on sorted, so it ends up mapping
        // each sorted position to its input position.
        int[] indices = identityIndices(values.length);
        String[] sorted = values;
        String[] keys = normalizeAll(values);
        int i = values.length;
        for (int j = 0; j < i; j++) {
            int k = j;
            String str;
            // A non-empty key at j starts a scan: the first later empty key is chosen at once,
            // otherwise the later key with the smallest first character wins. An empty key at j
            // stays where it is.
            if ((str = keys[j]).length() != 0) {
                for (int m = j + 1; m < i; m++) {
                    String str2;
                    if ((str2 = keys[m]).length() == 0) {
                        k = m;
                        break;
                    }
                    if (str.charAt(0) > str2.charAt(0)) {
                        k = m;
                        str = keys[m];
                    }
                }
            } else {
                k = j;
            }
            swapStrings(sorted, j, k);
            swapInts(indices, j, k);
            // move the new entry back into the already sorted prefix
            if (j > 0) {
                int n = j;
                String s2 = toSortKey(sorted[n]);
                String s3 = toSortKey(sorted[n - 1]);
                n--;
                // Stops once the entry no longer compares lower than its left neighbour; s2 and s3
                // are only reloaded while n > 0.
                for (; s2.compareTo(s3) < 0 && n >= 0; n--) {
                    swapStrings(sorted, n, n + 1);
                    swapInts(indices, n, n + 1);
                    if (n > 0) {
                        s2 = toSortKey(sorted[n]);
                        s3 = toSortKey(sorted[n - 1]);
                    }
                }
            }
        }
        return indices;
    }

    /**
     * For a count of 3 this returns {0, 1, 2}.
     */
    private static int[] identityIndices(int count) {
        int[] indices = new int[count];
        for (int j = 0; j < count; j++) {
            indices[j] = j;
        }
        return indices;
    }

    private static void swapStrings(String[] values, int i, int j) {
        String str = values[j];
        values[j] = values[i];
        values[i] = str;
    }

    private static void swapInts(int[] values, int i, int j) {
        int k = values[j];
        values[j] = values[i];
        values[i] = k;
    }
}
