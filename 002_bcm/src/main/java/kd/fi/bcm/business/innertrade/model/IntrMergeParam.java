/*
 * Carries the merge coordinates as pairs of id and member number, assigned once in the constructor
 * with no null checks, so any getter returns null when null was passed in.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

/**
 * 内部交易合并参数: the model, scenario, year, period and organisation (each id and number) an
 * intercompany template's data is merged for, and the template.
 */
public class IntrMergeParam implements Serializable {

    /**
     * Fixed serialization version for the Serializable form.
     */
    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> entity;
    /**
     * The template is the only bare id, with no number beside it.
     */
    private final Long templateId;

    public IntrMergeParam(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period,
            Pair<Long, String> entity, Long templateId) {
        this.model = model;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.entity = entity;
        this.templateId = templateId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
