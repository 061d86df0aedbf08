// Stand-in for the general ledger's account book service (registered as GLAccountBookService):
// whether the books of the org (of the book type, every book type when none is given) are closed
// for the period - a book is closed for the periods before its current period (gl_accountbook's
// curperiod, "yyyypp" as the ledger numbers periods).
package kd.bos.service.gl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBookServiceImpl {

    public Boolean isAccountBookClose(String orgNumber, String bookType, String yearNum, String periodNum) {
        QFilter filter = new QFilter("org.number", QCP.equals, orgNumber);
        if (bookType != null) {
            filter.and(new QFilter("bookstype.number", QCP.equals, bookType));
        }
        String period = yearNum + periodNum;
        boolean any = false;
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "curperiod", filter.toArray())) {
            any = true;
            String current = book.getString("curperiod");
            if (current == null || current.compareTo(period) <= 0) {
                return Boolean.FALSE;
            }
        }
        return any;
    }
}
