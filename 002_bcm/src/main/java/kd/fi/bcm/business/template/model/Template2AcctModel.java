/*
 * Maps template ids to the account numbers each template holds, keeping the templates in insertion
 * order.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.LongUtil;

/**
 * The accounts each template of a model holds, by template id.
 */
public class Template2AcctModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, Set<String>> template2Accts = new LinkedHashMap<>();

    public void putPair(long templateId, Set<String> acctNumbers) {
        // Stores a copy, so later changes to the caller's set don't show here. A null set becomes
        // an empty set, and a repeated id replaces its earlier set.
        template2Accts.put(templateId, acctNumbers == null ? new HashSet<>() : new HashSet<>(acctNumbers));
    }

    /**
     * Drops the given templates.
     */
    public void remove(Object... templateIds) {
        for (Object id : templateIds) {
            // Each id is converted with LongUtil.toLong to match the Long keys.
            template2Accts.remove(LongUtil.toLong(id));
        }
    }

    public Iterator<Map.Entry<Long, Set<String>>> iterator() {
        return template2Accts.entrySet().iterator();
    }
}
