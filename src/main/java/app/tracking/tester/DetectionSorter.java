/*
 * Base for tasks run by execute, with a shared comparator that sorts regions by descending score
 * and puts nulls last.
 */
package app.tracking.tester;

import java.util.Comparator;

public abstract class DetectionSorter {
    public Comparator<Region> comparator = (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : 1;
        }
        if (o2 == null) {
            return -1;
        }
        return Float.compare(o2.score, o1.score);
    };
    public abstract void execute();
}
