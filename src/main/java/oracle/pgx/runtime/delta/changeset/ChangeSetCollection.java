/*
 * Stores change sets keyed by SCN in a linked hash map that keeps insertion order, so "first" and
 * "last" mean first and last added, not lowest and highest SCN. compactAll merges the sets in
 * place, leaving one entry under the last key. createChangeSet merges into a new set and leaves
 * the map's entries where they are. The remaining methods count, clear, list or print the stored
 * sets in that order.
 */
package oracle.pgx.runtime.delta.changeset;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of change-sets, keyed by SCN in insertion order
 */
public final class ChangeSetCollection {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeSetCollection.class);

    private final Long2ObjectSortedMap<ChangeSet> accumulatedChanges;

    public ChangeSetCollection() {
        accumulatedChanges = new Long2ObjectLinkedOpenHashMap<>();
    }

    public LongSortedSet getScns() {
        return accumulatedChanges.keySet();
    }

    public void addChanges(long scn, ChangeSet changes) {
        // A second put with the same SCN replaces the set previously stored for it.
        accumulatedChanges.put(scn, changes);
    }

    public int getNumChanges() {
        return accumulatedChanges.size();
    }

    public void purgeAllChanges() {
        accumulatedChanges.clear();
    }

    /**
     * The first stored set is mutated: every later set is applied to it in order. With SCNs 5, 7,
     * 9, the set under 5 absorbs 7 and then 9, and ends up stored alone under 9.
     */
    public void compactAll() {
        if (accumulatedChanges.size() <= 1) {
            return;
        }
        ChangeSet result = null;
        for (ChangeSet changeSet : accumulatedChanges.values()) {
            if (result == null) {
                result = changeSet;
                continue;
            }
            result.apply(changeSet);
        }
        // The last key has to be read before clear() empties the map.
        long lastKey = accumulatedChanges.lastLongKey();
        accumulatedChanges.clear();
        accumulatedChanges.put(lastKey, result);
    }

    /**
     * Combines all accumulated changes into a single change set.
     *
     * @return the only stored changeSet, a new combined changeSet, or null if no changes are available.
     */
    public ChangeSet createChangeSet() {
        if (accumulatedChanges.size() == 0) {
            return null;
        }

        // A single entry is returned as the stored object itself, so changes made to the result
        // also change the stored set.
        if (accumulatedChanges.size() == 1) {
            return accumulatedChanges.get(accumulatedChanges.firstLongKey());
        }

        // With two or more entries the merge goes into a new set, applied oldest to newest so
        // later changes are applied on top of earlier ones.
        ChangeSet result = new ChangeSet();

        for (ChangeSet changeSet : accumulatedChanges.values()) {
            LOG.debug("Before NumVertexChanges: {} NumEdgeChanges: {}", result.getVertexChanges().size(),
                    result.getEdgeChanges().size());
            result.apply(changeSet);
            LOG.debug("After NumVertexChanges: {} NumEdgeChanges: {}", result.getVertexChanges().size(),
                    result.getEdgeChanges().size());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<Long2ObjectMap.Entry<ChangeSet>> it = accumulatedChanges.long2ObjectEntrySet().iterator();
             it.hasNext(); ) {
            Long2ObjectMap.Entry<ChangeSet> rdbmsChangesEntry = it.next();
            sb.append(rdbmsChangesEntry.getLongKey()).append(": ").append(rdbmsChangesEntry.getValue().toString());
            sb.append("\n==========\n");
        }
        return sb.toString();
    }

    /**
     * The list is a new snapshot of the values in insertion order, but the ChangeSet objects in it
     * are the stored ones.
     */
    public List<ChangeSet> getIndependentChangeSets() {
        return new ArrayList<>(accumulatedChanges.values());
    }

    /**
     * The latest set is the one added last, which need not carry the highest SCN.
     */
    public ChangeSet getLatestChangeSet() {
        if (accumulatedChanges.size() == 0) {
            return null;
        } else {
            return accumulatedChanges.get(accumulatedChanges.lastLongKey());
        }
    }
}
