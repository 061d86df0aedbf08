// Stand-in for the host platform's ExportWriterFormat: the layout of an import/export sheet as the
// metadata service describes a form (the columns, by field key in order; each column's settings -
// DisplayName, DataKey (the keys of a referenced object written, in order), InputType (the options
// of a combo), propName...; fields spread over several columns (flexColumn, with their titles and
// descriptions); and the layouts of the form's entries (next), each named by its entry key).
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {

    public String name;
    public List<String> fields = new ArrayList<>();
    public Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    public Map<String, List<String>> flexColumn = new LinkedHashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new LinkedHashMap<>();
    public Map<String, List<String>> flexColumnDesc = new LinkedHashMap<>();
    public List<ExportWriterFormat> next = new ArrayList<>();
}
