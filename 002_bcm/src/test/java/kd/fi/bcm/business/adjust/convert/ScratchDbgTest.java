package kd.fi.bcm.business.adjust.convert;
import org.junit.jupiter.api.Test;
import host.Start;
import kd.fi.bcm.business.convert.query.*;
class ScratchDbgTest {
    @Test
    void t() {
        Start.boot(AdjustConvertTest.DATA);
        BaseData bd = new BaseData(1L, 7001L, 5001L, 6002L);
        RateModel rm = ExchangeQueryHelper.getRateData(bd, 1002L, "USD", "CNY");
        System.out.println("RM " + rm + " " + rm.getPeriodendRate() + " " + rm.isMultiply());
        kd.fi.bcm.common.cache.IDNumberTreeNode a = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber("M1","Account","Cash"); System.out.println("ACC " + a.getProperty("exchange") + " " + a.getProperty("entryrate")+ " " + a.getProperty("drcrdirect"));
        kd.fi.bcm.common.cache.IDNumberTreeNode c = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber("M1","ChangeType","EOP"); System.out.println("CT " + c.getProperty("changeway"));
 System.out.println(kd.bos.servicehelper.QueryServiceHelper.query("bcm_exchagerate", "id,source.number,target.number,periodend,scene,fy,period,entity", null));
    }
}
