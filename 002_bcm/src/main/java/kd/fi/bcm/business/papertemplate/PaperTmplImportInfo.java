/*
 * Immutable result of importing one template; the three-argument constructor records a success and
 * the four-argument one a failure with its message, which toString shows.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * One template of an import: its number, name and version, and why it failed (null when it did
 * not).
 */
public class PaperTmplImportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String versionNumber;
    private final String failMsg;

    public PaperTmplImportInfo(String number, String name, String versionNumber) {
        this(number, name, versionNumber, null);
    }

    public PaperTmplImportInfo(String number, String name, String versionNumber, String failMsg) {
        this.number = number;
        this.name = name;
        this.versionNumber = versionNumber;
        this.failMsg = failMsg;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Number, name and version are joined by spaces, with ": message" added only on failure;
        // e.g. T01, Cash, V1 and "dup" give "T01 Cash V1: dup", and a null field prints as "null".
        return failMsg == null ? String.format("%s %s %s", number, name, versionNumber)
                : String.format("%s %s %s: %s", number, name, versionNumber, failMsg);
    }
}
