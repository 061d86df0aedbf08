package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * GetDimAttr("A.1001","name"): an attribute of a dimension member, the second parameter naming it:
 * "number", "name" or "simplename". The member is named by the first parameter as
 * "short number.member", or, when the first parameter references a sheet cell of one member whose
 * number, name and simple name the sheet set (colRowDim), is that cell's member.
 */
public class GetDimAttrCalculate extends AbstractCalculate<GetDimAttrFormula> {

    /** The colRowDim key of each attribute. */
    private static final Map<String, String> ATTR2KEY = new HashMap<>(4);

    static {
        ATTR2KEY.put("number", "dimMemNum");
        ATTR2KEY.put("name", "dimMemName");
        ATTR2KEY.put("simplename", "simplename");
    }

    @Override
    protected void initFormula() {
        // members are read per formula
    }

    @Override
    protected void execCalculate(List<GetDimAttrFormula> formulas) {
        // Read once per batch and shared by every formula in it.
        Map<String, String> shortNumber2Num = AbstractCubeCalculate.shortNumber2Num(_ctx.getCubeNumber());
        for (GetDimAttrFormula f : formulas) {
            // Lower-cased with Locale.ENGLISH so "Name" or "NAME" still match the keys whatever
            // the default locale is. A missing second parameter becomes "", which no key matches,
            // so it is reported as invalid.
            String attr = f.getParamList().size() < 2 ? "" : f.getParamList().get(1).toString().trim().toLowerCase(Locale.ENGLISH);
            String member = f.getParamList().isEmpty() ? "" : f.getParamList().get(0).toString().trim();
            // The attribute is checked first, so a bad attribute is reported even when the member
            // is also bad or the cell's values are present.
            if (!ATTR2KEY.containsKey(attr)) {
                f.setException(invalid(attr));
            } else if (!f.getColRowDim().isEmpty()) {
                // A cell's own number, name and simple name win, and the first parameter is not
                // parsed at all in this case.
                f.fillBack(f.getColRowDim().get(ATTR2KEY.get(attr)));
            } else {
                String[] dimAndMember = AbstractCubeCalculate.dimAndMember(shortNumber2Num, member);
                if (dimAndMember == null) {
                    f.setException(invalid(member));
                    continue;
                }
                QFilter filter = new QFilter("model.number", "=", _ctx.getCubeNumber());
                filter.and("number", "=", dimAndMember[1]);
                // Rows of shared storage type are left out, so only non-shared members with this
                // number are read.
                filter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
                DynamicObjectCollection rows = QueryServiceHelper.query(MemberReader.getEntityNumberByDim(_ctx.getCubeNumber(), dimAndMember[0]),
                        "number, name, simplename", filter.toArray());
                // No matching row fills back null, and of several rows the first is taken.
                // getString(attr) works because the selected fields are named exactly as the
                // attribute keys.
                f.fillBack(rows.isEmpty() ? null : rows.get(0).getString(attr));
            }
        }
    }

    private static InvalidParamException invalid(String param) {
        return new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "GetDimAttrCalculate_0",
                "fi-bcm-business", new Object[0]), param));
    }
}
