/*
 * Groups the filters of one WHEN clause into two ordered lists, plain column filters and
 * column-to-column comparisons, all joined by AND. The getters return the live lists, so changes
 * made through them affect this item.
 */
package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * WHEN语句中的过滤项列表，由若干个普通过滤项或列列比较项组成，以AND语句相连。
 * 
 *
 */
public class WhenFilterItem {
    /**
     * 普通过滤项列表
     */
    private final List<NormalFilterItem> normals = new ArrayList<>();
    /**
     * 列列比较过滤项列表
     */
    private final List<SpecialFilterItem> specials = new ArrayList<>();

    public void addNormal(NormalFilterItem normal) {
        this.normals.add(normal);
    }

    public void addSpecial(SpecialFilterItem special) {
        this.specials.add(special);
    }

    public List<NormalFilterItem> getNormals() {
        return normals;
    }

    public List<SpecialFilterItem> getSpecials() {
        return specials;
    }

    /**
     * 添加一个AuditTrial的查询条件
     * 
     * @param atCode
     *            AT编码
     */
    public void addATNormal(String atCode) {
        // Adds an AuditTrail equality filter only when no plain filter on the AuditTrail column
        // exists yet. If one already exists, it is kept unchanged and atCode is ignored, so the
        // first audit trail condition added wins.
        Optional<NormalFilterItem> first = this.normals.stream()
                .filter(normal -> normal.getCol()
                        .equals(SysDimensionEnum.AuditTrail.getNumber()))
                .findFirst();
        if (!first.isPresent()) {
            NormalFilterItem filterItem = new NormalFilterItem(
                    SysDimensionEnum.AuditTrail.getNumber(), "=");
            filterItem.setValue(atCode);
            this.addNormal(filterItem);
        }
    }
}
