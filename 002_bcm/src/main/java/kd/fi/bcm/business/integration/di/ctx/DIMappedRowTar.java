package kd.fi.bcm.business.integration.di.ctx;

/**
 * The target side of a combined member mapping on one target dimension: the member it gives.
 */
public class DIMappedRowTar {

    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // For example, key k with value v reads as "k=v".
        return key + "=" + value;
    }
}
