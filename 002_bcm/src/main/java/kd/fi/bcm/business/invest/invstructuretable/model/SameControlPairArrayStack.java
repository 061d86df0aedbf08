/*
 * Matches disposal and newly-added record ids into (disposal, newly-added) pairs. An unmatched
 * record waits in its queue until one of the opposite kind arrives, and then both go into a stack
 * of pairs. Records of earlier periods are let in only to complete a pending current-period
 * newly-added record.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.ArrayDeque;
import java.util.Stack;
import java.util.function.BiConsumer;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

public class SameControlPairArrayStack {
    private final ArrayDeque<Long> newlyAddQueue = new ArrayDeque<>(2);
    private final ArrayDeque<Long> disposalQueue = new ArrayDeque<>(2);
    private final Stack<Pair<Long, Long>> sameControlPairStack = new Stack<>();

    public boolean push(Long recordId, String bizType, boolean isCurPeriod) {
        // Any type other than same-control newly-added counts as disposal.
        boolean isNewlyAdd = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizType);
        // 只要同个叉积完成了配对（newlyAddQueue.isEmpty() = true）， 后面又同时出现了 `newlyAdd + disposal`或`newlyAdd or disposal` 的组合情况， 全部只取当期(isCurPeriod: true)
        if (!isCurPeriod && (isNewlyAdd || isCompleted())) {
            return false;
        }
        if (isNewlyAdd) {
            if (disposalQueue.isEmpty()) {
                newlyAddQueue.push(recordId);
            } else {
                sameControlPairStack.push(Pair.onePair(disposalQueue.pop(), recordId));
            }
        } else {
            if (newlyAddQueue.isEmpty()) {
                disposalQueue.push(recordId);
            } else {
                sameControlPairStack.push(Pair.onePair(recordId, newlyAddQueue.pop()));
            }
        }
        return true;
    }

    public Pair<Long, Long> pop() {
        // Removes pairs last-in first-out, whereas forEach reads them in push order without
        // removing any.
        return sameControlPairStack.pop();
    }

    public void forEach(BiConsumer<Long, Long> action) {
        sameControlPairStack.forEach(p -> action.accept(p.p1, p.p2));
    }

    public boolean isEmpty() {
        return sameControlPairStack.isEmpty();
    }

    public boolean isCompleted() {
        return newlyAddQueue.isEmpty();
    }
}
