// Stand-in for the host platform's list column shown through a text template.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class TemplateTextListColumn {

    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private ListColumnContext context;
    private Tips ctlTips;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public ListColumnContext getContext() {
        return context;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
