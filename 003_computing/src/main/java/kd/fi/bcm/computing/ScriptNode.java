/*
 * Base for script-visible dimension and member objects, holding a number that equality, ordering
 * and toString all use. Equality and ordering ignore case and also accept plain Strings.
 * Subclasses supply the outline, which checkIsExtDimension uses to validate extension dimension
 * numbers, and the only script property answered here is 'number'.
 */
package kd.fi.bcm.computing;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;

import org.mozilla.javascript.WrappedException;

/**
 * @Description 脚本节点基础类
 */
@KSObject
abstract class ScriptNode implements ScriptComparable, ScriptObject {
	/**成员或维度的number结构*/
    protected String number;

    protected ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    protected abstract IOutline getOutline();

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // Only the exact name 'number' is answered; every other name, including null and empty,
        // throws a WrappedException around UnsupportedOperationException.
        if (propertyName != null && !propertyName.isEmpty() && propertyName.equals("number")) {
            return this.number;
        }
        throw new WrappedException(
                new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, propertyName)));
    }

    /**
     * Accepts another node or a String, so a node numbered 'Acc01' equals "ACC01"; any other type,
     * null included, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        String other;
        if(obj instanceof ScriptNode) {
            other = ((ScriptNode) obj).number;
        } else if(obj instanceof String) {
            other = (String) obj;
        } else {
            return false;
        }
        return this.number.equalsIgnoreCase(other);
    }

    /**
     * Non-node, non-String arguments always give -1; otherwise compareToIgnoreCase decides.
     */
    public int scriptCompareTo(Object o) {
        String other;
        if(o instanceof ScriptNode) {
            other = ((ScriptNode) o).number;
        } else if(o instanceof String) {
            other = (String) o;
        } else {
            return -1;
        }
        return this.number.compareToIgnoreCase(other);
    }

    @Override
    public String toString() {
        return this.number;
    }

    /**
     * @Description 校验编码是否属于计算上下文中的扩展维度编码，不属于或无法获取时抛出异常
     * @param number
     * @return Boolean
     */
    public Boolean checkIsExtDimension(String number) {
        // Never returns false: a null set from the computing context and a number outside it both
        // throw a wrapped ScriptAnalyzeException.
        Set<String> extendNumbers = getOutline().getComputingContext().getExtendNumbers();
        if(extendNumbers == null) {
            throw new WrappedException(
                    new ScriptAnalyzeException(ResManager.loadKDString("获取拓展维度字段失败", "ScriptMember_1", "fi-bcm-computing", new Object[0])));
        }else if(!extendNumbers.contains(number)) {
        	// An extension member names its dimension's number in the message; any other node
        	// names its own number.
        	String showNumber = this.getNumber();
        	if (this instanceof ScriptMemberExtDimensionNode) {
        		showNumber = ((ScriptMemberExtDimensionNode) this).getDimension().number;
            }
            throw new WrappedException(new ScriptAnalyzeException(String.format(
                    ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing", new Object[0]), showNumber, number)));
        }
        return true;
    }

}
