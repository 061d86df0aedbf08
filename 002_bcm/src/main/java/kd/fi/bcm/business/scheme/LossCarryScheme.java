/*
 * Models a loss carry-forward scheme stored in the bcm_annualaccount entity, and converts it in
 * both directions. Loading a record has three steps. First, each after-carry dimension's object is
 * read from a header field. Second, the annualaccountbefore rows are grouped by dimension id into
 * one scope per dimension. Third, the Entity and Scenario rows are kept apart as the two apply
 * scopes. toDy reverses this: it writes the header fields and the rows of every scope into one new
 * object.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <h1>亏损结转方案
 *</h1>
 */
public class LossCarryScheme extends AbstractScheme implements Serializable{

    /**
     * Lists the system dimension numbers that may stay in the context; any other system dimension
     * is removed unless it is in applyDims. The static block fills it once with seven entries, and
     * it grows past its initial capacity of 3 to hold them.
     */
    protected static final List<String> lossSchemeSysDim = new ArrayList<>(3);
    
    static {
        lossSchemeSysDim.add("Account");
        lossSchemeSysDim.add("MultiGAAP");
        lossSchemeSysDim.add("ChangeType");
        lossSchemeSysDim.add("InternalCompany");
        lossSchemeSysDim.add("MyCompany");
        lossSchemeSysDim.add("DataSort");
        lossSchemeSysDim.add("AuditTrail");
    }
    
    private DimensionScope applyEntityScope;
    private DimensionScope applySceneScope;
    /**
     * 是否勾选逻辑
     */
    private boolean isOpen = true;
    
    /**
     * These dimensions say where the scheme applies rather than what is carried. getDimensions
     * leaves them out, and initSchemeDetails turns their rows into the two apply scopes instead.
     */
    public static List<String> applyDims = Arrays.asList("Entity", "Scenario");

    public static SchemeContext getLossCarryDimCtx(Long modelId) {
        // Cached per thread under a key that carries the model id, so each model asked for on the
        // same thread gets its own context.
        return (SchemeContext)ThreadCache.get("LossCarrySchemeCtx" + modelId, () -> {
            SchemeContext ctx = new SchemeContext(modelId);
            // A non-system dimension always survives. A system dimension survives only if its
            // number is in lossSchemeSysDim or applyDims, so Entity and Scenario remain in the
            // context.
            ctx.removeIf(dim -> { return dim.isIssys()
                    && !lossSchemeSysDim.contains(dim.getNumber()) 
                    && !applyDims.contains(dim.getNumber());
                });
            return ctx;
        });
    }
    /**
     * Returns the context's dimensions without Entity and Scenario. These are the dimensions whose
     * after-carry values are header fields and whose before-carry rows become the scheme details.
     */
    public static List<Dimension> getDimensions(Long modelId){
        List<Dimension> dimensions = getLossCarryDimCtx(modelId).getDimensions();
        return dimensions.stream().filter(d->!applyDims.contains(d.getNumber())).collect(Collectors.toList());
    }
    
    private Map<Dimension, DynamicObject> afterDimenSopeInfo;
    /**
     * Created lazily, so callers never get null. Its key set decides which dimensions
     * initSchemeDetails builds detail scopes for.
     */
    public Map<Dimension, DynamicObject> getAfterDimenSopeInfo() {
        if(afterDimenSopeInfo == null) {
            afterDimenSopeInfo = new HashMap<>();
        }
        return afterDimenSopeInfo;
    }

    /**
     * Starts an empty scheme for a model. initSchemeDetails(null) returns at once, so no details
     * or apply scopes exist until they are set.
     */
    public LossCarryScheme(long modelid) {
        super(modelid, null, null, false, null);
        initSchemeDetails();
    }
    
    private void initSchemeDetails() {
        initSchemeDetails(null);
    }

    /**
     * Builds the scheme from a stored record. The model must be set before
     * initSchemeDetailsByData, because the dimension list is looked up by model id.
     */
    public LossCarryScheme(final DynamicObject scheme) {
        super(0L, null, null, false, null);
        setModel(transformDimid(scheme, "model"));
        setSeq(scheme.getInt("dseq"));
        setOpen(scheme.getBoolean("isopen"));
        initSchemeDetailsByData(scheme, scheme.getDynamicObjectCollection("annualaccountbefore"));
    }
    
    private void initSchemeDetailsByData(DynamicObject scheme, final DynamicObjectCollection schemedetailDys) {
        // This map must be filled before initSchemeDetails runs, because that method iterates its
        // keys; with an empty map no detail scopes would be created.
        for (Dimension dim : getDimensions(getModel())) {
            getAfterDimenSopeInfo().put(dim, scheme.getDynamicObject(dim.getFieldmapped()));
        }
        initSchemeDetails(schemedetailDys);
    }

    @Override
    protected void initSchemeDetails(final DynamicObjectCollection schemedetailDys) {
        // With no before-carry rows the method returns before setSchemeDetails, which leaves the
        // details and both apply scopes as they were.
        if (schemedetailDys == null || schemedetailDys.isEmpty()) {
            return;
        }
        final Map<Dimension, DimensionScope> schemedetails = new HashMap<Dimension, DimensionScope>();
        // Groups rows by dimension id. For example, three rows on one dimension and one row on
        // another give two lists, of sizes 3 and 1.
        final Map<Long, List<DynamicObject>> annacc = schemedetailDys.stream().collect(Collectors.groupingBy(rowData -> {
            return rowData.getLong("dimension.id");
        }));
        this.getAfterDimenSopeInfo().keySet().forEach(dim->{
            List<DynamicObject> dimscopes = annacc.get(dim.getId());
            DimensionScope dimensionScope = null;
            if (dimscopes != null && !dimscopes.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(this.getModel()), dim, dimscopes);
            }
            // Every known dimension gets an entry, and the entry is null when the dimension has no
            // rows; toDy skips those null entries.
            schemedetails.put(dim, dimensionScope);
        });
        this.setSchemeDetails(schemedetails);
        // Entity and Scenario are found in the full cached context, because getDimensions excludes
        // them. If a dimension is missing from the context, its apply scope stays unchanged. If it
        // is present but has no rows, its scope is set to null.
        applyDims.forEach(dimNum -> {
            Optional<Dimension> dimensionOptional = getLossCarryDimCtx(getModel()).getDimensions().stream()
                    .filter(e -> e.getNumber().equals(dimNum)).findFirst();
            dimensionOptional.ifPresent(dim -> {
                List<DynamicObject> dimscopes = annacc.get(dim.getId());
                DimensionScope dimensionScope = null;
                if (dimscopes != null && !dimscopes.isEmpty()) {
                    dimensionScope = new DimensionScope(Long.toString(getModel()), dim, dimscopes);
                }
                if ("Entity".equals(dim.getNumber())) {
                    applyEntityScope = dimensionScope;
                }else if ("Scenario".equals(dim.getNumber())) {
                    applySceneScope = dimensionScope;
                }
            });
        });
    }

    @Override
    public DynamicObject toDy(final SchemeContext schemeContext) {
        DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        annaccount.set("model", this.getModel());
        annaccount.set("dseq", this.getSeq());
        annaccount.set("isopen", this.isOpen());
        this.getAfterDimenSopeInfo().forEach((dim, dy)->{
            annaccount.set(dim.getFieldmapped(), dy);
        });
        // Every scope is handed this same collection: the detail scopes first, then Scenario, then
        // Entity, each one only when it is non-null.
        DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
        this.getSchemeDetails().forEach((dim, ds) -> {
            if (ds != null) {
                ((DimensionScope)ds).getDys(annualaccount);
            }
        });
        if (getApplySceneScope() != null) {
            getApplySceneScope().getDys(annualaccount);
        }
        if (getApplyEntityScope() != null) {
            getApplyEntityScope().getDys(annualaccount);
        }
        return annaccount;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public final void setOpen(boolean open) {
        isOpen = open;
    }
    
    /**
     * 获取当前行下标
     */
    private int rowIndex = -1;
    
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
    
    /**
     * 重复标识
     */
    private boolean isRepeat = Boolean.FALSE;

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }

    public DimensionScope getApplyEntityScope() {
        return applyEntityScope;
    }

    public DimensionScope getApplySceneScope() {
        return applySceneScope;
    }

    public void setApplyEntityScope(DimensionScope applyEntityScope) {
        this.applyEntityScope = applyEntityScope;
    }

    public void setApplySceneScope(DimensionScope applySceneScope) {
        this.applySceneScope = applySceneScope;
    }
}
