// Stand-in for the host platform's form metadata: in the stand-in every form shows the entity of
// its own id.
package kd.bos.form;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
