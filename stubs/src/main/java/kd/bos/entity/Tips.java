// Stand-in for the host platform's tip of a control: its type, whether shown, and its text.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private final String type;
    private final String showType;
    private LocaleString content;

    public Tips(String type, String showType) {
        this.type = type;
        this.showType = showType;
    }

    public String getType() {
        return type;
    }

    public String getShowType() {
        return showType;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
