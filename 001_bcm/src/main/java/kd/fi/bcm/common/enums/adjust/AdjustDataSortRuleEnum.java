/*
 * Defines how adjustment entries are ordered and numbered: each constant carries an int code, and
 * every method branches on that code. reSortModel and reSort order a collection by the string
 * fields groupnum then dseq, or by dseq alone. genDseq writes a zero-padded number into dseq, so
 * that a later string sort on dseq follows numeric order.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

public enum AdjustDataSortRuleEnum {

    /**
     * 分录：不需要排序
     */
    NO_SORT(0),

    /**
     * 先按分组排，分组内再按照搜索序列号排
     */
    GROUPSEQ_SORT(1),

    /**
     * 全列表模式，按搜索时的排序方式
     */
    SEQ_SORT(2),

    /**
     * 先按分组排，再赋值分录序号
     * 组内按搜索序号排
     */
    GROUP_SORT(3);

    private int sortRule;

    AdjustDataSortRuleEnum(int sortRule){
        this.sortRule = sortRule;
    }

    public int getSortRule() {
        return sortRule;
    }

    /**
     * Enum constants are single shared instances, so changing the code here changes the sorting
     * for every caller of that constant.
     */
    public void setSortRule(int sortRule) {
        this.sortRule = sortRule;
    }


    /**
     * GROUPSEQ_SORT and SEQ_SORT return a new sorted list; any other code returns the input
     * collection itself. Fields are compared as strings, so dseq values "9" and "10" sort as "10"
     * then "9" unless they are padded the way genDseq pads them.
     */
    public Collection<IDynamicObjectModel> reSortModel(Collection<IDynamicObjectModel> list){
        if(sortRule == GROUPSEQ_SORT.getSortRule()){
            Comparator<IDynamicObjectModel> groupnumComparator = Comparator.comparing(item -> item.getString("groupnum"));
            Comparator<IDynamicObjectModel> dseqComparator = Comparator.comparing(item -> item.getString("dseq"));
            return list.stream().sorted(groupnumComparator.thenComparing(dseqComparator)).collect(Collectors.toList());

        } else if(sortRule == SEQ_SORT.getSortRule()){
            return  list.stream().sorted(Comparator.comparing(item -> item.getString("dseq") )).collect(Collectors.toList());

        }
        return list;

    }

    /**
     * Applies the same rules as reSortModel to plain DynamicObject rows.
     */
    public Collection<DynamicObject> reSort(Collection<DynamicObject> list){
        if(sortRule == GROUPSEQ_SORT.getSortRule()){
            Comparator<DynamicObject> groupnumComparator = Comparator.comparing(item -> item.getString("groupnum"));
            Comparator<DynamicObject> dseqComparator = Comparator.comparing(item -> item.getString("dseq"));
            return list.stream().sorted(groupnumComparator.thenComparing(dseqComparator)).collect(Collectors.toList());

        } else if(sortRule == SEQ_SORT.getSortRule()){
            return  list.stream().sorted(Comparator.comparing(item -> item.getString("dseq") )).collect(Collectors.toList());

        }
        return list;

    }


    /**
     * Only GROUP_SORT sorts first, by groupnum, and it keeps an ordered input's order within each
     * group. dseq is set on the objects themselves, so the caller's elements change even when a
     * new list is returned.
     */
    public Collection<DynamicObject> genDseq(Collection<DynamicObject> list){
        Collection<DynamicObject> tempList ;
        if(sortRule == GROUP_SORT.getSortRule()){
            tempList = list.stream().sorted(Comparator.comparing(item -> item.getString("groupnum"))).collect(Collectors.toList());
        } else {
            tempList = list;
        }

        //赋值DSEQ
        int seq = 1;
        // The pad width is the digit count of the size: 120 rows give "%03d", numbering 001 to
        // 120.
        String len = String.valueOf(String.valueOf(list.size()).length());
        for (DynamicObject dy : tempList) {
            dy.set("dseq", String.format("%0" + len + "d", seq++));
        }

        return tempList;
    }

}
