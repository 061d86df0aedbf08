/*
 * Holds the model, scenario, year and period that exchange rates are read at, each stored as a
 * SimpleVo. The constructors accept ids, numbers, pairs, tree nodes or a fixed item, and resolve
 * them through MemberReader lookups. Equality, hashing and toString all use the four members, and
 * ExchangeQueryHelper builds its rate-cache key from toString. getPreBaseData steps back one
 * period and keeps the model and scenario.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * The base point exchange rates are read at: model, scenario, year and period.
 */
public class BaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No base point: no rate is found at it.
     */
    public static final BaseData EMPTY_BASEDATA = new BaseData();

    private SimpleVo model;
    private SimpleVo scene;
    private SimpleVo year;
    private SimpleVo period;

    /**
     * Only used to build EMPTY_BASEDATA, whose four members stay null; getCube, getPreBaseData and
     * toString guard against that.
     */
    private BaseData() {
    }

    public BaseData(SimpleVo model, SimpleVo scene, SimpleVo year, SimpleVo period) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
    }

    public BaseData(Long modelId, SimpleItem scene, SimpleItem year, SimpleItem period) {
        this(modelVo(modelId), SimpleVo.newOne(scene), SimpleVo.newOne(year), SimpleVo.newOne(period));
    }

    public BaseData(Long modelId, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period) {
        // Each pair holds the id then the number, while SimpleVo.newOne takes the number then the
        // id (as modelVo shows), so p2 is passed before p1.
        this(modelVo(modelId), SimpleVo.newOne(scene.p2, scene.p1), SimpleVo.newOne(year.p2, year.p1),
                SimpleVo.newOne(period.p2, period.p1));
    }

    public BaseData(Long modelId, IDNumberTreeNode scene, IDNumberTreeNode year, IDNumberTreeNode period) {
        this(modelVo(modelId), SimpleVo.newOne(scene), SimpleVo.newOne(year), SimpleVo.newOne(period));
    }

    public BaseData(String cube, IDNumberTreeNode scene, IDNumberTreeNode year, IDNumberTreeNode period) {
        // The cube string is the model number, and the model id is looked up from it.
        this(SimpleVo.newOne(cube, MemberReader.findModelIdByNum(cube)), SimpleVo.newOne(scene), SimpleVo.newOne(year),
                SimpleVo.newOne(period));
    }

    /**
     * By member ids of the model.
     */
    public BaseData(long modelId, long sceneId, long yearId, long periodId) {
        this(modelVo(modelId), SimpleVo.newOne(MemberReader.findScenaMemberById(modelId, sceneId)),
                SimpleVo.newOne(MemberReader.findFyMemberById(modelId, yearId)),
                SimpleVo.newOne(MemberReader.findPeriodMemberById(modelId, periodId)));
    }

    public BaseData(FixedItem item) {
        this(item.getModelId(), item.getScenario(), item.getFy(), item.getPeriod());
    }

    private static SimpleVo modelVo(Long modelId) {
        return SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId);
    }

    public SimpleVo getModel() {
        return model;
    }

    /**
     * The model's number.
     */
    public String getCube() {
        return model == null ? null : model.number;
    }

    public SimpleVo getScene() {
        return scene;
    }

    public SimpleVo getYear() {
        return year;
    }

    public SimpleVo getPeriod() {
        return period;
    }

    /**
     * The base point of the previous period (the last period of the year before for the first
     * period); {@link #EMPTY_BASEDATA} when there is none.
     */
    public BaseData getPreBaseData() {
        if (this == EMPTY_BASEDATA) {
            return EMPTY_BASEDATA;
        }
        // The result holds the previous year number and period number, in that order.
        String[] pre = PeriodUtils.getLastPeriodIncludeYear(model.number, year.number, period.number, true);
        // A null, short or blank result means there is no previous period to read rates at.
        if (pre == null || pre.length < 2 || pre[0] == null || pre[1] == null || pre[0].isEmpty() || pre[1].isEmpty()) {
            return EMPTY_BASEDATA;
        }
        IDNumberTreeNode preYear = MemberReader.findFyMemberByNum(model.number, pre[0]);
        IDNumberTreeNode prePeriod = MemberReader.findPeriodMemberByNum(model.number, pre[1]);
        // An unresolved member comes back as the shared NotFoundTreeNode, so an identity check
        // detects it.
        if (preYear == IDNumberTreeNode.NotFoundTreeNode || prePeriod == IDNumberTreeNode.NotFoundTreeNode) {
            return EMPTY_BASEDATA;
        }
        // Only the year and period move back; the model and scenario stay the same.
        return new BaseData(model, scene, SimpleVo.newOne(preYear), SimpleVo.newOne(prePeriod));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseData)) {
            return false;
        }
        BaseData o = (BaseData) obj;
        return Objects.equals(model, o.model) && Objects.equals(scene, o.scene) && Objects.equals(year, o.year)
                && Objects.equals(period, o.period);
    }

    @Override
    public int hashCode() {
        // Uses the same four members as equals, so points that are equal hash alike and can serve
        // as map keys.
        return Objects.hash(model, scene, year, period);
    }

    /**
     * "model|scenario|year|period" by numbers.
     */
    @Override
    public String toString() {
        // The identity check must come first, because the empty point's members are null and
        // dereferencing them below would throw.
        if (this == EMPTY_BASEDATA) {
            return "EMPTY_BASEDATA";
        }
        // Points with the same four numbers give the same string, so they share the rates that
        // ExchangeQueryHelper caches under this key.
        return model.number + '|' + scene.number + '|' + year.number + '|' + period.number;
    }
}
