/*
 * Reads rows of bcm_extenddata_inv described by one EdQueryComInfo and returns them sorted by id
 * ascending. populate runs query, which joins the select column list and builds the filter before
 * calling QueryServiceHelper, and then orderRowById.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public class InvExtDataQueryService {
    public DynamicObject[] populate(EdQueryComInfo edQueryComInfo) {
        DynamicObject[] querys = query(edQueryComInfo);
        DynamicObject[] orderByRows = orderRowById(querys);
        return orderByRows;
    }

    private DynamicObject[] query(EdQueryComInfo edQueryComInfo) {
        String selectCols = getSelectCols(edQueryComInfo);
        QFilter qFilter = setFilter(edQueryComInfo);
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_extenddata_inv", selectCols, new QFilter[]{qFilter});
        return datas.toArray(datas.toArray(new DynamicObject[0]));
    }

    private QFilter setFilter(EdQueryComInfo edQueryComInfo) {
        // Every query is limited to the info's model number, extension group and data model before
        // any optional conditions are added.
        QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber()).and("extendsgroup", "=", edQueryComInfo.getExtGroup()).and("datamodel", "=", edQueryComInfo.getDatamodel());
        Map<String, Object[]> filter = edQueryComInfo.getFilter();
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        // Dimension filters are keyed by dimension number and must be turned into the stored field
        // names before they can filter.
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
        if (filter.size() != 0) {
            // Plain filters use their keys directly as field names, with an "in" match on the
            // given values.
            filter.forEach((dimNumber, filterValue) -> qFilter.and(dimNumber, "in", filterValue));
        }
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                String mapped = fieldMappedForDims.get(dimNumber);
                qFilter.and(mapped, "in", filterValue);
            });
        }
        if (edQueryComInfo.getCustomFilter() != null) {
            // An optional caller-built QFilter is added on top of the generated conditions.
            qFilter.and(edQueryComInfo.getCustomFilter());
        }
        return qFilter;
    }

    private String getSelectCols(EdQueryComInfo edQueryComInfo) {
        StringJoiner stringJoiner = new StringJoiner(",");
        // Column order is fixed: identity and scope columns, then mapped dimension columns, then
        // any extension columns, then the numeric, date and text value columns.
        stringJoiner.add("id").add("sid").add("modelnumber").add("extendsgroup").add("datamodel");
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            // Dimension names are replaced by their mapped field names, as in setFilter.
            Arrays.stream(dimselects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
        }
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            Arrays.stream(extselects).forEach(extSelect -> stringJoiner.add(extSelect));
        }
        stringJoiner.add("numext").add("dateext").add("textext");
        return stringJoiner.toString();
    }

    private DynamicObject[] orderRowById(DynamicObject[] mergeRows) {
        DynamicObject[] orderRows = mergeRows;
        if (mergeRows != null && mergeRows.length != 0) {
            // Sorts by the long id; a null or empty array is returned as given.
            orderRows = Arrays.stream(mergeRows).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        }
        return orderRows;
    }
}
