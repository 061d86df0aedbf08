/*
 * Supplies variable values to the script engine for one outline. It checks the reserved builtin
 * name, then the caller's args, then dimension, member and extension-dimension names of the model.
 * The constructor creates an audit-proxied ScriptBuiltin and hands it to the outline through
 * setBuiltin. Short dimension numbers are mapped to full numbers through a map loaded once per
 * instance, and names no step resolves end in a localized ScriptAnalyzeException.
 */
package kd.fi.bcm.computing;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.script.VarProvider;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

public class VarProviderImpl implements VarProvider {
	
	private final OlapConnection olapConn;

	private final Map<String, Object> args;
	
	private final IOutline outline;
	
	private final ScriptBuiltin builtin;

	/**
	 * Reserved name that selects the model's extension dimension and sets the last flag passed to
	 * ScriptDimension.create.
	 */
	private static final String XDM = "XDM";
	
	public VarProviderImpl(OlapConnection olapConn, Map<String, Object> args, IOutline outline) {
		super();
		this.olapConn = olapConn;
		this.args = args;
		this.outline = outline;
		builtin = (ScriptBuiltin) AuditLogHelper.proxyWithAuditEvent(new ScriptBuiltin(olapConn, args, outline),
				new Class[] { OlapConnection.class, Map.class, IOutline.class },
				new Object[] { olapConn, args, outline });
		outline.setBuiltin(builtin);
	}
	@Override
	public Object get(String name, Object p1) {

		// A null name and any name no step resolves both reach the exception below.
		if (name != null) {
			if ("__builtin__".equals(name)) {
				return builtin;
			}

			// A key mapped to null counts as absent here and falls through to the node lookup,
			// unlike in ScriptObjectBindings.
			Object argValue = this.args.get(name);
			if (argValue != null) {
				if (argValue instanceof String) {
					if (((String) argValue).length() > 1 && ((String) argValue).startsWith("\"")
							&& ((String) argValue).endsWith("\"")) {
						// A quoted value such as "Q1" with its quotes is returned as the literal
						// Q1.
						return ((String) argValue).substring(1, ((String) argValue).length() - 1);
					} else {
						return this.tryGetNode((String) argValue) != null ? this.tryGetNode((String) argValue) : argValue;
					}
				}
				return argValue;
			}
			Object node = tryGetNode(name);
			if (node != null) {
				return node;
			}
		}
		throw new WrappedException(
				new ScriptAnalyzeException(String.format(ResManager.loadKDString("不存在编码为 %s 的维度或成员，请检查后重试",
						"VarProviderImpl_0", "fi-bcm-computing", new Object[0]), name)));
	}

	/**
	 * Short number to full number for the model's dimensions, loaded on the first tryGetNode call
	 * and kept for this provider's life.
	 */
	private Map<String, String> shortNumber2NumberMap = null;

	private Object tryGetNode(String name) {
		Boolean isExtendFlag = Boolean.FALSE;
		if(shortNumber2NumberMap == null) {
			shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		}
		String number = shortNumber2NumberMap.get(name);
		// A name that is not a short number is matched against the extension dimension's short
		// number or XDM, then against the context's extension numbers; otherwise it is used as is.
		if (number == null) {
			DynamicObject extendDyo = getExtendByModelNum();
			if (extendDyo != null &&
					(name.equals(extendDyo.getString("shortnumber")) //扩展维度简码
					|| XDM.equals(name))) //X+维度汇总层级
			{
				number = extendDyo.getString("number");
				isExtendFlag = true;
			}else if (outline.getComputingContext().getExtendNumbers().contains(name)) { //扩展维度编码
				number = name;
				isExtendFlag = true;
			}else {
				number = name;
			}
		}
		// A name like 'A.B' or 'A@B' splits into two parts and is looked up, while a plain name
		// that is not a full dimension number skips the lookup, yields null and makes get throw.
		OutlineNode node = null;
		ExtOutlineNode extNode = null;
		try {
			//扩展维度走扩展节点查找，其余仅在可能是维度或成员时查找节点
			if (isExtendFlag){
				extNode = outline.tryGetExtendNode(number);
			} else if(number.split("[.@]").length> 1 || shortNumber2NumberMap.containsValue(number)){
				//包含'.'或'@'符号的，不可能是维度但可能是成员或节点
				node = this.outline.tryGetNode(number);
			}
		} catch (RhinoException e) {
			// Rhino exceptions pass through unchanged, and any other failure is wrapped in
			// WrappedException.
			throw e;
		} catch (Exception e) {
			throw new WrappedException(e);
		}
		if (node != null) {
			if (MetadataTypes.Dimension == node.getNodeType()) {
				return ScriptDimension.create(number, olapConn, outline);
			} else if (MetadataTypes.Member == node.getNodeType()) {
				return new AggPair(number, null);
			} else {
				return null;
			}
		}else if (extNode != null){
			// Extension nodes become a ScriptDimension with the extension flag true; the last flag
			// is true only when the name given was XDM.
			return ScriptDimension.create(number, olapConn, outline, true, XDM.equals(name));
		}else {
			return null;
		}
	}

	/**
	 * Finds the model id, then the model's dimension of the extension entity type; if there is
	 * none the result is null. It runs again for each name missing from the short-number map.
	 */
	private DynamicObject getExtendByModelNum(){
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		Long dimId =MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.EXTENDS.getNumber());
		return dimId == null ? null: MemberReader.getDimensionDynById(dimId);
	}
}
