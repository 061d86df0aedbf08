/*
 * Guards formula-driven data collection in consolidation reports. checkGlBookClosing asks the
 * general ledger whether the monthly book behind an entity is closed, using getDimMemMapByNum to
 * turn the entity number into its mapped ledger member; it returns a warning text when the ledger
 * call fails and throws when the book is open. The checkAt* methods and checkDimType each inspect
 * one part of a DimsReq and return an ApiResponseModel, and checkCal chains them so the first
 * failure is returned. acctFormulaPeriodIsTxt reports how a formula declares its period parameter.
 */
package kd.fi.bcm.spread.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DataCollectUtils {

    /**
     * Returns null when no check applies or the book is closed, a warning string when the ledger
     * service throws, and throws KDBizException when the book is still open; the check runs only
     * when the model parameter CM042 is off and the scenario, year and period look like monthly
     * members.
     */
    public static String checkGlBookClosing(Long modelId,String org,String scenario,String year,String period){
        boolean beforeClosingConfig = ConfigServiceHelper.getBoolParam(modelId, "CM042");
        boolean isMonth = "MRpt".equals(scenario)
                && year != null && year.startsWith("FY")
                && period != null && period.startsWith("M_M");
        if(!beforeClosingConfig && isMonth){
            // Falls back to the org number itself when no mapping row exists, because
            // getDimMemMapByNum seeds its result with each input mapped to itself.
            Map<String, String> dimMemMapByNum = getDimMemMapByNum(modelId, Collections.singletonList(org), "Entity");
            // Strips the member prefixes the ledger call is not given: the year keeps the text
            // after "FY", and a period such as "M_M05" becomes "05".
            year = year.substring(2);
            period = period.substring(3);
            boolean bookClose = true;

            // A failure of the ledger service is turned into a returned message instead of
            // blocking collection.
            try{
                bookClose  = (Boolean) DispatchServiceHelper.
                        invokeBizService("fi", "gl",
                                "GLAccountBookService", "isAccountBookClose",
                                new Object[]{dimMemMapByNum.get(org), null, year, period});
            }catch (Exception e){
                String mes =ThrowableHelper.generatekernelMessageInfo(e, 10);
                return String.format(
                        ResManager.loadKDString("总账接口异常, 跳过结账校验 : %s", "DataCollectedNewPlugin_34",
                                "fi-bcm-business", new Object[0]),mes);
            }
            if(!bookClose){
                throw new KDBizException(ResManager.loadKDString("总账未结账，不允许公式取数。", "AbstractMultiReportPlugin_845", "fi-bcm-formplugin",
                        new Object[0]));
            }
        }
        return null;
    }



    /**
     * Passes when checks are disabled, the area is not saved by dimension, or no audit member is
     * set; any audit member other than EntityInput fails.
     */
    public static ApiResponseModel checkAtIsEntityInput(boolean unCheck,boolean isSaveByDim, DimsReq dimsReq){
        if(unCheck ||!isSaveByDim){
            return new ApiResponseModel();
        }
        String audit = dimsReq.getAudit();
        if (audit != null) {
            if(!"EntityInput".equals(audit)){
                return new ApiResponseModel(false,
                        ResManager.loadKDString("只有审计线索的成员为数据输入 有维度区域才能执行公式取数！","DataCollectUtils_1","fi-bcm-business",
                                new Object[0]));
            }
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkAtProcess(boolean unCheck,boolean isSaveByDim, DimsReq dimsReq){
        if(unCheck ||!isSaveByDim){
            return new ApiResponseModel();
        }
        String process = dimsReq.getProcess();
        // A null process passes, as only a set member other than EIRpt is rejected.
        if(process != null && !"EIRpt".equals(process)){
            return new ApiResponseModel(false,
                    ResManager.loadKDString("只有过程的成员为EIRpt 有维度区域才能执行公式取数！","DataCollectUtils_2","fi-bcm-business",
                            new Object[0]));
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkAtCurrency(boolean unCheck,boolean isSaveByDim, DimsReq dimsReq){
        if(unCheck ||!isSaveByDim){
            return new ApiResponseModel();
        }

        Long orgId = dimsReq.getOrgId();
        String orgNum = dimsReq.getOrgNum();
        Long yearId = dimsReq.getYearId();
        Long periodId = dimsReq.getPeriodId();
        Long sceneId = dimsReq.getSceneId();
        String currency = dimsReq.getCurrency();
        // Without automatic conversion for this scenario, year, period and org the currency is not
        // checked.
        boolean autoConvert = ExchangeQueryHelper.getAutoConvert(dimsReq.getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId));
        if(!autoConvert){
            return new ApiResponseModel();
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
        // The currencies EC and DC and the org's own currency from its entity member tree pass;
        // any other set currency fails.
        if(currency != null
                && !"EC".equals(currency)
                && !"DC".equals(currency)
                && !currency.equals(dy.getString("currency.number"))){
            return new ApiResponseModel(false,
                    ResManager.loadKDString("有维度区域折算币不能执行公式取数！","DataCollectUtils_3","fi-bcm-business",
                            new Object[0]));
        }
        return new ApiResponseModel();
    }

    /**
     * Members not found in the cube pass; the first found member that is not a leaf or has label
     * storage type stops the loop with a failure.
     */
    public static ApiResponseModel checkAtUserDefine(boolean unCheck,boolean isSaveByDim, DimsReq dimsReq){
        Map<String, String> userDefineDim2Mem = dimsReq.getUserDefineDim2Mem();
        if(unCheck ||!isSaveByDim || userDefineDim2Mem == null || userDefineDim2Mem.isEmpty()){
            return new ApiResponseModel();
        }
        for(Map.Entry<String,String> dim2mem : userDefineDim2Mem.entrySet()){
            IDNumberTreeNode node =
                    MemberReader.findMemberByNumber(dimsReq.getCube(), dim2mem.getKey(), dim2mem.getValue());
            if(node != null &&( !node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))){
                return new ApiResponseModel(false,
                        ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，有维度区域不允许公式取数！","DataCollectUtils_4","fi-bcm-business",
                                new Object[0]));

            }
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkDimType(boolean unCheck,boolean isSaveByDim,DimsReq dimsReq){
        Map<String, String> dim2mem = dimsReq.getDim2mem();
        // Read before the early return, so the parameter is queried even when the check is
        // skipped.
        boolean config043 = ConfigServiceHelper.getBoolParam(dimsReq.getModelId(), "CM043");
        if(unCheck ||!isSaveByDim || dim2mem == null || dim2mem.isEmpty() ){
            return new ApiResponseModel();
        }
        for(Map.Entry<String,String> dimMem : dim2mem.entrySet()){
            String dimNum = dimMem.getKey();
            String memNum = dimMem.getValue();
            // With CM043 on, the MyCompany member of the MYCOMPANY dimension is allowed without
            // the leaf and label test.
            if (config043 && DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum) && "MyCompany".equals(memNum)) {
                continue;
            }
            IDNumberTreeNode member =
                    MemberReader.findMemberByNumber(dimsReq.getCube(), dimNum, memNum);
            if(member != null &&( !member.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))){
                return new ApiResponseModel(false,
                        String.format(ResManager.loadKDString("视点页面维中%s为非明细成员或标签类成员，有维度区域不允许公式取数！",
                                "DataCollectUtils_5","fi-bcm-business",
                                new Object[0]),dimNum));

            }
        }
        return new ApiResponseModel();

    }

    /**
     * Runs the currency, audit, process, user-defined and viewpoint dimension checks in that order
     * and returns the first failure or the last success. Each check receives !unCheck, so with
     * unCheck false every check returns success at once, and the checks only run when unCheck is
     * true and isSaveByDim holds.
     */
    public static ApiResponseModel checkCal(boolean unCheck,boolean isSaveByDim, DimsReq dimsReq){
        ApiResponseModel validateResult =
                checkAtCurrency(!unCheck,isSaveByDim, dimsReq);
        if (validateResult.isSuccess()) {
            validateResult = checkAtIsEntityInput(!unCheck,isSaveByDim, dimsReq);
            if (validateResult.isSuccess()) {
                validateResult = checkAtProcess(!unCheck,isSaveByDim, dimsReq);
                if (validateResult.isSuccess()) {
                    validateResult = checkAtUserDefine(!unCheck,isSaveByDim, dimsReq);
                    if (validateResult.isSuccess()) {
                        validateResult = checkDimType(!unCheck,isSaveByDim, dimsReq);
                    }
                }
            }
        }
        return validateResult;
    }

    /**
     * Maps each member number to its assistant member from bcm_membermapentity rows for the model
     * and the dimension numbered entityNum; members without a row map to themselves. Duplicate
     * input numbers keep one key, and when several rows share a member the last loaded one wins.
     * Example: inputs A and B with one row A to X give {A=X, B=B}.
     */
    public static Map<String, String> getDimMemMapByNum(Long modelId, Collection<String> mems, String entityNum) {
        Map<String, String> result = mems.stream().collect(Collectors.toMap(e -> e, e -> e, (v1, v2) -> v1));
        Long entityDimId =
                MemberReader.getDimensionIdByNum(modelId, entityNum);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bcmdim", "=", entityDimId);
        qFilter.and("bcmmember", "in", mems);
        DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
                "bcmmember,  asstmember", qFilter.toArray());
        if (memberDims.length == 0) {
            return result;
        }
        for (DynamicObject memberDim : memberDims) {
            result.put(memberDim.getString("bcmmember"), memberDim.getString("asstmember"));
        }
        return result;
    }

    /**
     * Looks up the formula by number and checks only the first parameter numbered "period";
     * returns true when its type is "textfield" and false when there is no such parameter.
     */
    public static boolean acctFormulaPeriodIsTxt(String formulaNum){
        Formula formulaByNumber =
                ResourcesLoaderUtil.getFormulaByNumber(formulaNum);
        for (Map<String, Object> param : formulaByNumber.getParam()) {
            if ("period".equals(param.get("number"))) {
                return param.get("type").equals("textfield");
            }
        }
        return false;
    }
}
