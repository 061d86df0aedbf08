/*
 * Script bindings that resolve names lazily: the caller's args first, then an outline lookup that
 * turns a dimension into a ScriptDimension and a member into an AggPair with a null second part.
 * The plain SimpleBindings map is used last. containsKey also checks a small cache, filled as
 * names resolve.
 */
package kd.fi.bcm.computing;

import java.util.Map;

import javax.script.SimpleBindings;

import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

public class ScriptObjectBindings extends SimpleBindings {

	private final OlapConnection olapConn;

	private final Map<String, Object> args;
	
	private final IOutline outline;
	
	public ScriptObjectBindings(OlapConnection olapConn, Map<String, Object> args, IOutline outline) {
		super();
		this.olapConn = olapConn;
		this.args = args;
		this.outline = outline;
	}
	

	public OlapConnection getOlapConn() {
		return olapConn;
	}

	public Map<String, Object> getArgs() {
		return args;
	}

	public IOutline getOutline() {
		return outline;
	}


	/**
	 * Constructed with 200; only containsKey reads it, while get and containsKey both add resolved
	 * entries.
	 */
	private final BindingsCache<String, Object> mapperCache = new BindingsCache<>(200);

	/**
	 * Non-String keys are reported absent; a null key is passed on and ends at the SimpleBindings
	 * check.
	 */
	public boolean containsKey(Object key) {
		return (key == null || key instanceof String) && this.contains((String) key);
	}

	private boolean contains(String key) {
		if (key != null) {
			if (args != null && args.containsKey(key)) {
				return true;
			}

			if (mapperCache.containsKey(key)) {
				return true;
			}

			Object node = tryGetNode(key);
			if (node != null) {
				mapperCache.put(key, node);
				return true;
			}
		}
		return super.containsKey(key);
	}

	public Object get(Object key) {
		if (key instanceof String) {
			return this.getByString((String) key);
		}

		return null;
	}

	private Object getByString(String name) {
		if (args != null && args.containsKey(name)) {
			Object argValue = args.get(name);
			if (argValue instanceof String) {
				// A quoted arg is a literal, so the value "Q1" with its quotes yields Q1. Any
				// other String is tried as an outline name, and the node is returned if found,
				// else the String itself.
				if (((String) argValue).length() > 1 && ((String) argValue).startsWith("\"") && ((String) argValue).endsWith("\"")) {
					return ((String) argValue).substring(1, ((String) argValue).length() - 1);
				} else {
					return this.tryGetNode((String) argValue) != null ? this.tryGetNode((String) argValue) : argValue;
				}
			} else if (argValue != null) {
				// Only non-String values are cached; a key mapped to null returns null here rather
				// than reaching the outline lookup.
				mapperCache.put(name, argValue);
			}
			return argValue;
		}
		Object node = tryGetNode(name);
		if (node != null) {
			mapperCache.put(name, node);
			return node;
		}

		return super.get(name);
	}

	private Object tryGetNode(String name) {
		OutlineNode node = this.outline.tryGetNode(name);
		if (node != null) {
			if (MetadataTypes.Dimension == node.getNodeType()) {
				return ScriptDimension.create(name, olapConn, outline);
			} else if (MetadataTypes.Member == node.getNodeType()) {
				return new AggPair(name, null);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
