// Stand-in for the host platform's value of a template text cell: the template and its data.
package kd.bos.list.column;

import java.util.List;
import java.util.Map;

public class TemplateTextItem {

    private String tem;
    private List<Map<String, Object>> data;

    public String getTem() {
        return tem;
    }

    public void setTem(String tem) {
        this.tem = tem;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
