/*
 * Maps a mapped source item's scope index to one of eight shared, stateless filters. Each negated
 * scope wraps its positive filter in NotFilter, so a NOT_RANGE item matches values outside the
 * range but never a null value.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * The filter of a mapped source item's scope; an item without a known scope compares equal.
 */
public class FilterFactory {

    /**
     * Built once and reused for every item and call, which works because none of them holds state.
     */
    private static final IFilter<String> EQUALS = new EqualsFilter();
    private static final IFilter<String> INCLUDE = new IncludeFilter();
    private static final IFilter<String> RANGE = new RangeFilter();
    private static final IFilter<String> LIKE = new LikeFilter();
    private static final IFilter<String> NOT_EQUALS = new NotFilter(EQUALS);
    private static final IFilter<String> NOT_INCLUDE = new NotFilter(INCLUDE);
    private static final IFilter<String> NOT_RANGE = new NotFilter(RANGE);
    private static final IFilter<String> NOT_LIKE = new NotFilter(LIKE);

    private FilterFactory() {
    }

    public static IFilter<String> getFilter(MappedSourceItem item, IIntegrateContext ctx) {
        // An index with no enum constant gives null and falls back to exact equality, as does any
        // constant not listed below.
        MapScopeEnum scope = MapScopeEnum.getEnumByindex(item.getScope());
        if (scope == null) {
            return EQUALS;
        }
        switch (scope) {
            case INCLUDE:
                return INCLUDE;
            case RANGE:
                return RANGE;
            case LIKE:
                return LIKE;
            case NOT_EQUALS:
                return NOT_EQUALS;
            case NOT_INCLUDE:
                return NOT_INCLUDE;
            case NOT_RANGE:
                return NOT_RANGE;
            case NOT_LIKE:
                return NOT_LIKE;
            default:
                return EQUALS;
        }
    }
}
