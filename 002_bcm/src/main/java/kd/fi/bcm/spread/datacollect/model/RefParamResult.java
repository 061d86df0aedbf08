/*
 * Holds the reference parameters, float parameters and two string multimaps, glMem2BcmMems and
 * glDimBcmMem2GlMems, gathered for a collection. Each setter merges into the value already held
 * instead of replacing it, so a result can be filled from several sources. The first set stores
 * the passed object itself, so later merges change that caller's map.
 */
package kd.fi.bcm.spread.datacollect.model;

import com.google.common.collect.HashMultimap;

import java.util.Map;
import java.util.Set;

public class RefParamResult {
    private Map<String, Set<String>> refParam;
    private Map<String, Set<String>> floatParam;
    private HashMultimap<String, String> glMem2BcmMems;
    private HashMultimap<String, String> glDimBcmMem2GlMems;

    public RefParamResult() {
    }

    /**
     * floatParam stays null until setFloatParam is called.
     */
    public RefParamResult(Map<String, Set<String>> refParam, HashMultimap<String, String> glMem2BcmMems,
                          HashMultimap<String, String> glDimBcmMem2GlMems) {
        this.refParam = refParam;
        this.glMem2BcmMems = glMem2BcmMems;
        this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
    }

    public Map<String, Set<String>> getRefParam() {
        return refParam;
    }

    /**
     * Merging with putAll replaces the whole set of any key already present; the argument must not
     * be null once a map is held.
     */
    public void setRefParam(Map<String, Set<String>> refParam) {
        if (this.refParam != null) {
            this.refParam.putAll(refParam);
        } else {
            this.refParam = refParam;
        }
    }

    public HashMultimap<String, String> getGlMem2BcmMems() {
        return glMem2BcmMems;
    }

    /**
     * Multimap putAll adds pairs, and a pair already present is kept once.
     */
    public void setGlMem2BcmMems(HashMultimap<String, String> glMem2BcmMems) {
        if (this.glMem2BcmMems != null) {
            this.glMem2BcmMems.putAll(glMem2BcmMems);
        } else {
            this.glMem2BcmMems = glMem2BcmMems;
        }
    }

    public HashMultimap<String, String> getGlDimBcmMem2GlMems() {
        return glDimBcmMem2GlMems;
    }

    public void setGlDimBcmMem2GlMems(HashMultimap<String, String> glDimBcmMem2GlMems) {
        if (this.glDimBcmMem2GlMems != null) {
            this.glDimBcmMem2GlMems.putAll(glDimBcmMem2GlMems);
        } else {
            this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
        }
    }

    public Map<String, Set<String>> getFloatParam() {
        return floatParam;
    }

    public void setFloatParam(Map<String, Set<String>> floatParam) {
        if (this.floatParam != null) {
            this.floatParam.putAll(floatParam);
        } else {
            this.floatParam = floatParam;
        }
    }

    /**
     * Leaves floatParam null, like the three-argument constructor.
     */
    public static RefParamResult success(Map<String, Set<String>> refParam,
                                         HashMultimap<String, String> glMem2BcmMems, HashMultimap<String, String> glDimBcmMem2GlMems) {
        return new RefParamResult(refParam, glMem2BcmMems,glDimBcmMem2GlMems);
    }
}
