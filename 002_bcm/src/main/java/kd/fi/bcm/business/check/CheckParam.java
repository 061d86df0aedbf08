package kd.fi.bcm.business.check;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;

/**
 * What an intercompany reconciliation (对账) is asked to do: the model, scenario, year and period,
 * the organization reconciled (a company, or a merge organization whose companies are reconciled
 * with each other), the currency of the check (none: each pair in its common parent's currency),
 * the counter companies chosen (none: all), whether eliminations are generated, and options by
 * name. It also counts the steps a run passes, for its progress.
 */
public class CheckParam {

    private final Pair<Long, String> model;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> entity;
    private final Pair<Long, String> currency;
    /**
     * Null until setIcNumbers is called.
     */
    private String[] icNumbers;
    /**
     * Eliminations are generated unless switched off.
     */
    private boolean generateElim = true;
    private CheckCreateTypeEnum createTypeEnum = CheckCreateTypeEnum.CHECK_CREATE;
    private final Map<String, Object> options = new HashMap<>(8);
    private int step = 0;

    public CheckParam(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period,
            Pair<Long, String> entity, Pair<Long, String> currency) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        // A missing pair, or a pair whose number is null or empty, becomes null. For example (5,
        // "") gives null, so each pair is then checked in its own currency.
        this.currency = currency == null || currency.p2 == null || currency.p2.isEmpty() ? null : currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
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

    /** The currency the check is made in; null when each pair is checked in its own. */
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public String[] getIcNumbers() {
        return icNumbers;
    }

    public void setIcNumbers(String[] icNumbers) {
        this.icNumbers = icNumbers;
    }

    public boolean isGenerateElim() {
        return generateElim;
    }

    public void setGenerateElim(boolean generateElim) {
        this.generateElim = generateElim;
    }

    public CheckCreateTypeEnum getCreateTypeEnum() {
        return createTypeEnum;
    }

    public Object get(String key) {
        // Options read by name, such as "checkRecordIds" and "checkExecuteType"; a name never put
        // gives null.
        return options.get(key);
    }

    public void put(String key, Object value) {
        options.put(key, value);
    }

    /** Marks one more step of the run passed. */
    public void stepCount() {
        // The count starts at 0 and only goes up.
        step++;
    }
}
