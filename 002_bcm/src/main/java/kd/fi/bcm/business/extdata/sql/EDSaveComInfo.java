/*
 * Collects rows for saving extended data, where each input row has one value per extension column
 * in cols and optionally one per dimension in dims. addValue and putUpdateValues check the counts
 * and convert each value in place to the type its column maps to. They then append the dimension
 * values after the column values. New rows go to values, update rows are keyed by id in
 * updateValues, and both kinds also go to allValues. Flags for unique checking and keeping entity
 * data, a fixed-dimension map and an error list are carried along for the save code.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class EDSaveComInfo extends EdComInfo {
    // 解析日期格式错误
    public static int dateError= -1;
    /**
     * Decimal places that numeric extension values are rounded to, half up, in checkValue.
     */
    private int scale = 15;
    public static final String NUM_PREX="num";
    private String[] cols;
    private String[] dims;
    /** values translate for save and query */
    private List<Object[]> values = new ArrayList<Object[]>();
    /** pk, value */
    private Map<Long, Object[]> updateValues = new HashMap<>(16);
    /** org combine save **/
    private List<Object[]> allValues = new ArrayList<Object[]>();
    /** fixedDimension */
    private Map<String, String> fixDim = new HashMap<>();
    /** check unique for save */
    private boolean uniquecheck;
    /** ignore lock value when check unique*/
    private boolean ignoreuniquevalue;
    /** keep entity data after apply and audit */
    private boolean keepEntity = false;
    /**
     * Rows added through addErrorvalues; nothing else in this class fills it.
     */
    private List<Object[]> errorvalues = new ArrayList<Object[]>();

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    public void addfixedDimension(String dim,String value){
        // A later call with the same dim replaces the earlier value.
        fixDim.put(dim,value);
    }

    public void setFixDim(Map<String, String> fixDim) {
        // Replaces the map itself, so later addfixedDimension calls write into the caller's map.
        this.fixDim = fixDim;
    }

    public Map<String, String> getfixedDimension(){
        return fixDim;
    }

    /**
     * org combine
     */
    public Object[] addValue(Object[] value,String[] dimValues){
        // size check
        if (checkSize(value, dimValues) && checkValue(value)) {
            // merge dim and col value
            int valueLength = dimValues == null ? value.length : value.length + dimValues.length;
            // Merged row layout is value[0..n-1] followed by dimValues; for example, two columns
            // and three dims give an array of five with dims at indexes 2 to 4.
            Object[] allva = new Object[valueLength];
            System.arraycopy(value, 0, allva, 0, value.length);
            if (dimValues != null && valueLength > value.length) {
                System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
            }
            // ArrayList.add returns true, so the merged row lands in both values and allValues and
            // is returned.
            if (values.add(allva)) {
                allValues.add(allva);
                return allva;
            }
        }
        return null;
    }

    /**
     * org combine
     */
    public Object[] getRowValue(Object[] value,String[] dimValues){
        // Same merge as addValue, but the row is stored nowhere; failed checks throw rather than
        // return false.
        if (checkSize(value, dimValues) && checkValue(value)) {
            // merge dim and col value
            int valueLength = dimValues == null ? value.length : value.length + dimValues.length;
            Object[] allva = new Object[valueLength];
            System.arraycopy(value, 0, allva, 0, value.length);
            if (dimValues != null && valueLength > value.length) {
                System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
            }
            return allva;
        }
        return null;
    }

    /**
     * org combine
     */
    public List<Object[]> getValue() {
        return values;
    }

    protected boolean checkSize(Object[] value,String[] dimValues){
        // value must match cols in length; dimValues may be null, but if given it must match dims
        // in length.
        if (value == null || value.length != cols.length) {
            throw new EDSaveException(ResManager.loadKDString("缺少拓展维参数","EDSaveComInfo_0", "fi-bcm-business", new Object[0]));
        }
        if (dimValues != null && dimValues.length != dims.length) {
            throw new EDSaveException(ResManager.loadKDString("缺少多维参数","EDSaveComInfo_1", "fi-bcm-business", new Object[0]));
        }
        return true;
    }

    protected boolean checkValue(Object[] values){
        if(cols == null){
            throw new EDSaveException(" extend cols is null");
        }
        // The i-th value is typed by the i-th entry in this map's iteration order, and
        // mappedKey[i] names that column in error messages.
        Map<String, String> fieldMappedForCols = getFieldMappedForCols(cols);
        Object[] mappeds = fieldMappedForCols.values().toArray();
        Object[] mappedKey = fieldMappedForCols.keySet().toArray();
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            String mapped = (String) mappeds[i];
            // Nulls stay null for any column type.
            if(value == null){
                continue;
            }
            // The conversion is chosen by substring of the mapped field (dateext, textext or
            // numext), and any other mapping throws.
            if(mapped.contains("dateext")){
                if(value instanceof Date){
                    continue;
                }
                try {
                    Date date = DateTimeUtils.parseStrDate(value.toString());
                    values[i]=date;
                } catch (Exception e) {
                    // A non-Date value that fails to parse is replaced, not rejected.
                    values[i]=dateError;
                }
            } else if(mapped.contains("textext")){
                values[i]=value.toString();
            } else if(mapped.contains("numext")){
                try {
                    // For example, "12.3" becomes 12.300000000000000 at scale 15.
                    values[i]=new BigDecimal(value.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP);
                } catch (Exception e) {
                    values[i]=null;
                    try {
                        // The UTC parse only changes what the message shows; the exception below
                        // is thrown whether or not it succeeds.
                        value=DateTimeUtils.parseUTC(value.toString());
                    } catch (Exception e1) {
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("拓展模型字段数据类型错误:%1$s:%2$s。","EDSaveComInfo_2", "fi-bcm-business", new Object[0]), mappedKey[i],value));
                }
            } else{
                throw new EDSaveException(String.format(ResManager.loadKDString("拓展模型字段数据类型错误:%1$s:%2$s。","EDSaveComInfo_2", "fi-bcm-business", new Object[0]), mappedKey[i],value));
            }
        }
        return true;
    }

    public EDSaveComInfo(String modelNumer,String extGroup,String datamodel) {
        super(modelNumer,extGroup,datamodel);
    }

    public void putUpdateValues(long id,Object[] value,String[] dimValues) {
        // Unlike addValue, the row goes to allValues and to updateValues keyed by id, not to
        // values. A repeated id replaces its map entry but adds a second copy to allValues.
        Object[] row = getRowValue(value, dimValues);
        allValues.add(row);
        updateValues.put(id,row);
    }

    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    public void setUpdateValues(Map<Long, Object[]> updateValues) {
        this.updateValues = updateValues;
    }

    /**
     * org combine save
     */
    public List<Object[]> getAllValues() {
        return allValues;
    }

    public boolean isUniquecheck() {
        // Unique checking counts as on when either flag is set.
        return uniquecheck || ignoreuniquevalue;
    }

    public void setUniquecheck(boolean uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
        this.ignoreuniquevalue = ignoreuniquevalue;
    }

    public boolean isIgnoreuniquevalue() {
        return ignoreuniquevalue;
    }

    public List<Object[]> getErrorvalues() {
        return errorvalues;
    }

    public void addErrorvalues(Object[] error) {
        this.errorvalues.add(error);
    }

    public boolean isKeepEntity() {
        return keepEntity;
    }

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }
}
