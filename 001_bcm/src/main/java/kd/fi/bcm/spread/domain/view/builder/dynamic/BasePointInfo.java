/*
 * Holds one dynamic base point of a sheet template: a "start:end" cell range, a direction, one
 * inner line per dimension, fixed members by position, and the sequence numbers already used for
 * each float key. Most display settings have two getters. The plain one returns this object's own
 * value, filled in with a default when it is null. The one taking a PositionInfo returns the local
 * value only when this object's float config setting is PART, and otherwise returns the
 * PositionInfo's value. adjustRange rewrites the range when an AdjustRangeEvent arrives, and
 * reCollectUsedSeq rebuilds usedSeq by scanning the range on the first sheet. Equality and hashing
 * depend on the current range alone.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpecialCellObjectUtil;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BasePointInfo implements Serializable, IAdjustRange {

    private static final long serialVersionUID = 1L;
    /**
     * isDirectHoriz tests only for DIRECT_H. reCollectUsedSeq and getDataArea therefore treat
     * every other value, DIRECT_N included, the same as DIRECT_V.
     */
    public static final int DIRECT_N = 0;
    public static final int DIRECT_H = 1;
    public static final int DIRECT_V = 2;

    /**
     * Several methods split this range on ':' and read parts 0 and 1, so it must hold a colon.
     * originaldynaRange keeps the range given to the constructor until setOriginalDynaRange
     * replaces it.
     */
    private String dynaRange;
    private String originaldynaRange;
    private int direct = DIRECT_V;
    /**
     * getFloatKey walks these lines in list order, so their order fixes the slot order inside
     * every float key.
     */
    private List<BasePointInnerLineInfo> lines = new ArrayList<>(3);
    private Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>(16);// 固定值 行位置-》成员
    /**
     * Maps a float key built by getFloatKey to the sequence member numbers recorded under it. The
     * values are lists, so duplicate numbers are kept.
     */
    private Map<String, List<String>> usedSeq = new HashMap<>(16);

    /**
     * Each entry is expected to hold an "orderby" Integer offset and an optional "memshowone"
     * Boolean. The readers below cast them to these types directly.
     */
    private List<Map<String,Object>> topSettingOrder = new ArrayList<Map<String,Object>>(16);
    private Map<Integer,String> originFormulaByCellPosition ;//格子位置和公式的映射关系


    public Map<Integer, String> getOriginFormulaByCellPosition() {
        if(this.originFormulaByCellPosition==null){
            this.originFormulaByCellPosition = new HashMap<Integer, String>(16) ;
        }
        return originFormulaByCellPosition;
    }
    public void setOriginFormulaByCellPosition(Map<Integer, String> originFormulaByCellPosition) {
        this.originFormulaByCellPosition = originFormulaByCellPosition;
    }

    public List<Map<String,Object>> getTopSettingOrder() {
        if(topSettingOrder==null) {
            topSettingOrder = new ArrayList<Map<String,Object>>(10);
        }
        return topSettingOrder;
    }

    /**
     * Returns the "memshowone" flag of the first entry whose "orderby" equals offset. It returns
     * false when that entry has no flag or when no entry matches.
     */
    public boolean isTopSettingOrder_memShowOne(int offset) {
        for (Map<String,Object> map : getTopSettingOrder()) {
            if(map.get("orderby")!=null && offset == (int)map.get("orderby")) {
                return map.get("memshowone")==null?false:(boolean)map.get("memshowone");
            }
        }
        return false;
    }


    /**
     * Collects the "orderby" offsets of the entries whose "memshowone" flag is true, in list
     * order.
     */
    public List<Integer> getTopSettingOrder_memShowOnce(){
        List<Integer> showOnce = new ArrayList<Integer>(16);
        for (Map<String,Object> map : getTopSettingOrder()) {
            if(map.get("orderby")!=null && map.get("memshowone")!=null && (boolean)map.get("memshowone")) {
                showOnce.add((int)map.get("orderby"));
            }
        }
        return showOnce;
    }


    public void setTopSettingOrder(List<Map<String,Object>> topSettingOrder) {
        this.topSettingOrder = topSettingOrder;
    }

    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getTopSettingOrder
     * keeps its entries.
     */
    public void removeTopSettingOrder() {
        this.topSettingOrder = new ArrayList<Map<String,Object>>(16);
    }

    public BasePointInfo(String dynaRange, int direct) {
        super();
        this.dynaRange = dynaRange;
        this.originaldynaRange = dynaRange;
        this.direct = direct;
    }

    public String getOriginalDynaRange() {
        return originaldynaRange;
    }

    public void setOriginalDynaRange(String originaldynaRange) {
        this.originaldynaRange = originaldynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    public int getDirect() {
        return direct;
    }

    public void clearBasePointInnerLineInfo() {
        lines.clear();
    }

    public void clearFixMemberPosition() {
        fixMemberPosition.clear();
    }


    /**
     * The no-argument getter turns null into NAME. getFloatMemDisplayPattern(PositionInfo) in the
     * PART case returns this field as stored, so it can return null.
     */
    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern ;

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        if (floatMemDisplayPattern==null) {
            floatMemDisplayPattern = FloatMemDisplayPattern.NAME;
        }
        return floatMemDisplayPattern;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern(PositionInfo p ) {
        if (getFloatConfigSetting().getIndex()== FloatConfigSetting.PART.getIndex()) {
            return floatMemDisplayPattern;
        }
        else {
        return p.getFloatMemDisplayPattern();
        }
    }

    public void setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent;

	public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent() {
		if (myCompanyAutoConvent == null) {
			myCompanyAutoConvent = PositionInfo.MyCompanyAutoConvent.NO;
		}
		return myCompanyAutoConvent;
	}
	public void setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent) {
		this.myCompanyAutoConvent = myCompanyAutoConvent;
	}

    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(PositionInfo p) {
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return getMyCompanyAutoConvent();
        } else {
            return p.getMyCompanyAutoConvent();
        }
    }

    private Boolean isShowFolatText = true;

    public Boolean getShowFolatText() {
        if(isShowFolatText==null){
            isShowFolatText = true;
        }
        return isShowFolatText;
    }

    /**
     * In report mode, a shown float member forces the text to be shown, and that check comes
     * before the PART check. Both the shown-member check and the PART branch read the raw fields,
     * not the defaulting getters.
     */
    public Boolean getShowFloatText(PositionInfo p,boolean isReport) {
        if (this.getShowFloatMember(p) && isReport) {
            return true;
        }
        if (getFloatConfigSetting().getIndex()== FloatConfigSetting.PART.getIndex()) {
            return isShowFolatText;
        }
        else {
        return p.getShowFolatText();
        }
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.isShowFolatText = showFolatText;
    }

    /**
     * Uses the same rule as getShowFloatText: in report mode a shown float member forces true,
     * otherwise the PART setting picks the local value or p's value.
     */
    public Boolean getShowFloatNullOrZero(PositionInfo p,boolean isReport) {
        if (this.getShowFloatMember(p) && isReport) {
            return true;
        }
        if (getFloatConfigSetting().getIndex()== FloatConfigSetting.PART.getIndex()) {
            return isShowFolatNullOrZero ;
        }
        else {
        return p.getShowFolatNullOrZero();
        }
    }

    public Boolean getShowFolatNullOrZero() {
    	if(isShowFolatNullOrZero==null) {
            isShowFolatNullOrZero = false;
        }
        return isShowFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.isShowFolatNullOrZero = showFolatNullOrZero;
    }

    /**
     * Declared after its accessors. It starts as false, and the no-argument getter turns a null
     * back into false.
     */
    private Boolean isShowFolatNullOrZero = false;

    public Boolean getShowFloatMember() {
        if (isShowFloatMember == null) {
            isShowFloatMember = false;
        }
        return isShowFloatMember;
    }

    public Boolean getShowFloatMember(PositionInfo p) {
        if (getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.PART.getIndex()) {
            return isShowFloatMember;
        } else {
            return p.getShowFloatMember();
        }
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.isShowFloatMember = showFloatMember;
    }

    private Boolean isShowFloatMember = false;

    private FloatConfigSetting floatConfigSetting ;

    /**
     * A null setting counts as TOTAL. The position-aware getters compare settings by getIndex, not
     * by identity.
     */
    public FloatConfigSetting getFloatConfigSetting() {
        if (floatConfigSetting==null) {
            floatConfigSetting = FloatConfigSetting.TOTAL;
        }
        return floatConfigSetting;
    }

    /**
     * In the PART case this returns PART itself. In every other case it returns p's setting.
     */
    public FloatConfigSetting getFloatConfigSetting(PositionInfo p) {
        if (getFloatConfigSetting().getIndex()== FloatConfigSetting.PART.getIndex()) {
            return floatConfigSetting;
        }
        else {
        return p.getFloatConfigSetting();
        }
    }

    public void setFloatConfigSetting(FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    public void addBasePointInnerLineInfo(BasePointInnerLineInfo line) {
        lines.add(line); 
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return lines;
    }

    public boolean isDirectHoriz() {
        return direct == DIRECT_H;
    }

    @Deprecated
    public void setDirect(int direct) {
        this.direct = direct;
    }

    public Map<Integer, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    public void addFixMemberPosition(Integer position, List<IDimMember> members) {
        fixMemberPosition.put(position, members);
    }

    public void setFixMemberPosition(Map<Integer, List<IDimMember>> fixMemberPosition) {
        this.fixMemberPosition = fixMemberPosition;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Hashes only dynaRange, which matches equals, so changing the range through setDynaRange or
     * adjustRange changes the object's identity.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.dynaRange).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BasePointInfo)) {
            return false;
        }
        BasePointInfo oth = (BasePointInfo) obj;
        return this.dynaRange.equals(oth.dynaRange);
    }

    /**
     * The start corner and the end corner are adjusted separately. The first one to come back as
     * "#" collapses the range and ends the method, so dynaRange gets a new start and end only when
     * both corners survive. Both calls pass the original end position as the last argument.
     */
    @Override
    public void adjustRange(AdjustRangeEvent event) {
        String[] splitArr = dynaRange.split(":");
        String startPos = doAdjustRange(event, splitArr[0], false, splitArr[1]);
        if (dealSpecialRange(startPos)) {
            return;
        }
        String endPos = doAdjustRange(event, splitArr[1], true, splitArr[1]);
        if (dealSpecialRange(endPos)) {
            return;
        }
        dynaRange = startPos + ":" + endPos;
    }

    private boolean dealSpecialRange(String pos) {
        // "#" 位置时将区域置为空区域
        if ("#".equals(pos)) {
            // The start column lies after the end column, which makes the range empty.
            dynaRange = "B1:A1";
            return true;
        }
        return false;
    }

    private Object readResolve() {
        if (this.fixMemberPosition == null) {
            this.fixMemberPosition = new HashMap<>(16);
        }
        return this;
    }

    /**
     *
     * Description: 获得所有使用序列生成方式的筛选 <br>
     *
     */
    public Map<String, List<String>> getUsedSeq() {
        if (this.usedSeq == null) {
            this.usedSeq = new HashMap<String, List<String>>(16);
        }
        return usedSeq;
    }

    /**
     * Appends seq to the list for key, creating the list on first use. It never replaces earlier
     * entries, so repeated calls store duplicates.
     */
    public void setUsedSeq(String key, String seq) {
        if (this.usedSeq == null) {
            this.usedSeq = new HashMap<String, List<String>>(16);
        }
        if (this.usedSeq.get(key) == null) {
            List<String> set = new ArrayList<>(10);
            set.add(seq);
            this.usedSeq.put(key, set);
        } else {
            usedSeq.get(key).add(seq);
        }
    }

    /**
     * Throws away usedSeq and rebuilds it from the cells of sheet 0 inside dynaRange. In a
     * horizontal range, each column whose start-row cell carries a "seqobject" is a sequence line;
     * in a vertical range, each row whose start-column cell does. For each such line, the members
     * of every cell along it are pooled and turned into a float key, and the sequence member's
     * number is added under that key. For example, in a vertical range B2:D4 with a "seqobject" on
     * B3, the members of B3, C3 and D3 form the key.
     */
    public void reCollectUsedSeq( SpreadManager spread) {
        this.usedSeq = new HashMap<String, List<String>>(16);
        String sp = this.dynaRange.split(":")[0];
        String ep = this.dynaRange.split(":")[1];
        Sheet sheet = spread.getBook().getSheet(0);

        int startx = ExcelUtils.pos2X(sp);
        int starty = ExcelUtils.pos2Y(sp);

        int endx = ExcelUtils.pos2X(ep);
        int endy = ExcelUtils.pos2Y(ep);
        if (this.isDirectHoriz()) {
            for (int x = startx; x <= endx; x++) {
                // sheet.getCell takes the row first and the column second.
                Cell cell = sheet.getCell(starty, x);
                if (cell.getUserObject("seqobject") != null) {
                    IDimMember newseqmem = (IDimMember) cell.getUserObject("seqobject");
                    List<IDimMember> mems = new ArrayList<>(10);
                    for (int y = starty; y <= endy; y++) {
                        Cell mcell = sheet.getCell(y, x);
                        if (mcell.getMemberFromUserObject() != null) {
                            mems.addAll(mcell.getMemberFromUserObject());
                        }
                        // The hidden members come from the sequence cell, not from mcell, so they
                        // are added once on every pass of the loop. The repeats do not change the
                        // key, because getFloatKey overwrites each dimension's slot.
                        if (SpecialCellObjectUtil.getHideMembers(cell) != null) {
                            mems.addAll(SpecialCellObjectUtil.getHideMembers(cell));
                        }
                    }
                    String key = getFloatKey(this, mems);
                    List<String> seqs = new ArrayList<>(10);
                    if (this.usedSeq.get(key) != null) {
                        seqs = this.usedSeq.get(key);
                    }
                    seqs.add(newseqmem.getNumber());
                    this.usedSeq.put(key, seqs);
                }
            }
        } else {
            for (int y = starty; y <= endy; y++) {
                Cell cell = sheet.getCell(y, startx);
                if (cell.getUserObject("seqobject") != null) {
                    IDimMember newseqmem = (IDimMember) cell.getUserObject("seqobject");
                    List<IDimMember> mems = new ArrayList<>(10);
                    for (int x = startx; x <= endx; x++) {
                        Cell mcell = sheet.getCell(y, x);
                        if (mcell.getMemberFromUserObject() != null) {
                            mems.addAll(mcell.getMemberFromUserObject());
                        }
                        if (SpecialCellObjectUtil.getHideMembers(cell) != null) {
                            mems.addAll(SpecialCellObjectUtil.getHideMembers(cell));
                        }
                    }
                    String key = getFloatKey(this, mems);
                    List<String> seqs = new ArrayList<>(10);
                    if (this.usedSeq.get(key) != null) {
                        seqs = this.usedSeq.get(key);
                    }
                    seqs.add(newseqmem.getNumber());
                    this.usedSeq.put(key, seqs);
                }
            }
        }

    }

    /**
     * Builds one slot for each inner line that is floated and not a sequence line, in line order.
     * Each slot gets the number of a member from that slot's dimension, and a later member
     * overwrites an earlier one. Slots with no member print as null. For example, with floated
     * lines for Entity and then Account, and members Account A1, Entity E1 and Period P1, the key
     * is "[E1, A1]".
     */
    public static String getFloatKey(BasePointInfo bs, List<IDimMember> mems) {

        List<String> dim = new ArrayList<>(10);
        for (BasePointInnerLineInfo inner : bs.getBasePointInnerLineInfo()) {
            if (!inner.isSeq() && inner.isFloated()) {
                dim.add(inner.getDimension().getNumber());
            }
        }
        String[] memslist = new String[dim.size()];

        mems.forEach(m -> {
            String dimnum = m.getDimension().getNumber();
            if (dim.contains(dimnum)) {
                memslist[dim.indexOf(dimnum)] = m.getNumber();
            }
        });
        return Arrays.toString(memslist);

    }

    /**
     *
     * Description: 获得坐标区域抽取后的 数据区域<br>
     *
     */
    public RangeModel getDataArea(PositionInfo p) {
        // Crosses the two ranges. A horizontal base point takes its columns from its own range and
        // its rows from p's area; a vertical one takes its rows from its own range and its columns
        // from p's area. For example, a horizontal "C1:E1" with area "A3:H9" gives "C3:E9".
        RangeModel bpRange = SpreadAreaUtil.getRangModel(this.getDynaRange());
        RangeModel pRange = SpreadAreaUtil.getRangModel(p.getAreaRange());
        String startPoint ;
        String endPoint ;
        if (this.isDirectHoriz()) {
            startPoint = ExcelUtils.xy2Pos(bpRange.getX_start(),pRange.getY_start());
            endPoint = ExcelUtils.xy2Pos(bpRange.getX_end(),pRange.getY_end());
            return SpreadAreaUtil.getRangModel(startPoint + ":" + endPoint);
        } else {
            startPoint = ExcelUtils.xy2Pos(pRange.getX_start(),bpRange.getY_start());
            endPoint = ExcelUtils.xy2Pos(pRange.getX_end(), bpRange.getY_end());
        }

        return SpreadAreaUtil.getRangModel(startPoint + ":" + endPoint);

    }

    /**
     * Returns a new list of the hidden inner lines, in their original order.
     */
    public List<BasePointInnerLineInfo> getHideInfo() {
        List<BasePointInnerLineInfo> bls = new ArrayList<>(10);
        for (BasePointInnerLineInfo bl : this.lines) {
            if (bl.isIshide()) {
                bls.add(bl);
            }
        }
        return bls;
    }

}
