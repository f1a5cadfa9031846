/*
 * A raw-typed Comparator that chains the given comparators in argument order; with no comparators,
 * every pair compares equal.
 */
package app.util2;

import java.util.Comparator;

/**
 * Orders by the first comparator and, where it finds two items equal, by the next one, and so on.
 */
public class CombinedComparator implements Comparator {
    private final Comparator[] comparators;

    public CombinedComparator(Comparator... comparators) {
        this.comparators = comparators;
    }

    @Override
    public int compare(Object o1, Object o2) {
        for (Comparator comparator : comparators) {
            int result = comparator.compare(o1, o2);
            // The first non-zero result decides, and later comparators are consulted only on ties.
            if (result != 0)
                return result;
        }
        return 0;
    }
}
