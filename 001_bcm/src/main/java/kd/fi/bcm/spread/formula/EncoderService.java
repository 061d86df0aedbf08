package kd.fi.bcm.spread.formula;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the codes that stand for function calls and references in an encoded formula: "_F1",
 * "_F2", ... unique within one service, and names the formula calculation engine can hold values under.
 */
public class EncoderService {

    /**
     * The counter is atomic, so codes stay unique when one service is shared by several threads.
     * The first code is "_F1".
     */
    private final AtomicInteger seq = new AtomicInteger();

    public String getCode() {
        return "_F" + seq.incrementAndGet();
    }
}
