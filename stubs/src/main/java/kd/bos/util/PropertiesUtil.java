// Stand-in for the host platform's properties helper; the program reads resources through its class.
package kd.bos.util;

public class PropertiesUtil {

    private PropertiesUtil() {
    }
}
