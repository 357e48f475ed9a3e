/*
 * Builds UpdateFunction callbacks that carry whatever is stored under an old index over to a new
 * index, either for graph properties or for vertex and edge key mappings. For properties, a public
 * entry point picks one of four shared factories (copy, min, max, sum). The private createFor
 * switches on the property type, casts both properties and calls the matching typed overload, or
 * createFallback for other types. Each returned lambda reads srcProp at oldId and writes or
 * combines into dstProp at newId. The min, max and sum variants read dstProp at newId first, so
 * the destination must already hold a value there.
 */
package oracle.pgx.runtime.util;

import oracle.pgx.common.mutations.LabelMergingFunction;
import oracle.pgx.common.mutations.MergingFunction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Helper class to manage the creation of update functions.
 *
 */
public abstract class UpdateFunctionFactory {

    /**
     * Shared dispatch for all four factories. The assert only runs with assertions enabled;
     * without it, a source and destination of different types fail later with a ClassCastException
     * on one of the casts below. Types outside the seven listed cases go to createFallback, which
     * works on untyped values.
     */
    private UpdateFunction createFor(GmProperty<?> srcProp, GmProperty<?> dstProp) {
        assert srcProp.getType() == dstProp.getType();
        switch (srcProp.getType()) {
        case INTEGER:
            return createFor((GmIntegerProperty) srcProp, (GmIntegerProperty) dstProp);
        case LONG:
            return createFor((GmLongProperty) srcProp, (GmLongProperty) dstProp);
        case FLOAT:
            return createFor((GmFloatProperty) srcProp, (GmFloatProperty) dstProp);
        case DOUBLE:
            return createFor((GmDoubleProperty) srcProp, (GmDoubleProperty) dstProp);
        case BOOLEAN:
            return createFor((GmBooleanProperty) srcProp, (GmBooleanProperty) dstProp);
        case STRING:
            return createFor((GmStringProperty) srcProp, (GmStringProperty) dstProp);
        case DATE:
            return createFor((GmDateProperty) srcProp, (GmDateProperty) dstProp);
        default:
            return createFallback(srcProp, dstProp);
        }
    }

    /**
     * Handles every property type not matched by the switch in createFor; subclasses either build
     * a generic Object-based function or throw when they are asked to create one.
     */
    abstract UpdateFunction createFallback(GmProperty<?> srcProp, GmProperty<?> dstProp);

    abstract UpdateFunction createFor(GmIntegerProperty srcProp, GmIntegerProperty dstProp);

    abstract UpdateFunction createFor(GmLongProperty srcProp, GmLongProperty dstProp);

    abstract UpdateFunction createFor(GmFloatProperty srcProp, GmFloatProperty dstProp);

    abstract UpdateFunction createFor(GmDoubleProperty srcProp, GmDoubleProperty dstProp);

    abstract UpdateFunction createFor(GmBooleanProperty srcProp, GmBooleanProperty dstProp);

    abstract UpdateFunction createFor(GmStringProperty srcProp, GmStringProperty dstProp);

    abstract UpdateFunction createFor(GmDateProperty srcProp, GmDateProperty dstProp);

    /**
     * For edges, the lambda looks up the long key stored for oldId in the old mapping and
     * registers that same key for newId in the new mapping. The old mapping is only read, so
     * several ids can be moved in any order.
     */
    public static UpdateFunction getUpdateFunction(EdgeKeyMapping oldMapping, EdgeKeyMapping newMapping) {
        assert oldMapping != null && newMapping != null;
        return (newId, oldId) -> {
            long oldKey = oldMapping.idToLongKey(oldId);
            newMapping.setKey(oldKey, newId);
        };
    }

    @FunctionalInterface
    public interface UpdateFunction {
        /**
         * The new index comes first and the old index second, in every lambda built here; swapping
         * them reads from and writes to the wrong entities.
         */
        void update(long newId, long oldId);
    }

    /**
     * The factories have no fields, so one shared instance of each serves all calls and the
     * returned lambdas capture only the properties or mappings they are given.
     */
    private static final UpdateFunctionFactory BASIC_FACTORY = new BasicUpdateFunctionFactory();
    private static final UpdateFunctionFactory MIN_FACTORY = new MinUpdateFunctionFactory();
    private static final UpdateFunctionFactory MAX_FACTORY = new MaxUpdateFunctionFactory();
    private static final UpdateFunctionFactory SUM_FACTORY = new SumUpdateFunctionFactory();

    /**
     * Get the {@link UpdateFunction} for a given merging function.
     */
    public static UpdateFunction getUpdateFunction(LabelMergingFunction mergingFunction, GmProperty<?> srcProp,
            GmProperty<?> destProp) {
        // Label merging supports only MIN and MAX, which are mapped onto the matching
        // MergingFunction constants; any other constant, SUM included, throws
        // UnsupportedOperationException before a factory is chosen.
        switch (mergingFunction) {
        case MIN:
            return getUpdateFunction(MergingFunction.MIN, srcProp, destProp);
        case MAX:
            return getUpdateFunction(MergingFunction.MAX, srcProp, destProp);
        default:
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Get the {@link UpdateFunction} that simply copies the property values.
     */
    public static UpdateFunction getUpdateFunction(GmProperty<?> srcProp, GmProperty<?> destProp) {
        // Plain copy: for a given newId, the last update call wins, with no comparison against the
        // value already in the destination.
        return BASIC_FACTORY.createFor(srcProp, destProp);
    }

    /**
     * Get the {@link UpdateFunction} for a given merging function.
     */
    public static UpdateFunction getUpdateFunction(MergingFunction mergingFunction, GmProperty<?> srcProp,
            GmProperty<?> destProp) {
        UpdateFunctionFactory updateFunctionFactory = getUpdateFunctionFactory(mergingFunction);
        return updateFunctionFactory.createFor(srcProp, destProp);
    }

    /**
     * MIN, MAX and SUM each map to their own singleton; any other MergingFunction constant throws
     * UnsupportedOperationException here, before any property is inspected.
     */
    private static UpdateFunctionFactory getUpdateFunctionFactory(MergingFunction mergingFunction) {
        switch (mergingFunction) {
        case MIN:
            return MIN_FACTORY;
        case MAX:
            return MAX_FACTORY;
        case SUM:
            return SUM_FACTORY;
        default:
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns an {@link UpdateFunction} that can be used to copy the content of the old vertex key mapping into
     * the new one.
     *
     * @param oldVertexKeyMapping
     *                the old vertex key mapping.
     * @param newVertexKeyMapping
     *                the new vertex key mapping.
     * @return an update function.
     */
    public static UpdateFunction getUpdateFunction(VertexKeyMapping oldVertexKeyMapping, VertexKeyMapping newVertexKeyMapping) {
        // Only the old mapping's type is checked; the new mapping is cast to the same
        // implementation, so both must share a key type or the cast throws ClassCastException when
        // the function is built. Both ids are narrowed to int inside the lambdas, so they must fit
        // the int range.
        switch (oldVertexKeyMapping.getType()) {
        case INTEGER: {
            IntVertexKeyMappingImpl newIntMapping = (IntVertexKeyMappingImpl) newVertexKeyMapping;
            IntVertexKeyMappingImpl oldIntMapping = (IntVertexKeyMappingImpl) oldVertexKeyMapping;
            return (newId, oldId) -> {
                int oldKey = oldIntMapping.idToIntKey((int) oldId);
                newIntMapping.addMapping(oldKey, (int) newId);
            };
        }
        case LONG: {
            LongVertexKeyMapping newLongMapping = (LongVertexKeyMapping) newVertexKeyMapping;
            LongVertexKeyMapping oldLongMapping = (LongVertexKeyMapping) oldVertexKeyMapping;
            return (newId, oldId) -> {
                // Keys stay long while the internal ids are narrowed to int, so the key keeps its
                // full range on the way to the new mapping.
                long oldKey = oldLongMapping.idToLongKey((int) oldId);
                newLongMapping.addMapping(oldKey, (int) newId);
            };
        }

        default:
            // Key types other than INTEGER and LONG go through boxed Object keys, which costs
            // boxing but needs no cast of either mapping.
            return (newId, oldId) -> {
                Object oldKey = oldVertexKeyMapping.idToKey((int) oldId);
                newVertexKeyMapping.addMapping(oldKey, (int) newId);
            };
        }

    }

    private static class BasicUpdateFunctionFactory extends UpdateFunctionFactory {

        /**
         * The destination is cast to GmProperty<Object> so an untyped value can be written; this
         * relies on srcProp and dstProp holding the same value type.
         */
        @Override
        UpdateFunction createFallback(GmProperty<?> srcProp, GmProperty<?> dstProp) {
            return (newId, oldId) -> {
                Object value = srcProp.GET(oldId);
                GmProperty<Object> objectProp = (GmProperty<Object>) dstProp;
                objectProp.SET(newId, value);
            };
        }

        @Override
        UpdateFunction createFor(GmIntegerProperty srcProp, GmIntegerProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }

        @Override
        UpdateFunction createFor(GmLongProperty srcProp, GmLongProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }

        @Override
        UpdateFunction createFor(GmFloatProperty srcProp, GmFloatProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }

        @Override
        UpdateFunction createFor(GmDoubleProperty srcProp, GmDoubleProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }

        @Override
        UpdateFunction createFor(GmBooleanProperty srcProp, GmBooleanProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }

        @Override
        UpdateFunction createFor(GmStringProperty srcProp, GmStringProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }

        @Override
        UpdateFunction createFor(GmDateProperty srcProp, GmDateProperty dstProp) {
            return (newId, oldId) -> dstProp.set(newId, srcProp.get(oldId));
        }
    }

    private static class MinUpdateFunctionFactory extends UpdateFunctionFactory {
        @Override
        UpdateFunction createFallback(GmProperty<?> srcProp, GmProperty<?> dstProp) {
          // Checked once, when the function is created, so an unsupported type fails before any
          // update runs rather than on the first call.
          assertIsComparable(srcProp);
          return (newId, oldId) -> {
                @SuppressWarnings("unchecked")
                GmProperty<Comparable<Object>> comparableSrc = (GmProperty<Comparable<Object>>) srcProp;
                GmProperty<Object> comparableDst = (GmProperty<Object>) dstProp;
                // Keeps the smaller value: the destination is replaced only when it compares
                // greater than the source. With destination 5 and source 3 the result is positive
                // and 3 is written; on a tie the destination stays unchanged.
                if (((Comparable<Object>) comparableDst.GET(newId)).compareTo(comparableSrc.GET(oldId)) > 0) {
                    comparableDst.SET(newId, comparableSrc.GET(oldId));
                }
            };
        }

        @Override
        public UpdateFunction createFor(GmIntegerProperty srcProp, GmIntegerProperty dstProp) {
            return (newId, oldId) -> dstProp.min(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmLongProperty srcProp, GmLongProperty dstProp) {
            return (newId, oldId) -> dstProp.min(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmFloatProperty srcProp, GmFloatProperty dstProp) {
            return (newId, oldId) -> dstProp.min(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmDoubleProperty srcProp, GmDoubleProperty dstProp) {
            return (newId, oldId) -> dstProp.min(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmBooleanProperty srcProp, GmBooleanProperty dstProp) {
            // Min over booleans is a logical AND, since false orders below true: true merged with
            // false leaves false, and only true with true stays true.
            return (newId, oldId) -> dstProp.and(newId,
                    srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmStringProperty srcProp, GmStringProperty dstProp) {
            return (newId, oldId) -> {
                // Strings compare lexicographically by UTF-16 code unit, so "Zoo" counts as
                // smaller than "apple" and would be written into the destination.
                if (srcProp.get(oldId).compareTo(dstProp.get(newId)) < 0) {
                    dstProp.set(newId, srcProp.get(oldId));
                }
            };
        }

        @Override
        public UpdateFunction createFor(GmDateProperty srcProp, GmDateProperty dstProp) {
            // Dates are compared by their long time values and the smaller one is written back.
            // With a source of 1000 and a destination of 2000 the destination becomes 1000; an
            // equal pair rewrites the same value.
            return (newId, oldId) -> dstProp.set(newId, Long.min(srcProp.getTime(oldId), dstProp.getTime(newId)));
        }
    }

    /**
     * Guards both generic min and max paths: the property type's Java class must implement
     * Comparable, otherwise an IllegalStateException names the type.
     */
    private static void assertIsComparable(GmProperty<?> srcProp) {
        if (!Comparable.class.isAssignableFrom(srcProp.getType().getTypeClass())) {
            throw new IllegalStateException("Don't know how to compare type: " + srcProp.getType());
        }
    }

    private static class MaxUpdateFunctionFactory extends UpdateFunctionFactory {
        @Override
        UpdateFunction createFallback(GmProperty<?> srcProp, GmProperty<?> dstProp) {
            assertIsComparable(srcProp);
            return (newId, oldId) -> {
                @SuppressWarnings("unchecked")
                GmProperty<Comparable<Object>> comparableSrc = (GmProperty<Comparable<Object>>) srcProp;
                GmProperty<Object> comparableDst = (GmProperty<Object>) dstProp;
                // Mirror of the min fallback: the destination is replaced only when it compares
                // smaller than the source, so with 3 already stored and 5 arriving, 5 is written;
                // ties are left alone.
                if (((Comparable<Object>) comparableDst.GET(newId)).compareTo(comparableSrc.GET(oldId)) < 0) {
                    comparableDst.SET(newId, comparableSrc.GET(oldId));
                }
            };
        }

        @Override
        public UpdateFunction createFor(GmIntegerProperty srcProp, GmIntegerProperty dstProp) {
            return (newId, oldId) -> dstProp.max(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmLongProperty srcProp, GmLongProperty dstProp) {
            return (newId, oldId) -> dstProp.max(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmFloatProperty srcProp, GmFloatProperty dstProp) {
            return (newId, oldId) -> dstProp.max(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmDoubleProperty srcProp, GmDoubleProperty dstProp) {
            return (newId, oldId) -> dstProp.max(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmBooleanProperty srcProp, GmBooleanProperty dstProp) {
            // Max over booleans is a logical OR: any true among the merged values leaves true, and
            // only all-false inputs leave false.
            return (newId, oldId) -> dstProp.or(newId,
                                                srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmStringProperty srcProp, GmStringProperty dstProp) {
            return (newId, oldId) -> {
                // Replaces the destination only when the source sorts after it lexicographically,
                // so "b" replaces "a", while an equal string leaves the stored one.
                if (srcProp.get(oldId).compareTo(dstProp.get(newId)) > 0) {
                    dstProp.set(newId, srcProp.get(oldId));
                }
            };
        }

        @Override
        public UpdateFunction createFor(GmDateProperty srcProp, GmDateProperty dstProp) {
            // Works on the long time values like the min version, keeping the later of the two;
            // with 1000 and 2000 the destination ends as 2000.
            return (newId, oldId) -> dstProp.set(newId, Long.max(srcProp.getTime(oldId), dstProp.getTime(newId)));
        }
    }

    private static class SumUpdateFunctionFactory extends UpdateFunctionFactory {

        @Override
        UpdateFunction createFallback(GmProperty<?> srcProp, GmProperty<?> dstProp) {
            // Sum has no generic meaning, so this throws as soon as a function is requested for
            // such a type, not when an update runs.
            throw sumUnsupported(srcProp);
        }

        @Override
        public UpdateFunction createFor(GmIntegerProperty srcProp, GmIntegerProperty dstProp) {
            // Each call adds the source value onto the running destination value, so the
            // destination must start from the intended base value, such as zero, before the first
            // update.
            return (newId, oldId) -> dstProp.add(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmLongProperty srcProp, GmLongProperty dstProp) {
            return (newId, oldId) -> dstProp.add(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmFloatProperty srcProp, GmFloatProperty dstProp) {
            return (newId, oldId) -> dstProp.add(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmDoubleProperty srcProp, GmDoubleProperty dstProp) {
            return (newId, oldId) -> dstProp.add(newId, srcProp.get(oldId));
        }

        @Override
        public UpdateFunction createFor(GmBooleanProperty srcProp, GmBooleanProperty dstProp) {
            // Boolean, string and date sums are rejected when the function is created, the same
            // way as the fallback, so callers get an error before any update is applied.
            throw sumUnsupported(srcProp);
        }

        @Override
        public UpdateFunction createFor(GmStringProperty srcProp, GmStringProperty dstProp) {
            throw sumUnsupported(dstProp);
        }

        @Override
        public UpdateFunction createFor(GmDateProperty srcProp, GmDateProperty dstProp) {
            throw sumUnsupported(dstProp);
        }

        private static IllegalArgumentException sumUnsupported(GmProperty<?> dstProp) {
            // The message is looked up by key with "SUM" and the property type as arguments; the
            // same helper serves every rejected type, whether it is passed the source or the
            // destination.
            return new IllegalArgumentException(ErrorMessages.getMessage("MERGINGFUNCTION_NOT_DEFINED_ON_TYPE", "SUM", dstProp.getType()));
        }
    }
}
