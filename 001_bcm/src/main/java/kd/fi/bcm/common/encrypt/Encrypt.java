package kd.fi.bcm.common.encrypt;

/**
 * Encodes a text into a short key of fixed form (the same text always gives the same key).
 */
public interface Encrypt {

    /**
     * Equal texts must always give equal keys.
     */
    String ecode(String text);
}
