/*
 * Answers period questions for a model: the dates a period covers in a fiscal year, the previous
 * period or year, what the dynamic members CurrentYear, LastYear, CurrentPeriod and LastPeriod
 * resolve to, and shifting a year and period by offsets. Dates combine the effective and expiry
 * month and day stored on a period member row with the year digits taken from the fiscal-year
 * number. Period order comes from the model's period-dimension leaves, read through MemberReader
 * and sorted by sequence number, then by id. The private periods helper builds that list,
 * optionally dropping adjustment periods, and several public methods take first, last and previous
 * from it. No state is kept between calls.
 */
package kd.fi.bcm.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * 期间工具：财年成员编码形如 FY2024，期间成员以生效月日、失效月日界定其在财年中的起止；
 * 期间顺序为期间维叶子成员按顺序号排列，与前一期间同一生效月份的期间（如十二月的分期间 M_M13）为调整期间
 */
public class PeriodUtils {

    /**
     * Member numbers of the dynamic year and period members; they are compared exactly and
     * case-sensitively.
     */
    private static final String CURRENT_YEAR = "CurrentYear";
    private static final String LAST_YEAR = "LastYear";
    private static final String CURRENT_PERIOD = "CurrentPeriod";
    private static final String LAST_PERIOD = "LastPeriod";

    private PeriodUtils() {
    }

    /**
     * 期间在财年中的起止日期：[起始日, 截止日]
     */
    public static Date[] calcStartAndEndDate(long model, long year, long period) {
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", year).toArray());
        DynamicObject p = queryPeriod(period);
        if (fy == null || p == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), year, period));
        }
        // Only the digits of the fiscal-year number count. For FY2024 with effective 3/1 and
        // expiry 3/31, the result is 2024-03-01 and 2024-03-31, each at midnight in the default
        // time zone.
        int yearNum = yearOf(fy.getString("number"));
        return new Date[]{date(yearNum, p.getInt("effmonth"), p.getInt("effday")), date(yearNum, p.getInt("expmonth"), p.getInt("expday"))};
    }

    /**
     * 期间的最后一天
     */
    public static Date getPeriodLastDate(Long modelId, String yearNum, String periodNum) {
        // The period is matched by model and number. yearNum only supplies the year digits and is
        // not looked up.
        DynamicObject p = QueryServiceHelper.queryOne("bcm_periodmembertree", "expmonth,expday",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", periodNum)});
        if (p == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), yearNum, periodNum));
        }
        return date(yearOf(yearNum), p.getInt("expmonth"), p.getInt("expday"));
    }

    /**
     * Turns the fiscal-year id into its number, then defers to the number-based overload below.
     */
    public static Date getPeriodLastDate(Long yearId, Long periodId) {
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", yearId).toArray());
        if (fy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), yearId, periodId));
        }
        return getPeriodLastDate(fy.getString("number"), periodId);
    }

    /**
     * The period is found by id alone. yearNum must contain digits, e.g. FY2024, or yearOf throws
     * NumberFormatException.
     */
    public static Date getPeriodLastDate(String yearNum, Long periodId) {
        DynamicObject p = queryPeriod(periodId);
        if (p == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), yearNum, periodId));
        }
        return date(yearOf(yearNum), p.getInt("expmonth"), p.getInt("expday"));
    }

    /**
     * 财年起始日、期间起始日、期间截止日
     *
     * @param yearStr 年份，如 2024
     */
    public static Triple<Date, Date, Date> getPeiodStartEndAndYearStartDate(String yearStr, long periodId) {
        DynamicObject p = queryPeriod(periodId);
        if (p == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), yearStr, periodId));
        }
        int year = yearOf(yearStr);
        // The model comes from the period's own row, so the year start follows that same model's
        // period order.
        String modelNum = MemberReader.findModelNumberById(p.getLong("model"));
        // Adjustment periods are included, but only the first leaf in sorted order sets the fiscal
        // year's start.
        List<IDNumberTreeNode> periods = periods(modelNum, true);
        // 1 January is the fallback when the model has no period leaves or the first leaf's row is
        // not found.
        Date yearStart = date(year, 1, 1);
        if (!periods.isEmpty()) {
            DynamicObject first = queryPeriod(periods.get(0).getId());
            if (first != null) {
                yearStart = date(year, first.getInt("effmonth"), first.getInt("effday"));
            }
        }
        return Triple.of(yearStart, date(year, p.getInt("effmonth"), p.getInt("effday")), date(year, p.getInt("expmonth"), p.getInt("expday")));
    }

    /**
     * 日期（月份从 0 起，同 Calendar）
     */
    public static Date getDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, so the result is midnight of that day instead of carrying
        // the current time.
        c.clear();
        // Calendar is lenient by default, so out-of-range values roll over, e.g. month 12 becomes
        // January of the next year.
        c.set(year, month, day);
        return c.getTime();
    }

    /**
     * 日期写成 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        // A new SimpleDateFormat is made for each call, because that class is not thread-safe. The
        // default time zone applies.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 是否第一个期间
     */
    public static boolean isFirstPeriod(String modelNum, String periodNum) {
        // Adjustment periods are left out, so the first regular leaf decides. An empty period list
        // gives false.
        List<IDNumberTreeNode> periods = periods(modelNum, false);
        return !periods.isEmpty() && periods.get(0).getNumber().equals(periodNum);
    }

    /**
     * 本财年内的上一期间；第一个期间没有上一期间
     *
     * @param isIncludeAdjPeriod 是否把调整期间算作上一期间
     */
    public static Optional<String> getLastPeriod(String modelNum, String yearNum, String periodNum, boolean isIncludeAdjPeriod) {
        // An unknown period number has no previous period.
        IDNumberTreeNode current = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
        if (current == IDNumberTreeNode.NotFoundTreeNode) {
            return Optional.empty();
        }
        IDNumberTreeNode last = null;
        // last ends as the latest period that sorts strictly before the current one by (sequence,
        // id), e.g. M02 for M03. When adjustment periods are excluded and the current one is
        // itself an adjustment period, the comparison still uses its own sequence, so the regular
        // period before it is found.
        for (IDNumberTreeNode p : periods(modelNum, isIncludeAdjPeriod)) {
            if (p.getdSeq() < current.getdSeq() || (p.getdSeq() == current.getdSeq() && p.getId() < current.getId())) {
                last = p;
            }
        }
        return last == null ? Optional.empty() : Optional.of(last.getNumber());
    }

    /**
     * 上一期间及其财年：{财年, 期间}；第一个期间取上一财年的最后一个期间，没有上一财年时为 {null, null}
     */
    public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String periodNum, boolean isIncludeAdjPeriod) {
        Optional<String> last = getLastPeriod(modelNum, yearNum, periodNum, isIncludeAdjPeriod);
        if (last.isPresent()) {
            return new String[]{yearNum, last.get()};
        }
        // Reached only when there is no earlier period this year, or the period number is unknown.
        // The previous year's last period in the same sorted list is then taken, e.g. FY2024/M01
        // gives {FY2023, M12}.
        Optional<String> lastYear = getLastYear(modelNum, yearNum);
        List<IDNumberTreeNode> periods = periods(modelNum, isIncludeAdjPeriod);
        if (!lastYear.isPresent() || periods.isEmpty()) {
            return new String[]{null, null};
        }
        return new String[]{lastYear.get(), periods.get(periods.size() - 1).getNumber()};
    }

    /**
     * 上一财年（如 FY2024 的 FY2023）；模型没有该财年成员时为空
     */
    public static Optional<String> getLastYear(String modelNum, String yearNum) {
        // A number that does not end in digits has no previous year.
        if (yearNum == null || !yearNum.matches(".*\\d+")) {
            return Optional.empty();
        }
        // Only the trailing run of digits is decremented and everything before it is kept: FY2024
        // gives FY2023, and FY2000 gives FY1999.
        String digits = yearNum.replaceAll("^.*?(\\d+)$", "$1");
        String last = yearNum.substring(0, yearNum.length() - digits.length()) + (Integer.parseInt(digits) - 1);
        // The candidate counts only if it exists as a fiscal-year member of the model.
        return MemberReader.findFyMemberByNum(modelNum, last) == IDNumberTreeNode.NotFoundTreeNode ? Optional.empty() : Optional.of(last);
    }

    /**
     * 动态财年（CurrentYear、LastYear）转为具体财年；其余成员为空
     */
    public static Optional<String> trans2SpecificFy(String modelNum, String currentYear, String memberNum) {
        // currentYear is returned as given, without checking that it exists.
        if (CURRENT_YEAR.equals(memberNum)) {
            return Optional.ofNullable(currentYear);
        }
        if (LAST_YEAR.equals(memberNum)) {
            return getLastYear(modelNum, currentYear);
        }
        return Optional.empty();
    }

    /**
     * 动态期间（CurrentPeriod、LastPeriod）转为具体期间（LastPeriod 取本财年内的上一期间）；其余成员为空
     */
    public static Optional<String> trans2SpecificPeriod(String modelNum, String currentPeriod, String memberNum, boolean isIncludeAdjPeriod) {
        return trans2SpecificPeriod(modelNum, null, currentPeriod, memberNum, isIncludeAdjPeriod);
    }

    public static Optional<String> trans2SpecificPeriod(String modelNum, String yearNum, String currentPeriod, String memberNum, boolean isIncludeAdjPeriod) {
        if (CURRENT_PERIOD.equals(memberNum)) {
            return Optional.ofNullable(currentPeriod);
        }
        if (LAST_PERIOD.equals(memberNum)) {
            // LastPeriod stays within the current year: for the first period the result is empty,
            // not the previous year's last period.
            return getLastPeriod(modelNum, yearNum, currentPeriod, isIncludeAdjPeriod);
        }
        return Optional.empty();
    }

    /**
     * 从财年、期间偏移若干年、若干期后的 {财年 id, 期间 id}：期间按情景类别移动（月报 1 个月，季报 3 个月，半年报 6 个月，
     * 年报 12 个月，其余 1 期），跨过财年首尾时财年随之进退
     */
    public static Tuple<Long, Long> getPeriodByOffset(long modelId, ScenarioMemberEnum scenario, long yearId, long periodId,
            int yearOffset, int periodOffset) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Adjustment periods are excluded, so offsets count only regular periods.
        List<IDNumberTreeNode> periods = periods(modelNum, false);
        int index = -1;
        // A period id that is not among the regular periods, such as an adjustment period's,
        // leaves index at -1 and is rejected below.
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i).getId() == periodId) {
                index = i;
            }
        }
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);
        if (index < 0 || year == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]), yearId, periodId));
        }
        int step;
        // A null scenario is treated like OTHER. step counts list positions, which equal months
        // only when each regular period covers one month.
        switch (scenario == null ? ScenarioMemberEnum.OTHER : scenario) {
            case QRpt:
                step = 3;
                break;
            case HYRpt:
                step = 6;
                break;
            case YRpt:
                step = 12;
                break;
            default:
                step = 1;
        }
        // With 12 periods, index 10 and a quarterly offset of 1: moved is 13, the year moves by
        // yearOffset + 1, and the target index is 1. floorDiv and floorMod also handle negative
        // offsets: index 1 with a monthly offset of -3 gives moved -2, year -1 and index 10.
        int moved = index + periodOffset * step;
        int yearMoved = yearOffset + Math.floorDiv(moved, periods.size());
        IDNumberTreeNode targetPeriod = periods.get(Math.floorMod(moved, periods.size()));
        // The target year number is built as in getLastYear, from the trailing digits plus
        // yearMoved (FY2024 with -1 gives FY2023), and it must exist in the model.
        String digits = year.getNumber().replaceAll("^.*?(\\d+)$", "$1");
        String targetYearNum = year.getNumber().substring(0, year.getNumber().length() - digits.length()) + (Integer.parseInt(digits) + yearMoved);
        IDNumberTreeNode targetYear = MemberReader.findFyMemberByNum(modelNum, targetYearNum);
        if (targetYear == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间不存在：财年%1$s，期间%2$s。", "PeriodUtils_0", "fi-bcm-common", new Object[0]),
                    targetYearNum, targetPeriod.getNumber()));
        }
        return new Tuple<>(targetYear.getId(), targetPeriod.getId());
    }

    /**
     * 报表取数的 {财年, 期间}：LastPeriod 为情景启用的期间中当前期间的上一期间（当前期间为情景的第一个期间时取上一财年的最后一个），
     * 情景未指定期间时按全部期间；CurrentPeriod 为当前期间；其余照旧。上期无法确定时为 {null, null}
     */
    public static Pair<String, String> trans2SpecificPeriodForReport(String modelNum, String scenarioNum, String currentPeriod, String yearNum, String periodNum) {
        if (CURRENT_PERIOD.equals(periodNum)) {
            return Pair.onePair(yearNum, currentPeriod);
        }
        // Any member other than the two dynamic ones is returned with the given year unchanged.
        if (!LAST_PERIOD.equals(periodNum)) {
            return Pair.onePair(yearNum, periodNum);
        }
        // An empty set, meaning no scenario or no configured periods, makes every period count, as
        // in the branch just below.
        Set<String> scenePeriods = scenePeriods(modelNum, scenarioNum);
        if (scenePeriods.isEmpty()) {
            // Adjustment periods are included here, and the first period of a year falls back to
            // the previous year's last period.
            String[] last = getLastPeriodIncludeYear(modelNum, yearNum, currentPeriod, true);
            return Pair.onePair(last[0], last[1]);
        }
        // Enabled periods kept in model order, adjustment periods included.
        List<String> enabled = new ArrayList<>();
        for (IDNumberTreeNode p : periods(modelNum, true)) {
            if (scenePeriods.contains(p.getNumber())) {
                enabled.add(p.getNumber());
            }
        }
        IDNumberTreeNode current = MemberReader.findPeriodMemberByNum(modelNum, currentPeriod);
        String last = null;
        // Only sequence numbers are compared, so an enabled period with the same sequence as the
        // current one is not treated as earlier. For a scenario that enables M03, M06, M09 and
        // M12, current M06 gives M03, while current M03 finds none and takes the previous year's
        // M12.
        for (IDNumberTreeNode p : periods(modelNum, true)) {
            if (enabled.contains(p.getNumber()) && p.getdSeq() < current.getdSeq()) {
                last = p.getNumber();
            }
        }
        if (last != null) {
            return Pair.onePair(yearNum, last);
        }
        Optional<String> lastYear = getLastYear(modelNum, yearNum);
        if (!lastYear.isPresent() || enabled.isEmpty()) {
            return Pair.onePair(null, null);
        }
        return Pair.onePair(lastYear.get(), enabled.get(enabled.size() - 1));
    }

    /**
     * 情景启用的期间编码
     */
    private static Set<String> scenePeriods(String modelNum, String scenarioNum) {
        // With no scenario there is no query and the set is empty. The linked set keeps query
        // order and drops duplicate and empty numbers.
        Set<String> numbers = new LinkedHashSet<>();
        if (scenarioNum == null || scenarioNum.isEmpty()) {
            return numbers;
        }
        // Each row carries one number from the scenario's multi-valued period field, matched by
        // model number and scenario number.
        QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid.number pnumber",
                new QFilter[]{new QFilter("model.number", "=", modelNum), new QFilter("number", "=", scenarioNum)})
                .forEach(row -> {
                    String number = row.getString("pnumber");
                    if (number != null && !number.isEmpty()) {
                        numbers.add(number);
                    }
                });
        return numbers;
    }

    /**
     * 期间维的叶子成员（不含共享），按顺序号；不含调整期间时去掉与前一期间同一生效月份的期间
     */
    private static List<IDNumberTreeNode> periods(String modelNum, boolean includeAdjPeriod) {
        List<IDNumberTreeNode> leaves = new ArrayList<>();
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(DimEntityNumEnum.PERIOD.getNumber(), modelNum)) {
            if (node.getParent() != null && node.isLeaf() && !node.isShare()) {
                leaves.add(node);
            }
        }
        // Sequence number first, with id breaking ties, so periods with equal sequence numbers
        // keep a fixed order.
        leaves.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq).thenComparing(IDNumberTreeNode::getId));
        if (includeAdjPeriod) {
            return leaves;
        }
        List<IDNumberTreeNode> regular = new ArrayList<>(leaves.size());
        // A leaf counts as an adjustment period when its effective month equals that of the leaf
        // just before it, e.g. M13 after M12, both in December. lastMonth is updated even for
        // dropped leaves, so a whole run in one month is dropped. Leaves without a month are
        // always kept.
        Integer lastMonth = null;
        for (IDNumberTreeNode node : leaves) {
            Object month = node.loadAndConsumerProp("effmonth", row -> row.getInt("effmonth"));
            Integer effMonth = month == null ? null : ((Number) month).intValue();
            if (effMonth == null || !effMonth.equals(lastMonth)) {
                regular.add(node);
            }
            lastMonth = effMonth;
        }
        return regular;
    }

    /**
     * Returns the model id and the effective and expiry month and day, or null when the id is
     * unknown.
     */
    private static DynamicObject queryPeriod(long periodId) {
        return QueryServiceHelper.queryOne("bcm_periodmembertree", "model,effmonth,effday,expmonth,expday",
                new QFilter("id", "=", periodId).toArray());
    }

    /**
     * 财年编码中的年份：FY2024 为 2024
     */
    private static int yearOf(String yearNum) {
        // Every non-digit character is removed, not only a prefix: FY2024 gives 2024. Text with no
        // digits throws NumberFormatException.
        return Integer.parseInt(yearNum.replaceAll("\\D", ""));
    }

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Callers here pass months starting at 1, so they are shifted to Calendar's 0-based
        // months. Public getDate instead expects 0-based input.
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
