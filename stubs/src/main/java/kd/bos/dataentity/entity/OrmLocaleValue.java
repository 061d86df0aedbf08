// Stand-in for the host platform's multi-language field value of the data layer: texts by locale,
// read in the request's locale.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
