/*
 * Wraps one member of a model dimension for use inside computing scripts, holding its number,
 * owning ScriptDimension and id. The factory picks a dimension-specific subclass and returns it
 * through an audit proxy, while extension-dimension members are built directly. The member's tree
 * node and the dimension's property set are read from MemberReader on first use and kept on the
 * instance. Script property reads, ancestry tests and navigation all work from that node.
 * Navigation arrays are obtained through ScriptCache under a key made from the operation name,
 * dimension number and id.
 */
package kd.fi.bcm.computing;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberAccountNode;
import kd.fi.bcm.computing.member.ScriptMemberCurrencyNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberProcessNode;
import kd.fi.bcm.computing.member.ScriptMemberScenarioNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;

import org.apache.commons.collections.CollectionUtils;
import org.mozilla.javascript.WrappedException;

/**
 * description: 维度成员
 */
public class ScriptMember extends ScriptNode implements ScriptObject {

	/**
	 * Set only by the three-argument constructor; create, the tree lookup, the cache keys and
	 * getOutline all read it, so those paths need it non-null.
	 */
	private ScriptDimension dimension;

	/**
	 * Member id in the model, used for the tree lookup, the cache keys and the identity checks in
	 * isHierarchy.
	 */
	private long id;

	public ScriptMember(String datamodelNum) {
		super(datamodelNum);
	}
	public ScriptDimension getDimension() {
		return dimension;
	}

	public ScriptMember(String number, ScriptDimension dimension, long id) {
		super(number);
		this.dimension = dimension;
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Picks the subclass by matching the dimension number against the DimTypesEnum numbers; for
	 * example, the currency dimension yields ScriptMemberCurrencyNode, and any other dimension
	 * gets a plain ScriptMember. The instance is then handed to AuditLogHelper with the
	 * constructor's parameter types and values, and the returned proxy is cast back to
	 * ScriptMember.
	 */
	public static ScriptMember create(String number, ScriptDimension dimension, long id) {
		ScriptMember member = null;
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimension.number)) {
			member = new ScriptMemberCurrencyNode(number, dimension, id);
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimension.number)) {
			member = new ScriptMemberEntityNode(number, dimension, id);
		} else if (DimTypesEnum.YEAR.getNumber().equals(dimension.number)) {
			member = new ScriptMemberYearNode(number, dimension, id);
		} else if (DimTypesEnum.PERIOD.getNumber().equals(dimension.number)) {
			member = new ScriptMemberPeriodNode(number, dimension, id);
		} else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.number)) {
			member = new ScriptMemberProcessNode(number, dimension, id);
		} else if (DimTypesEnum.SCENARIO.getNumber().equals(dimension.number)) {
			member = new ScriptMemberScenarioNode(number, dimension, id);
		} else if (DimTypesEnum.ACCOUNT.getNumber().equals(dimension.number)) {
			member = new ScriptMemberAccountNode(number, dimension, id);
		} else {
			member = new ScriptMember(number, dimension, id);
		}
		return (ScriptMember) AuditLogHelper.proxyWithAuditEvent(member,
				new Class[] { String.class , ScriptDimension.class, long.class},
				new Object[] { number, dimension, id });
	}

	/**
	 * Extension members skip the audit proxy used by create; the navigation methods call this for
	 * extension nodes so that their results stay extension nodes.
	 */
	public static ScriptMember extCreate(String number, ScriptDimension scriptDimension, Long id, String extendsmodelNumber) {
		return new ScriptMemberExtDimensionNode(number, scriptDimension, id, extendsmodelNumber);
	}

	public static ScriptMember extCreate(String number, ScriptDimension scriptDimension, Long id) {
		return new ScriptMemberExtDimensionNode(number, scriptDimension, id);
	}
	@Override
	public IOutline getOutline() {
		return dimension.getOutline();
	}

	private IDNumberTreeNode _currentNode = null;
	/**当前成员的树节点，首次访问时加载*/
	protected IDNumberTreeNode getIDNumberTreeNode() {
		if(_currentNode == null) {
			IOutline outline = this.getOutline();
			String modelNum = outline.getModelNum();
			// The entity number is derived from the dimension number; if the lookup returns null
			// the field stays null and the next call repeats it.
			_currentNode = this.getIDNumberTreeNode(modelNum, DimEntityNumEnum.getEntieyNumByNumber(this.dimension.number), this.id);
		}
		return _currentNode;
	}

	/**
	 * This implementation derives the entity number from the dimension number again and does not
	 * read entityNum; the node comes from MemberReader by model number and id.
	 */
	protected IDNumberTreeNode getIDNumberTreeNode(String modelNum, String entityNum, Long id) {
		return MemberReader.findMemberById(modelNum, DimEntityNumEnum.getEntieyNumByNumber(this.dimension.number), id);
	}

	private Set<String> _dimensionPropSet = null;
	/**维度属性上下文*/
	private Set<String> getDimensionPropSet() {
		if(_dimensionPropSet == null) {
			IOutline outline = this.getOutline();
			String modelNum = outline.getModelNum();
			// Fetched per model and dimension number; __getUndefinedProperty uses it to decide
			// whether a name is a custom property.
			_dimensionPropSet = MemberReader.getDimensionProp(modelNum, this.dimension.number);
		}
		return _dimensionPropSet;
	}

	/**
	 * Members of different dimensions are never equal; otherwise ScriptNode compares numbers
	 * case-insensitively, so member 'A01' also equals the String "a01".
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ScriptMember) {
			ScriptMember other = ((ScriptMember) obj);
			if(!this.dimension.getNumber().equals(other.dimension.getNumber())) {
				return false;
			}
		}
		return super.equals(obj);
	}
	/**
	 * Members of different dimensions give -1 in either order; otherwise ScriptNode compares
	 * numbers case-insensitively.
	 */
	@Override
	public int scriptCompareTo(Object o) {
		if(o instanceof ScriptMember) {
			ScriptMember other = ((ScriptMember) o);
			if(!this.dimension.getNumber().equals(other.dimension.getNumber())) {
				return -1;
			}
		}
		return super.scriptCompareTo(o);
	}

	/**
	 * Element access with a String key is handled as a property read; any other key type throws a
	 * WrappedException around UnsupportedOperationException.
	 */
	public Object __getUndefinedElement(Object element) {
		if(element instanceof String) {
			return this.__getUndefinedProperty((String) element);
		}
		throw new WrappedException(
				new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, element)));
	}

	/**
	 * Built-in names are answered from the tree node first, then names in the dimension's property
	 * set, then ScriptNode, which answers only 'number' and throws for anything else, blank names
	 * included.
	 */
	@Override
	public Object __getUndefinedProperty(String propertyName) {
		if(propertyName == null || propertyName.trim().isEmpty()) {
			return super.__getUndefinedProperty(propertyName);
		}
		if("longNumber".equals(propertyName)) {
			return this.getIDNumberTreeNode().getLongNumber();
		}
		if("aggOprt".equals(propertyName)) {
			return this.getIDNumberTreeNode().getAggOprt();
		}
		if("name".equals(propertyName)) {
			return this.getIDNumberTreeNode().getName();
		}
		if("storageType".equals(propertyName)) {
			return this.getIDNumberTreeNode().getStorageType().toString();
		}
		// Unlike the other names, this match ignores case; the value is the node's 'datatype'
		// field read as an int.
		if("dataType".equalsIgnoreCase(propertyName)) {
			return this.getIDNumberTreeNode().loadAndConsumerProp("datatype", dyna -> dyna.getInt("datatype"));
		}
		if(getDimensionPropSet().contains(propertyName)) {
			return this.getIDNumberTreeNode().getCustomPropVal(propertyName);
		}
		return super.__getUndefinedProperty(propertyName);
	}

	/**
	 * True when this member's direct parent has the given number, compared case-insensitively,
	 * meaning this member is a child of that one; a root member returns false and a blank number
	 * throws.
	 */
	@KSMethod
	public boolean isChild(String memberNumber) {
		this.checkNumberIsNotNull(memberNumber);
		IDNumberTreeNode parent = this.getIDNumberTreeNode().getParent();
		return parent != null && memberNumber.equalsIgnoreCase(parent.getNumber());
	}

	@KSMethod
	public boolean isChild(ScriptMember scriptMember) {
		return this.isChild(scriptMember.getNumber());
	}

	/**
	 * Walks every ancestor; with chain Root > A > B, B.isDescendant("root") is true, but
	 * B.isDescendant("B") is false because the member itself is not checked.
	 */
	@KSMethod
	public boolean isDescendant(String memberNumber) {
		this.checkNumberIsNotNull(memberNumber);
		IDNumberTreeNode node = this.getIDNumberTreeNode();
		return isDescendantByNumber(node, memberNumber);
	}

	@KSMethod
	public boolean isDescendant(ScriptMember scriptMember) {
		return this.isDescendant(scriptMember.getNumber());
	}
	
	private boolean isDescendantByNumber(IDNumberTreeNode node, String memberNumber) {
		IDNumberTreeNode parent = node.getParent();
		while(parent != null) {
			if(memberNumber.equalsIgnoreCase(parent.getNumber())) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	@KSMethod
	public boolean isBase(String memberNumber) {
		return this.getDimension().isBase(this.getNumber(), memberNumber);
	}

	@KSMethod
	public boolean isBase(ScriptMember scriptMember) {
		return this.isBase(scriptMember.getNumber());
	}

	/**
	 * This form only reports whether this member's own tree node is a leaf.
	 */
	@KSMethod
	public boolean isBase() {
		return this.getIDNumberTreeNode().isLeaf();
	}

	@KSMethod
	public ScriptMember[] children() {
		// The key joins its parts with no separator; dimension X with id 12 gives children_X12.
		return ScriptCache.getCacheOf(
				"children_" + this.getDimension().number + this.id,
				() -> {
					List<IDNumberTreeNode> children = getIDNumberTreeNode().getChildren();
					ScriptMember[] self = returnSelfIfLeafNode(children);
					if(self != null) {
						return self;
					}
					ScriptMember[] scriptMembers = new ScriptMember[children.size()];
					for(int i = 0; i < children.size(); i++) {
						IDNumberTreeNode node = children.get(i);
						if (this instanceof ScriptMemberExtDimensionNode){
							scriptMembers[i] = ScriptMember.extCreate(node.getNumber(), this.dimension, node.getId());
						}else {
							scriptMembers[i] = ScriptMember.create(node.getNumber(), this.dimension, node.getId());
						}
					}
					return scriptMembers;
				});
	}

	/**
	 * Returns the direct parent as a new member of the same dimension, or null for a root.
	 */
	@KSMethod
	public ScriptMember parent() {
		IDNumberTreeNode parent = this.getIDNumberTreeNode().getParent();
		if (parent != null){
			if (this instanceof ScriptMemberExtDimensionNode){
				return ScriptMember.extCreate(parent.getNumber(), this.dimension, parent.getId());
			}else{
				return ScriptMember.create(parent.getNumber(), this.dimension, parent.getId());
			}
		}
		return null;
	}

	@KSMethod
	public ScriptMember[] base() {
		return ScriptCache.getCacheOf(
				"base_" + this.getDimension().number + this.id,
				() -> {
					// getAllChildren is called with 3 here, while descendant and hierarchy call it
					// with no argument; the leaf rule below still applies.
					List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren(3);
					ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
					if(self != null) {
						return self;
					}
					ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
					for(int i = 0; i < leafChildren.size(); i++) {
						IDNumberTreeNode node = leafChildren.get(i);
						if (this instanceof ScriptMemberExtDimensionNode){
							scriptMembers[i] = ScriptMember.extCreate(node.getNumber(), this.dimension, node.getId());
						}else{
							scriptMembers[i] = ScriptMember.create(node.getNumber(), this.dimension, node.getId());
						}
					}
					return scriptMembers;
				});
	}

	/**
	 * Only a leaf with an empty list gets [this]; a non-leaf with an empty list gets null, so the
	 * caller builds an empty array.
	 */
	private ScriptMember[] returnSelfIfLeafNode(List<IDNumberTreeNode> leafChildren) {
		if(CollectionUtils.isEmpty(leafChildren) && this.getIDNumberTreeNode().isLeaf()) {
			return new ScriptMember[] { this};
		}
		return null;
	}

	/**
	 * The array always starts with this member, followed by the nodes from getAllChildren(); a
	 * member with two descendants yields three elements and a leaf yields one.
	 */
	@KSMethod
	public ScriptMember[] hierarchy() {
		return ScriptCache.getCacheOf(
				"hierarchy_" + this.getDimension().number + this.id,
				() -> {
					List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
					ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size() + 1];
					scriptMembers[0] = this;
					for(int i = 0; i < leafChildren.size(); i++) {
						IDNumberTreeNode node = leafChildren.get(i);
						if (this instanceof ScriptMemberExtDimensionNode){
							scriptMembers[i + 1] = ScriptMember.extCreate(node.getNumber(), this.dimension, node.getId());
						}else{
							scriptMembers[i + 1] = ScriptMember.create(node.getNumber(), this.dimension, node.getId());
						}
					}
					return scriptMembers;
				});
	}

	/**
	 * True when the named member is this one or one of its ancestors; memberNumber must be
	 * non-null because indexOf runs before any check.
	 */
	@KSMethod
	public boolean isHierarchy(String memberNumber) {
		int firstExclamationMark = memberNumber.indexOf('!');
		//含'!'的编码交由维度解析成员
		if(firstExclamationMark >= 0) {
			// The dimension resolves the number. A resolved member matches by id or goes through
			// the ancestor walk, and any other result raises a localized ScriptAnalyzeException
			// naming the dimension and the number.
			Object memberObj = this.getDimension().__getUndefinedElement(memberNumber);
			if (memberObj instanceof ScriptMember) {
				ScriptMember member = (ScriptMember) memberObj;
				if (this.id == member.id) {
					return true;
				}
				return this.isDescendant(member);
			}
			throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员:%2$s，请确认该维度成员是否存在。", "ScriptMember_0", "fi-bcm-computing", new Object[0]), this.getDimension().getNumber(), memberNumber));
		}
		if (this.getNumber().equalsIgnoreCase(memberNumber)) {
			return true;
		}
		return this.isDescendant(memberNumber);
	}

	/**
	 * Equal ids match; otherwise the given member's number is looked for among this member's
	 * ancestors.
	 */
	@KSMethod
	public boolean isHierarchy(ScriptMember scriptMember) {
		if (this.id == scriptMember.id) {
			return true;
		}
		return isDescendant(scriptMember);
	}

	/**
	 * All nodes from getAllChildren(), without this member itself, or [this] for a leaf.
	 */
	@KSMethod
	public ScriptMember[] descendant() {
		return ScriptCache.getCacheOf(
				"descendant_" + this.getDimension().number + this.id,
				() -> {
					List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
					ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
					if(self != null) {
						return self;
					}
					ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
					for(int i = 0; i < leafChildren.size(); i++) {
						IDNumberTreeNode node = leafChildren.get(i);
						if (this instanceof ScriptMemberExtDimensionNode){
							scriptMembers[i] = ScriptMember.extCreate(node.getNumber(), this.dimension, node.getId());
						}else{
							scriptMembers[i] = ScriptMember.create(node.getNumber(), this.dimension, node.getId());
						}
					}
					return scriptMembers;
				});
	}

	/**
	 * Rejects null and whitespace-only numbers with a plain RuntimeException before any tree
	 * lookup.
	 */
	private void checkNumberIsNotNull(String number) {
		if(number == null || number.trim().isEmpty()) {
			throw new RuntimeException(String.format("number [%s] can't be null or empty", number));
		}
	}


}
