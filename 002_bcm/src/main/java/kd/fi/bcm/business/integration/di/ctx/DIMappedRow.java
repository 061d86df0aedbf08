package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.List;

/**
 * One combined member mapping (bcm_isgroupmap row) of a data-integration scheme: its order, weight
 * and sign, and its source and target sides.
 */
public class DIMappedRow {

    private Long id;
    private int order;
    private boolean negate;
    /**
     * weight is boxed and stays null until it is set; negate and order default to false and 0.
     */
    private Double weight;
    /**
     * The lists start empty and the setters replace them with the lists given; toString shows the
     * id and both sides.
     */
    private List<DIMappedRowSrc> srcMappedRow = new ArrayList<>();
    private List<DIMappedRowTar> tarMappedRow = new ArrayList<>();

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setSrcMappedRow(List<DIMappedRowSrc> srcMappedRow) {
        this.srcMappedRow = srcMappedRow;
    }

    public void setTarMappedRow(List<DIMappedRowTar> tarMappedRow) {
        this.tarMappedRow = tarMappedRow;
    }

    @Override
    public String toString() {
        return id + ":" + srcMappedRow + "->" + tarMappedRow;
    }
}
