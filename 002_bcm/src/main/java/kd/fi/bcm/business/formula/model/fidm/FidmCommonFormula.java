package kd.fi.bcm.business.formula.model.fidm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * The base of the formulas that read another model's data: the model (show number and cube), its
 * dimensions by short number, the dimensions read whole ("$all", by short number), and how EC, DC
 * and PC currencies resolve per org.
 */
public abstract class FidmCommonFormula extends Formula {

    private String shownumbner;
    private String cube;
    /**
     * May stay null. getNumbersAllCols then keeps the short numbers unchanged.
     */
    private Map<String, String> shortNumber2Num;
    private Map<String, Integer> memberNum2Dseq;
    private final List<String> allCols = new ArrayList<>(4);
    /**
     * Starts FALSE, and the setter takes a primitive, so it never becomes null through this class.
     */
    private Boolean useEcDcPcStr = Boolean.FALSE;
    private MultiKeyMap orgCurrencymap;
    /**
     * Kept in the order added, duplicates included. There is no getter here.
     */
    private final List<String> currencys = new ArrayList<>(4);

    protected FidmCommonFormula(String name) {
        super(name);
    }

    public String getShownumbner() {
        return shownumbner;
    }

    public void setShownumbner(String shownumbner) {
        this.shownumbner = shownumbner;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public Map<String, String> getShortNumber2Num() {
        return shortNumber2Num;
    }

    public void setShortNumber2Num(Map<String, String> shortNumber2Num) {
        this.shortNumber2Num = shortNumber2Num;
    }

    public Map<String, Integer> getMemberNum2Dseq() {
        return memberNum2Dseq;
    }

    public void setMemberNum2Dseq(Map<String, Integer> memberNum2Dseq) {
        this.memberNum2Dseq = memberNum2Dseq;
    }

    /**
     * Reads the dimension (by short number) whole, member by member.
     */
    public void addAllCols(String shortNumber) {
        // The duplicate check is case-sensitive, but getMemberinAllCols ignores case, so "E" and
        // "e" can both be stored.
        if (!allCols.contains(shortNumber)) {
            allCols.add(shortNumber);
        }
    }

    public boolean getMemberinAllCols(String shortNumber) {
        return allCols.stream().anyMatch(c -> c.equalsIgnoreCase(shortNumber));
    }

    /**
     * The dimension numbers of the dimensions read whole.
     */
    public List<String> getNumbersAllCols() {
        List<String> numbers = new ArrayList<>(allCols.size());
        for (String shortNumber : allCols) {
            // A short number without a mapping, or with no map set, is returned unchanged.
            String number = shortNumber2Num == null ? null : shortNumber2Num.get(shortNumber);
            numbers.add(number == null ? shortNumber : number);
        }
        return numbers;
    }

    public Boolean getUseEcDcPcStr() {
        return useEcDcPcStr;
    }

    public void setUseEcDcPcStr(boolean useEcDcPcStr) {
        this.useEcDcPcStr = useEcDcPcStr;
    }

    /**
     * (entity, currency) to the real currency the org's EC, DC or PC stands for.
     */
    public MultiKeyMap getOrgCurrencymap() {
        return orgCurrencymap;
    }

    public void setOrgCurrencymap(MultiKeyMap orgCurrencymap) {
        this.orgCurrencymap = orgCurrencymap;
    }

    public void addCurrency(String[] currency) {
        // A null array throws NullPointerException from Arrays.asList.
        currencys.addAll(Arrays.asList(currency));
    }
}
