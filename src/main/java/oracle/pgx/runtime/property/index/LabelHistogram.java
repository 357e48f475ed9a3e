/*
 * Counts occurrences of each label pattern, keyed by LabelHistogramItem, with one LongAdder per
 * pattern in a concurrent map so add can run from several threads. The validity flag is set only
 * from outside through setIsValid; invalidate clears the flag alone, while dropIndex also discards
 * all counts.
 */
package oracle.pgx.runtime.property.index;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import oracle.pgx.runtime.GraphIndex;

public class LabelHistogram implements GraphIndex {
    private final ConcurrentHashMap<LabelHistogramItem, LongAdder> labelHistogramItems =
            new ConcurrentHashMap<>();
    private boolean isValid = false;

    public void add(LabelHistogramItem item) {
        // computeIfAbsent creates the counter atomically, so concurrent first adds of the same
        // item share one adder.
        labelHistogramItems.computeIfAbsent(item, histItem -> new LongAdder()).increment();
    }

    public void add(LabelHistogramItem item, long num) {
        labelHistogramItems.computeIfAbsent(item, histItem -> new LongAdder()).add(num);
    }

    public long getCount(LabelHistogramItem indexItem) {
        LongAdder count = labelHistogramItems.get(indexItem);
        return count == null ? 0 : count.longValue();
    }

    /**
     * Returns the live map, so callers see later counts and can change them.
     */
    public Map<LabelHistogramItem, LongAdder> getLabelHistogramItems() {
        return labelHistogramItems;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        labelHistogramItems.forEach((item, count) -> {
            res.append(item.toString());
            res.append(" --> " + count + "\n");
        });
        return res.toString();
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    @Override
    public void invalidate() {
        isValid = false;
    }

    @Override
    public void dropIndex() {
        labelHistogramItems.clear();
        isValid = false;
    }
}
