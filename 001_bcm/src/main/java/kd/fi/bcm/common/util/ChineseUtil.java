/*
 * Classifies characters as Chinese punctuation.
 */
package kd.fi.bcm.common.util;

/**
 * 中文字符
 */
public class ChineseUtil {

    private ChineseUtil() {
    }

    /**
     * 是否中文（全角）标点，如 ，。；：“”‘’（）【】《》、？！
     */
    public static boolean isChinesePunctuation(char c) {
        // Matches by whole Unicode block, so ASCII ',' is false while '，', '。' and '“' are true;
        // every character of these five blocks counts, fullwidth letters and digits included.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || block == Character.UnicodeBlock.VERTICAL_FORMS;
    }
}
