/*
 * Collects message suppliers and runs them against one object. doValidate first hands the data to
 * the shared InvValidator, then calls each supplier in insertion order and keeps only the non-null
 * messages.
 */
package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class InvValidateHelper<T> {

    private final List<Supplier<String>> vlidators = new ArrayList<>();
    private final InvValidator<T> validator;

    public InvValidateHelper(InvValidator<T> validator) {
        this.validator = validator;
    }

    public InvValidateHelper<T> add(Supplier<String> func) {
        this.vlidators.add(func);
        return this;
    }

    public List<String> doValidate(T data) {
        this.validator.setEntity(data);
        // An empty helper returns an empty list, and a supplier returning null counts as passed.
        // setEntity runs first, so any supplier reading from the validator sees this data.
        return this.vlidators.stream().map(i -> i.get())
                             .filter(Objects::nonNull)
                             .collect(Collectors.toList());
    }

}
