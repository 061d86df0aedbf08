/*
 * Represents one header position as a map from dimension number to a map of member attributes read
 * under keys such as number, memName, parentNum, isleaf, id and simplename. The class extends
 * HashMap, but member data lives in allMemberMap, and size() reports that map's count.
 * getShowValue formats a member in a chosen display type and caches the text in the member map
 * under msv, tagged with showType, so repeated calls with the same type reuse it. index is
 * transient and is not kept by Java serialization.
 */
package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class HeadObject extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    private transient int index;
    private Map<String, Map<String, Object>> allMemberMap;

    public HeadObject() {
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Counts the dimensions in allMemberMap; entries put into the inherited map are not counted.
     */
    public int size() {
        return this.getAllMemberMap().size();
    }

    public Map<String, Map<String, Object>> getAllMemberMap() {
        if (this.allMemberMap == null) {
            this.allMemberMap = new HashMap(16);
        }

        return this.allMemberMap;
    }

    public Map<String, Object> getSingleDimMember(String dimNum) {
        Map<String, Object> map = (Map)this.getAllMemberMap().get(dimNum);
        // A missing dimension yields a fresh empty map that is not stored, so writes to it are
        // lost.
        return map == null ? new HashMap(16) : map;
    }

    public void addMember(String dimNum, Map<String, Object> member) {
        this.getAllMemberMap().put(dimNum, member);
    }

    public String getMemberName(String dimNum) {
        return (String)this.getSingleDimMember(dimNum).getOrDefault("memName", "");
    }

    public String getMemberNum(String dimNum) {
        return this.getMemberNum(dimNum, this.getSingleDimMember(dimNum), true);
    }

    public String getMemberNum(String dimNum, Map<String, Object> map, boolean isParSon) {
        // A member without a number raises KDBizException, with the dimension number in the
        // localized message.
        if (map.get("number") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s缺失行列头成员", "HeadObject_0", "fi-bcm-common", new Object[0]), dimNum));
        } else {
            // For the entity dimension with a parentNum and isParSon true, the result is
            // parentNum_number; for example, P1 and E1 give "P1_E1". Otherwise the result is
            // number.
            return DimTypesEnum.ENTITY.getNumber().equals(dimNum) && map.get("parentNum") != null && isParSon ? map.get("parentNum") + "_" + map.get("number") : (String)map.get("number");
        }
    }

    public boolean isLeaf(String dimNum) {
        // A missing isleaf means leaf; a missing id in getMemberId gives 0.
        return (Boolean)this.getSingleDimMember(dimNum).getOrDefault("isleaf", true);
    }

    public long getMemberId(String dimNum) {
        return (Long)this.getSingleDimMember(dimNum).getOrDefault("id", 0L);
    }

    public String getShowValue(String showType, String dimNum) {
        return this.getShowValue(DimensionMemberDisplayTypeEnum.getEnumByItemKey(showType), dimNum, true, true);
    }

    public String getShowValue(DimensionMemberDisplayTypeEnum typeEnum, String dimNum, boolean isMDQA, boolean isParSon) {
        Map<String, Object> map = this.getSingleDimMember(dimNum);
        if (map.isEmpty()) {
            return null;
        } else {
            String showType = (String)map.getOrDefault("showType", "");
            // The cache is used only when msv exists and the stored showType equals the requested
            // type's index as a string. The cached text keeps the isMDQA prefix and parent form
            // chosen on the first call for that type.
            if (map.get("msv") != null && showType.equals(typeEnum.getIndex() + "")) {
                return (String)map.get("msv");
            } else {
                map.put("showType", typeEnum.getIndex() + "");
                String displayContent;
                switch(typeEnum) {
                    case NUMBER:
                        displayContent = this.getMemberNum(dimNum, map, isParSon);
                        break;
                    case NAME:
                        displayContent = (String)map.getOrDefault("memName", "");
                        break;
                    case SIMPLE:
                        displayContent = this.getSimpleName(map);
                        break;
                    case NUMBERANDSIMPLE:
                        displayContent = this.getMemberNum(dimNum, map, isParSon) + " " + this.getSimpleName(map);
                        break;
                    // Any other type shows the number and the name separated by a space.
                    default:
                        displayContent = this.getMemberNum(dimNum, map, isParSon) + " " + map.getOrDefault("memName", "");
                }

                // With isMDQA set, a non-leaf member gets a "+  " prefix.
                if (isMDQA && !(Boolean)map.getOrDefault("isleaf", true)) {
                    displayContent = "+  " + displayContent;
                }

                map.put("msv", displayContent);
                return displayContent;
            }
        }
    }

    /**
     * An empty or missing simplename falls back to memName.
     */
    private String getSimpleName(Map<String, Object> map) {
        String simpleName = (String)map.getOrDefault("simplename", "");
        if (StringUtils.isEmpty(simpleName)) {
            simpleName = (String)map.getOrDefault("memName", "");
        }

        return simpleName;
    }

    /**
     * Builds one entry per dimension in the given order; any dimension without a number makes
     * getMemberNum throw.
     */
    public List<String> getCombineList(List<String> dims) {
        List<String> list = new ArrayList(16);
        dims.forEach((e) -> {
            list.add(this.getMemberNum(e));
        });
        return list;
    }

    /**
     * The linked map keeps the order of dims, and a repeated dimension keeps a single entry.
     */
    public Map<String, String> getCombineMap(List<String> dims) {
        Map<String, String> map = new LinkedHashMap(16);
        dims.forEach((s) -> {
            map.put(s, this.getMemberNum(s));
        });
        return map;
    }

    public Map<String, Pair<String, String>> getNumberNameMap(List<String> dims) {
        Map<String, Pair<String, String>> map = new LinkedHashMap(16);
        dims.forEach((s) -> {
            // Each dimension maps to a pair of its member number and its member name.
            Pair<String, String> pair = (Pair)map.put(s, Pair.onePair(this.getMemberNum(s), this.getMemberName(s)));
        });
        return map;
    }
}
