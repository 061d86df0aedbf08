package kd.fi.bcm.business.disclosure;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The extension data the disclosure formulas (VDmEx, VDsEx, VSDsEx) read from a model: its
 * user-defined dimensions, the data types of the extension fields, and the check of the dimension
 * filters of a query over the organisations.
 */
public class DataSetExtService {

    /** The kind of the fields that are summed. */
    public static final String CAL = "cal";

    /** The kind of the fields that are not summed (texts, dates, enumerations). */
    public static final String UNCAL = "uncal";

    private static final String PROJECT = "fi-bcm-business";

    private static final List<String> UNCAL_TYPES = Arrays.asList(DataTypeEnum.TXT.getOIndex(), DataTypeEnum.DATETP.getOIndex(),
            DataTypeEnum.ENUMTP.getOIndex());

    /** The numbers of the model's user-defined dimensions. */
    public Set<String> getUserDimNumbers(Long modelId) {
        // Numbers come in dseq order, and the set keeps that order.
        Set<String> numbers = new LinkedHashSet<>(8);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", Boolean.FALSE)}, "dseq")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    /** The data type of each field of the extension group, in the order given (fields the group lacks left out). */
    public Map<String, String> getColsTypeMapped(String[] fields, Long modelId, String extGroup) {
        Map<String, String> types = new HashMap<>(16);
        for (DynamicObject f : QueryServiceHelper.query("bcm_structofextend", "number,datatype,parent.number",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "in", Arrays.asList(fields))})) {
            // With extGroup null a field of any group is taken. If two groups share a field
            // number, the one read last wins.
            if (extGroup == null || extGroup.equals(f.getString("parent.number"))) {
                types.put(f.getString("number"), f.getString("datatype"));
            }
        }
        // A second pass restores the caller's field order. A field given twice appears once.
        Map<String, String> result = new LinkedHashMap<>(fields.length * 2);
        for (String field : fields) {
            if (types.containsKey(field)) {
                result.put(field, types.get(field));
            }
        }
        return result;
    }

    /**
     * The fields (with their storage columns) of the kind: {@link #CAL} those kept in a number
     * column and typed as a number, {@link #UNCAL} the others.
     */
    public Map<String, String> getFieldsByType(Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForTypes, String type) {
        Map<String, String> result = new LinkedHashMap<>(fieldMappedForCols.size() * 2);
        fieldMappedForCols.forEach((field, column) -> {
            // A field with no column is uncal, and so is one whose type is in UNCAL_TYPES. A
            // numext column with no known type counts as cal.
            boolean cal = column != null && column.contains("numext") && !UNCAL_TYPES.contains(fieldMappedForTypes.get(field));
            // Any type other than CAL, null included, selects the uncal fields.
            if (cal == CAL.equals(type)) {
                result.put(field, column);
            }
        });
        return result;
    }

    /**
     * A query over the organisations reads the rows of one scenario, year, period, currency,
     * process and audit trail set: each of them must be named, one process and one audit trail at
     * most; an audit trail not named means all of them.
     */
    public void filterMapCheck(EdQueryComInfo edQueryComInfo) {
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        // This fills in the audit trail default of ATTotal before the checks. The single-member
        // check below then always finds an entry.
        if (!dimFilter.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            dimFilter.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] {"ATTotal"});
        }
        // Each of these must name at least one member. The error names the dimension by its short
        // number.
        for (DimTypesEnum dim : Arrays.asList(DimTypesEnum.SCENARIO, DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.ENTITY,
                DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS)) {
            String[] members = dimFilter.get(dim.getNumber());
            if (members == null || members.length == 0) {
                throw new InvalidParamException(String.format(ResManager.loadKDString("未指定维度%s的成员，请检查公式。", "DataSetExtService_0",
                        PROJECT, new Object[0]), dim.getShortNumber()));
            }
        }
        for (DimTypesEnum dim : Arrays.asList(DimTypesEnum.PROCESS, DimTypesEnum.AUDITTRIAL)) {
            // Neither lookup can be null here. Process was required above and audit trail was just
            // defaulted.
            if (dimFilter.get(dim.getNumber()).length > 1) {
                throw new InvalidParamException(String.format(ResManager.loadKDString("维度%s只能指定一个成员，请检查公式。", "DataSetExtService_1",
                        PROJECT, new Object[0]), dim.getShortNumber()));
            }
        }
        // This writes the map back with the added audit trail default.
        edQueryComInfo.setDimFilter(dimFilter);
    }
}
