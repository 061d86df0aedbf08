// Stand-in for the host platform's resource manager: gives a message's text in the one language
// the stand-in has, the text as the code writes it.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * Key and project are ignored; the platform's looks the text up by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
