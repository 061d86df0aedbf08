package kd.fi.bcm.business.extdata.sql;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;

/**
 * What extension data is read or written: the model (by its show number), the extension group
 * (a group of bcm_structofextend) and the data model (bcm_extendsmodel) the rows belong to.
 */
public class EdComInfo {

    private final String showNumber;
    private final String extGroup;
    private final String datamodel;
    private String parentOrg;
    private DynamicObject model;
    private DynamicObject groupObject;
    private ExtFieldMappedService mappedService;

    /**
     * @param showNumber the model's show number (its number is taken as well)
     */
    public EdComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    private DynamicObject model() {
        // The model is looked up once and cached. The value is tried as a show number first, then
        // as a model number, so either one finds the model.
        if (model == null) {
            model = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber",
                    new QFilter[]{new QFilter("shownumber", "=", showNumber)});
            if (model == null) {
                model = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber",
                        new QFilter[]{new QFilter("number", "=", showNumber)});
            }
            // If neither lookup matches, every getter that needs the model throws this instead of
            // returning null.
            if (model == null) {
                throw new EDQueryException("model not found: " + showNumber);
            }
        }
        return model;
    }

    /**
     * The model's show number, the number rows are stored under.
     */
    public String getShowNumber() {
        String shown = model().getString("shownumber");
        // A model whose show number is null or empty stores its rows under its number instead.
        return shown == null || shown.isEmpty() ? model().getString("number") : shown;
    }

    public String getModelNum() {
        return model().getString("number");
    }

    public Long getModelId() {
        return model().getLong("id");
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getDatamodel() {
        return datamodel;
    }

    /**
     * The extension group member (number, grouptype, isparticipmerge).
     */
    public DynamicObject getGroupObject() {
        // The group is cached after the first lookup. It is looked up within this model, so the
        // model must resolve first, and a missing model fails before the group is tried.
        if (groupObject == null) {
            groupObject = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,grouptype,isparticipmerge",
                    new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", extGroup)});
            if (groupObject == null) {
                throw new EDQueryException("extension group not found: " + extGroup);
            }
        }
        return groupObject;
    }

    public String getGrouptype() {
        return getGroupObject().getString("grouptype");
    }

    /**
     * Where the rows come from, the prefix of each row's sid.
     */
    public String getSrcStr() {
        return "ED";
    }

    /**
     * The parent org to store rows of an org-relation process under, null to find it in the tree.
     */
    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    private ExtFieldMappedService mappedService() {
        // The service is created on first use and then reused, so the field and dimension mappings
        // come from one service for this model and group.
        if (mappedService == null) {
            mappedService = new ExtFieldMappedService(getModelId(), extGroup);
        }
        return mappedService;
    }

    /**
     * The storage column of each extension field, in the fields' order.
     */
    public Map<String, String> getFieldMappedForCols(String[] cols) {
        return mappedService().getColsFieldMapped(cols);
    }

    /**
     * The storage column of each dimension, in the dimensions' order.
     */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        return mappedService().getDimsFieldMapped(dims);
    }
}
