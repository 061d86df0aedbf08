// Stand-in for the host platform's event before a list creates its columns: the columns, which
// plugins may add to.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

public class BeforeCreateListColumnsArgs {

    private final List<Object> listColumns = new ArrayList<>();

    public List<Object> getListColumns() {
        return listColumns;
    }
}
