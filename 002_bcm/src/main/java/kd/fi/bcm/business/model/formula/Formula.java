package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A formula function as the formula configuration describes it: number, name, catalog,
 * description and its parameters (each a map with number, name, type...).
 */
public class Formula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String catalog;
    private String description;
    private List<Map<String, Object>> param = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Map<String, Object>> getParam() {
        return param;
    }

    public void setParam(List<Map<String, Object>> param) {
        this.param = param;
    }
}
