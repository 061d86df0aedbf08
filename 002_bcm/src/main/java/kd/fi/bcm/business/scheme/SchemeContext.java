package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 方案上下文: the dimensions of a model in their order, found by number, id or entry field.
 */
public class SchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DIMENSION_FIELDS = "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq";

    private final Long model;

    private final List<Dimension> dimensions = new ArrayList<>();

    public SchemeContext(long modelId) {
        this.model = modelId;
        // Dimensions are read ordered by dseq, then sorted again by seq. The sort is stable, so
        // ties keep their query order.
        QueryServiceHelper.query("bcm_dimension", DIMENSION_FIELDS, new QFilter[] {new QFilter("model", "=", modelId)}, "dseq")
                .forEach((DynamicObject dy) -> dimensions.add(new Dimension(dy)));
        dimensions.sort(Comparator.comparingInt(Dimension::getSeq));
    }

    public Long getModel() {
        return model;
    }

    public String getModelNumber() {
        return MemberReader.findModelNumberById(model);
    }

    public List<Dimension> getDimensions() {
        // This is the live list, so changes made through it or through removeIf show in every
        // lookup.
        return dimensions;
    }

    /**
     * The dimensions by number, in order.
     */
    public Map<String, Dimension> getNumberMap() {
        // Dimensions keep their order here. With duplicate numbers the last one wins in this map,
        // while getDimensionByNumber returns the first.
        Map<String, Dimension> map = new LinkedHashMap<>();
        dimensions.forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    public Dimension getDimensionByNumber(String number) {
        // Every dimension must carry a number, since equals is called on it.
        return dimensions.stream().filter(d -> d.getNumber().equals(number)).findFirst().orElse(null);
    }

    /**
     * The dimension of the short number (as in formulas, "E", "C"...); null when none has it.
     */
    public Dimension getDimensionByShortNum(String shortNumber) {
        // Dimensions without a short number never match.
        return dimensions.stream().filter(d -> d.getShortnum() != null && d.getShortnum().equals(shortNumber)).findFirst().orElse(null);
    }

    public Dimension getDimensionById(long id) {
        return dimensions.stream().filter(d -> d.getId() == id).findFirst().orElse(null);
    }

    /**
     * The dimension whose member the entry field holds.
     */
    public Dimension getDimensionByField(String fieldmapped) {
        // A null field matches no dimension.
        return dimensions.stream().filter(d -> fieldmapped != null && fieldmapped.equals(d.getFieldmapped())).findFirst().orElse(null);
    }

    /**
     * Drops the dimensions the filter accepts.
     */
    public boolean removeIf(Predicate<Dimension> filter) {
        // Returns true when at least one dimension was removed.
        return dimensions.removeIf(filter);
    }
}
