/*
 * Refreshes rule helper item content from the bundled XML resource bcm/bcm_rulehelperitem.xml.
 * Each child of the root element supplies an fid and an fcontent, which are collected into a map.
 * They are then written to t_bcm_rulehelperitem as a batch of updates stamped with the current
 * time, followed by a fixed catalog id change for one row, all in one transaction. Read errors and
 * database errors both surface as KDBizException, and the result comes from the parent upgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RuleHelpItemUpgradeService extends BcmUpgradeService {
    
    @Override
    public Map<String, Object> upgrade() {

        // Keys are the fid text, so if the XML repeats an fid, the content of the later row wins.
        Map<String, String> map = new HashMap<>();

        SAXReader reader = new SAXReader();
        try (InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream("bcm/bcm_rulehelperitem.xml")) {
            Document document = reader.read(resourceAsStream);
            Element node = document.getRootElement();
            Iterator<Element> iter = node.elementIterator();
            while(iter.hasNext()){
                Element row = iter.next();
                // Each row must contain fid and fcontent children. If one is missing, element()
                // returns null and the resulting exception is rethrown below as a KDBizException.
                String id = row.element("fid").getText();
                String content = row.element("fcontent").getText();
                map.put(id, content);
            }
        } catch (Exception ex) {
            throw new KDBizException(ThrowableHelper.toString(ex));
        }

        if (map.size() > 0) {
            LongUtil.toLongList(map.keySet());
            SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
            updateSql.append("update t_bcm_rulehelperitem set fcontent = ?, fmodifydate = ? where fid = ?");
            List<Object[]> paremList = new ArrayList<>(map.size());
            for (Map.Entry<String, String> ent: map.entrySet()) {
                String content = ent.getValue();
                // The id is converted from text to long to match the numeric fid column. An fid
                // that is not in the table updates nothing.
                paremList.add(new Object[]{ content, TimeServiceHelper.now(), LongUtil.toLong(ent.getKey())});
            }
            if (!paremList.isEmpty()) {
                try (TXHandle tx = TX.required("RuleHelpItemUpgradeService")) {
                    try {
                        DB.executeBatch(BCMConstant.DBROUTE, updateSql.toString(), paremList);
                        // 更改catalogId
                        DB.execute(BCMConstant.DBROUTE, "update t_bcm_rulehelperitem set fcatalogid = 1712257449265731584 where fid = 1712424584646497280");
                    }catch (Exception ex){
                        tx.markRollback();
                        log.error("insert rulehelpitem content error" , ex);
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
        }

        return super.upgrade();
    }
}
