/*
 * Works out which dimension members a spreadsheet cell stands for, and turns them into tooltip
 * text for ordinary cells and for cells in an extension-model area. Page and viewpoint members
 * fill a base map first. The cell's own user-object members, or those of float-dimension cells in
 * the same row, then override it per dimension. Dynamic tokens such as CurrentPeriod, LastPeriod,
 * LastYear and the DC/EC currencies are then replaced with concrete members using the model number
 * and the runtime params. The entity may also be swapped for its parent-son number. Two small
 * queries resolve an entity member id by model id or by model number.
 */
package kd.fi.bcm.spread.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Holds only static methods and no fields, so each call works from its arguments and the data it
 * queries.
 */
public class SpreadMemberUtil {

    /**
     * 根据维度类型获取对应的维度信息
     *
     * @param dimType
     * @param list    Spread所有的维度信息
     * @return
     */
    public static IDimension getDimensionInAllDomain(DimTypesEnum dimType, List<IDimension> list) {
        // Linear scan that returns the first dimension whose number equals the type's number, so
        // list order decides which one wins on duplicates.
        for (IDimension iDimension : list) {
            if (dimType.getNumber().equals(iDimension.getNumber())) {
                return iDimension;
            }
        }
        // Null when no dimension matches; getDimNumberBySm checks for this before reading members.
        return null;
    }

    /**
     * 从传入的Spread中根据维度类型获取维度下的成员编码
     *
     * @param sm
     * @param dimType
     * @return
     */
    public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dimType) {
        // Stays empty when the dimension type is found in neither the page nor the viewpoint
        // domain.
        String processNumber = "";
        List<IDimension> dimensionList = new ArrayList<>();
        // Page dimensions go in before viewpoint ones, so a type present in both resolves to the
        // page dimension.
        dimensionList.addAll(sm.getFilter().getPageDomain().getDimensions());
        dimensionList.addAll(sm.getFilter().getViewPointDomain().getDimensions());
        IDimension processDimension = getDimensionInAllDomain(dimType, dimensionList);
        if (processDimension != null) {
            // Reads only the first member of the found dimension.
            processNumber = processDimension.getMembers().get(0).getNumber();
        }
        return processNumber;
    }

    /**
     * 获取组织Id
     *
     * @param orgNum  组织编码
     * @param modelId 模型Id
     * @return
     */
    public static long getOrgIdByOrgNumAndModelId(String orgNum, long modelId) {
        // Matches the entity member tree row by exact number within the model given by id.
        QFilter numberFilter = new QFilter("model", "=", modelId);
        numberFilter.and("number", "=", orgNum);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new
                QFilter[]{numberFilter});
        return org.getLong("id");
    }

    /**
     * 获取组织Id
     *
     * @param orgNum   组织编码
     * @param modelNum 模型编码
     * @return
     */
    public static long getOrgIdByOrgNumAndModelNum(String orgNum, String modelNum) {
        // Same lookup as getOrgIdByOrgNumAndModelId, but the model is matched through the number
        // of its model reference.
        QFilter numberFilter = new QFilter("model.number", "=", modelNum);
        numberFilter.and("number", "=", orgNum);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new
                QFilter[]{numberFilter});
        return org.getLong("id");
    }

    /**
     * 获取单元格信息
     *
     * @param sm      Spread管理器
     * @param params  上下文参数
     * @param cell    当前单元格对象
     * @param modelId 模型ID
     * @param isParSon 基础数据是否显示父子编码
     * @return
     */
    public static Map<String, Object> getCellInfo(SpreadManager sm, Map<DimTypesEnum, Object> params, Cell cell, long modelId, boolean isParSon) {
        // Result carries two keys: dimNumber2MembNumber with the resolved member map, and infoText
        // with the tooltip builder.
        Map<String, Object> cellInfo = new HashMap<>(16);
        // Maps each dimension number of the model to its display name; tooltip lines follow this
        // map's iteration order.
        Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
        // Resolved with the caller's isParSon, so the entity shown matches the user's parent-son
        // display setting.
        Map<String, String> dimMemberMap = getCellDimMemberMap(sm, params, cell, modelId, isParSon);
        cellInfo.put("dimNumber2MembNumber", dimMemberMap);
        StringBuilder info = new StringBuilder();
        tempMap.forEach((dimNum, dimName) -> {
            String memNum = dimMemberMap.get(dimNum);
            // Each member name comes from the model's member tree, producing lines like
            // "Entity|A01  Name;\n" with two spaces before the name.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
            String name = node.getName();
            info.append(dimName).append('|').append(memNum).append("  ").append
                    (name).append(";\n");
        });
        // Resolved a second time with isParSon forced to true, so the entity entry holds the
        // parent-son number when the data source is looked up.
        Map<String, String> sourcecombo = getCellDimMemberMap(sm, params, cell, modelId, true);
        long fsource = ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), sourcecombo);
        // A source of 0 adds no source line; any other value appends its enum name under a blank
        // line.
        if (0 != fsource) {
            info.append("\n").append(String.format(ResManager.loadKDString("数据来源：%s", "SpreadMemberUtil_1", "fi-bcm-business", new Object[0]),OlapSourceEnum.getName(fsource))).append(";\n");
        }
        cellInfo.put("infoText", info);
        return cellInfo;
    }

    /**
     * 获取单元格信息，拓展维表情况
     *
     * @param sm      Spread管理器
     * @param posInfo 拓展区域位置信息
     * @param params  上下文参数
     * @param cell    当前单元格对象
     * @param modelId 模型ID
     * @param isParSon 基础数据是否显示父子编码
     * @return extend structure info
     */
    public static Map<String, Object> getExtCellInfo(SpreadManager sm, PositionInfo posInfo, Map<DimTypesEnum, Object> params, Cell cell, long modelId, boolean isParSon) {
        Map<String, Object> cellInfo = new HashMap<>(16);
        Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
        Map<String, String> dimMemberMap = getExtCellDimMemberMap(sm, params, cell, modelId, isParSon);
        QFilter modelFilter = new QFilter("model.id", "=", modelId);
        List<String> cols = posInfo.getExtendInfo().getCols();
        List<String> floatDimNums = posInfo.getExtendInfo().getFloatDimNums();

        // Header column of the selected cell inside the extension area, compared against the
        // extension columns below.
        String selCol = sm.getExtHeadCol2(cell.getRow(), cell.getCol());

        // Copied so that removing float dimensions does not change the column list held by
        // posInfo; what remains are the extension model's own fields.
        List<String> extCols = new ArrayList<>(cols);
        extCols.removeAll(floatDimNums);

        QFilter colFilter = new QFilter("number", "in", extCols);
        // Limits structures to the extension group by long-number prefix, e.g. group G matches
        // "Extends!G!%".
        QFilter groupFilter = new QFilter("longnumber", "like", "Extends!" + posInfo.getExtendInfo().getExtGroup() + '!' + "%");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend", "number,name", new QFilter[]{modelFilter, colFilter, groupFilter});

        // Collectors.toMap throws IllegalStateException on a repeated key, so field numbers must
        // be unique within the group.
        Map<String, String> colNum2Names = doc.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));

        QFilter extModelFilter = new QFilter("number", "=", posInfo.getExtendInfo().getExtModelNumber());
        // The extension model is matched within the same model; its number and name form the first
        // tooltip line.
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,name", new QFilter[]{modelFilter, extModelFilter});

        StringBuilder info = new StringBuilder();

        info.append(ResManager.loadKDString("拓展数据模型", "SpreadMemberUtil_2", "fi-bcm-formplugin", new Object[0])).append('|').append
                (extModel.getString("number")).append("  ").append(extModel.getString("name")).append(";\n");


        tempMap.forEach((dimNum, dimName) -> {

            // Dimensions missing from the member map are skipped, which covers float dimensions
            // removed by getExtCellDimMemberMap.
            if (dimMemberMap.get(dimNum)==null){
                return;
            }
            String memNum = dimMemberMap.get(dimNum);

            if (memNum == null) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
            String name = node.getName();
            info.append(dimName).append('|').append(memNum).append("  ").append
                    (name).append(";\n");
        });


        // Adds a field line only for the column under the selected header, and only if it is an
        // extension field rather than a float dimension.
        for (String col : cols) {
            if (col.equals(selCol) && extCols.contains(col)) {
                info.append(ResManager.loadKDString("拓展维字段成员", "SpreadMemberUtil_1", "fi-bcm-formplugin", new Object[0])).append('|').append(col).append("  ").append
                        (colNum2Names.get(col)).append(";\n");
            }
        }
        cellInfo.put("infoText", info);
        return cellInfo;
    }

    /**
     * 获取单元格维度成员map
     * 优先从userObject中获取，没有则从页面维和视点维中获取
     *
     * @param sm      Spread管理器
     * @param params  上下文参数
     * @param cell    当前单元格对象
     * @param modelId
     * @param isParSon 基础数据是否显示父子编码
     * @return
     */
    public static Map<String, String> getCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> params, Cell cell, long modelId, boolean isParSon) {
        // Cells outside the multi-dimensional data domain get an empty map, with no member lookups
        // done.
        Map<String, String> commonMemberMap = new HashMap<>(16);
        if (cell.isMdDataDomain()) {
            // Fills the map from page and viewpoint members and returns the entity's parent-son
            // number, which the overload needs for currency and entity handling.
            String orgNum = fillPageDimMembers(modelId, sm, commonMemberMap);
            return getCellDimMemberMap(commonMemberMap, orgNum, params, cell, modelId, isParSon);
        }
        return commonMemberMap;
    }

    /**
     * 填充页面维和视点维成员，并返回组织的父子编码
     *
     * @param modelId
     * @param sm
     * @param pageMemberMap
     * @return 组织父子编码
     */
    public static String fillPageDimMembers(long modelId, SpreadManager sm, Map<String, String> pageMemberMap) {
        String orgNum = "";
        List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(sm.getFilter().getViewPointDomain().getAllMembers());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String currencyNum = "";
        String processNum = "";
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            String memNum = mem.getNumber();
            // The entity's parent-son number comes from the member when set, otherwise from the
            // model's member tree.
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                //获取父子编码
                orgNum = StringUtils.isNotEmpty(mem.getPar_SonNum()) ? mem.getPar_SonNum() :
                        MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
            } else if (PresetConstant.CURRENCY_DIM.equals(dimNum)) {
                currencyNum = memNum;
            } else if (PresetConstant.PROCESS_DIM.equals(dimNum)) {
                processNum = memNum;
            }
            // Members are put in list order, so a viewpoint member replaces a page member of the
            // same dimension.
            pageMemberMap.put(dimNum, memNum);
        }
        // 页面维度币种转换，记账本位币/企业本位币
        if (StringUtils.isNotEmpty(currencyNum) && Lists.newArrayList("DC","EC").contains(currencyNum)
                && StringUtils.isNotEmpty(orgNum) && StringUtils.isNotEmpty(processNum)){
            Pair<String,String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(modelNumber,
                    PresetConstant.ENTITY_DIM, orgNum),modelId, processNum, currencyNum);
            // A null pair or an empty currency keeps the DC/EC token unchanged.
            if (pair!=null && StringUtils.isNotEmpty(pair.p2)){
                pageMemberMap.put(PresetConstant.CURRENCY_DIM,pair.p2);
            }

        }
        return orgNum;
    }

    /**
     * 如果单元格取组织维度成员，处理拿到的_, 只取下划线后的部分
     */
    public static void dealCellOrgDimMemMap(Map<String, String> map) {
        // Keeps the part after the underscore, e.g. "P01_A02" becomes "A02"; values with no
        // underscore or with several underscores are left as they are.
        String orgNum = map.get(PresetConstant.ENTITY_DIM);
        if (StringUtils.isNotEmpty(orgNum)) {
            String[] split = orgNum.split("_");
            if (split.length == 2) {
                map.put(PresetConstant.ENTITY_DIM, split[1]);
            }
        }
    }


    /**
     * 获取单元格维度成员map
     * 优先从userObject中获取，没有则从页面维和视点维中获取
     *
     * @param pageMemberMap   页面维和视点维成员
     * @param orgNum          Spread所选择的组织维成员编码
     * @param params          上下文参数
     * @param cell            当前单元格对象
     * @param modelId         模型ID
     * @param isParSon        基础数据是否显示父子编码
     * @return
     */
    public static Map<String, String> getCellDimMemberMap(Map<String, String> pageMemberMap, String orgNum, Map<DimTypesEnum, Object> params, Cell cell, long modelId, boolean isParSon) {
        // The page map is copied, so the caller's map is not changed by the cell overrides below.
        Map<String, String> commonMemberMap = new HashMap<>(16);
        if (cell.isMdDataDomain()) {
            commonMemberMap.putAll(pageMemberMap);
            String modelNumber = MemberReader.findModelNumberById(modelId);

            String currentRuntimePeriod = (String) params.get(DimTypesEnum.PERIOD);
            String currentRuntimeYear = (String) params.get(DimTypesEnum.YEAR);
            // These record whether the page or viewpoint already supplied period and year before
            // the cell members are merged; the LastYear rule below depends on it.
            boolean periodIsPy = commonMemberMap.containsKey(PresetConstant.PERIOD_DIM);
            boolean yearIsPy = commonMemberMap.containsKey(PresetConstant.FY_DIM);
            boolean hasLastYear = false;
            // Cell members override page members per dimension; an entity member here replaces the
            // page org number.
            for (kd.fi.bcm.spread.model.IDimMember e : cell.getMemberFromUserObject()) {
                String memNum = e.getNumber();
                String dimNum = e.getDimension().getNumber();
                if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                    //获取父子编码
                    orgNum = StringUtils.isNotEmpty(e.getPar_SonNum()) ? e.getPar_SonNum() : MemberReader.findMemberByNumber(modelNumber, dimNum, memNum)
                            .getParent_SonNumber();
                }
                if (PresetConstant.FY_DIM.equals(dimNum)) {
                    // LastYear is detected on either the current number or the original number,
                    // and the latter needs a DimMember cast.
                    hasLastYear = "LastYear".equals(memNum) || "LastYear".equals(((DimMember) e).getOriNumber());
                    // 动态财年转为具体财年
                    Optional<String> fy = PeriodUtils.trans2SpecificFy(modelNumber, currentRuntimeYear, memNum);
                    if (fy.isPresent()) {
                        memNum = fy.get();
                    }

                }
                // Only CurrentPeriod is replaced here, with the runtime period from params;
                // LastPeriod is handled after the merge.
                if (PresetConstant.PERIOD_DIM.equals(dimNum) && "CurrentPeriod".equals(memNum)) {
                    memNum = currentRuntimePeriod;
                }
                commonMemberMap.put(dimNum, memNum);
            }
            //选取币种成员被为DC时，选择DC对应的企业的币种编码
            String currencyNum = commonMemberMap.get(PresetConstant.CURRENCY_DIM);
            // DC/EC becomes the currency that TransMemberUtil returns for the resolved entity and
            // the process.
            if (StringUtils.isNotEmpty(currencyNum) && ("DC".equals(currencyNum) || "EC".equals(currencyNum))) {
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberByNum(modelNumber, orgNum), modelId, commonMemberMap.get
                        (PresetConstant.PROCESS_DIM), currencyNum);
                commonMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
            }

            String periodNum = commonMemberMap.get(PresetConstant.PERIOD_DIM);
            // LastPeriod is made concrete only when the year is a specific year and not a token
            // such as CurrentYear or LastYear.
            if (StringUtils.isNotEmpty(periodNum) && "LastPeriod".equals(periodNum)) {
                String yearNum = commonMemberMap.get(PresetConstant.FY_DIM);
                //年度为具体年度时，上期转换为具体的年度和期间
                if (StringUtils.isNotEmpty(yearNum) && !Arrays.asList("LastYear", "CurrentYear", "AllYear", "Year").contains(yearNum)) {
                    // 场景维(版本)处理
                    Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber, commonMemberMap.get(PresetConstant.SCENE_DIM), currentRuntimePeriod, yearNum, "LastPeriod");
                    if (StringUtils.isNotEmpty(yearAndPeriod.p2)) {
                        commonMemberMap.put(PresetConstant.PERIOD_DIM, yearAndPeriod.p2);
                    }
                    if (StringUtils.isNotEmpty(yearAndPeriod.p1) && !yearNum.equals(yearAndPeriod.p1)) {
                        commonMemberMap.put(PresetConstant.FY_DIM, yearAndPeriod.p1);
                    }

                }

            }
            // When LastYear came from the cell but the period came from the page, the period is
            // replaced with the configured exchange period for last year.
            if (hasLastYear && !yearIsPy && periodIsPy) {
                commonMemberMap.put(PresetConstant.PERIOD_DIM, ConfigServiceHelper.getExchangePeriodForLastYear(modelId, commonMemberMap.get(PresetConstant.SCENE_DIM), currentRuntimePeriod));
            }
            // Even when the caller did not ask for parent-son numbers, a process tied to org
            // relations turns them on.
            if (!isParSon) {
                String processNum = commonMemberMap.get(PresetConstant.PROCESS_DIM);
                if (StringUtils.isNotEmpty(processNum)) {
                    isParSon = OrgRelaProcessMembPool.isRelaProcess(processNum);
                }
            }
            // Replaces the plain entity number with the parent-son number collected from page or
            // cell members.
            if (isParSon) {
                commonMemberMap.put(PresetConstant.ENTITY_DIM, orgNum);
            }
        }
        return commonMemberMap;
    }

    /**
     * 获取单元格维度成员信息，包含拓展数据模型字段下浮的维度成员
     * 优先从userObject中获取，没有则从页面维和视点维中获取
     *
     * @param params  上下文参数
     * @param cell    当前单元格对象
     * @param modelId 模型ID
     * @param isParSon 基础数据是否显示父子编码
     * @return
     */
    public static Map<String, String> getExtCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> params, Cell cell, long modelId, boolean isParSon) {
        // Built like fillPageDimMembers, but DC/EC translation happens only once, after the float
        // members are merged.
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(sm.getFilter().getViewPointDomain().getAllMembers());
        String orgNum = "";
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            String memNum = mem.getNumber();
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                //获取父子编码
                orgNum = StringUtils.isNotEmpty(mem.getPar_SonNum()) ? mem.getPar_SonNum() :
                        MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
            }
            commonMemberMap.put(dimNum, memNum);
        }

        // Locates the extension area containing the cell; its float dimensions decide which row
        // cells supply members.
        PositionInfo posInfo = sm.getInAreaExtPositionByXY(cell.getRow(), cell.getCol());

        List<String> floatDimNums = posInfo.getExtendInfo().getFloatDimNums();
        // Entity is taken out of the float list so its page member stays in the map until a float
        // cell supplies one.
        floatDimNums.remove(DimTypesEnum.ENTITY.getNumber());
        for (String floatDimNum : floatDimNums) {
            commonMemberMap.remove(floatDimNum);
        }

        // Maps column indexes to float dimensions, including the org column; members are read from
        // those columns in the same row of the first sheet.
        Map<Integer, String> index2FloatDimNums = sm.getExtFloatDimInfoIncludeOrg(posInfo);

        Sheet sheet = sm.getBook().getSheet(0);
        for (Integer c : index2FloatDimNums.keySet()) {
            Cell curCell = sheet.getCell(cell.getRow(), c);
            // Columns whose cell carries no user-object members add nothing, so the page member or
            // the removal stands.
            if (curCell.getMemberFromUserObject() == null) {
                continue;
            }
            for (IDimMember e : curCell.getMemberFromUserObject()) {
                String memNum = e.getNumber();
                String dimNum = e.getDimension().getNumber();
                if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                    //获取父子编码
                    orgNum = StringUtils.isNotEmpty(e.getPar_SonNum()) ? e.getPar_SonNum() : MemberReader.findMemberByNumber(modelNumber, dimNum, memNum)
                            .getParent_SonNumber();
                }
                // Period and year tokens are not resolved in this path; float members are stored
                // as read.
                commonMemberMap.put(dimNum, memNum);
            }
        }


        //选取币种成员被为DC时，选择DC对应的企业的币种编码
        String currencyNum = commonMemberMap.get(PresetConstant.CURRENCY_DIM);
        // Same DC/EC translation as getCellDimMemberMap, using the org number last set by the page
        // or a float cell.
        if (StringUtils.isNotEmpty(currencyNum) && ("DC".equals(currencyNum) || "EC".equals(currencyNum))) {
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberByNum(modelNumber, orgNum), modelId, commonMemberMap.get
                    (PresetConstant.PROCESS_DIM), currencyNum);
            commonMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
        }

        // Parent-son handling follows the same rule as getCellDimMemberMap: the caller's flag, or
        // a process tied to org relations.
        if (!isParSon) {
            String processNum = commonMemberMap.get(PresetConstant.PROCESS_DIM);
            if (StringUtils.isNotEmpty(processNum)) {
                isParSon = OrgRelaProcessMembPool.isRelaProcess(processNum);
            }
        }
        if (isParSon) {
            commonMemberMap.put(PresetConstant.ENTITY_DIM, orgNum);
        }
        return commonMemberMap;
    }

}
