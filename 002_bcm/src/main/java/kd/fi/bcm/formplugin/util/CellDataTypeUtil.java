/*
 * Works out a report cell's DataTypeEnum by finding the member each relevant dimension holds for
 * the cell and asking that dimension's DataTypeAcctCacheInfo for the member's type. Preset
 * dimensions are checked first, and the model's user-defined dimensions only when presets give
 * DEFAULT. Within a list the first non-DEFAULT answer wins. Members come from the cell's user
 * object or, in header mode, from the row and column headers, with page and viewpoint filter
 * members filling gaps. The per-dimension info objects sit in a lazily filled map kept in the page
 * cache as serialized bytes or in ThreadCache, which also holds dimension lists and filter
 * members.
 */
package kd.fi.bcm.formplugin.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.IDimMember;

public class CellDataTypeUtil {
    /**
     * Key under which the dimension-to-DataTypeAcctCacheInfo map is stored, both as serialized
     * bytes in the page cache and as a live map in ThreadCache.
     */
    private static final String dimDataTypeCache = "dimCacheInfo";
    /**
     * Prefix joined with the model id, e.g. model 100 gives "userdefineddim100". The three
     * user-defined loaders below use this same ThreadCache key, so whichever runs first in a
     * thread supplies the list the others see.
     */
    public static final String USER_DEFINED_DIM = "userdefineddim";
    /**
     * Used as the ThreadCache key on its own, with no model or page id joined to it.
     */
    public static final String ALL_FILTER_DIM_MEMBER = "getSpreadModelAllFilterDimNumbers";


    /**
     * Returns the model's user-defined dimension numbers in dseq order. It first reuses a JSON
     * list stored in the page cache. If that entry is missing or cannot be parsed, it scans
     * bcm_dimension for the model and writes the result back as JSON, so later requests on the
     * same page skip the load.
     */
    public static List<String> getUserDefined(final long modelId, final IPageCache pageCache) {
        return ThreadCache.get(CellDataTypeUtil.USER_DEFINED_DIM + modelId, () -> {
            List<String> userDefined = null;
            boolean realodFromDb = false;
            String jsonStr = pageCache.get(CellDataTypeUtil.USER_DEFINED_DIM + modelId);
            try {
                if (StringUtils.isNotEmpty(jsonStr)) {
                    userDefined = SerializationUtils.fromJsonStringToList(jsonStr, String.class);
                } else {
                    realodFromDb = true;
                }
            } catch (Exception ex) {
                // A parse failure is treated like a missing entry and triggers a reload instead of
                // propagating.
                realodFromDb = true;
            }
            if (realodFromDb) {
                userDefined = new ArrayList<>(10);
                QFilter qFilter = new QFilter("model", "=", modelId);
                // The "dseq" order fixes the order in which user-defined dimensions are tried, and
                // so which one decides the type when several could answer.
                Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
                        new QFilter[] { qFilter }, "dseq").values();
                for (DynamicObject dot : col) {
                    // A dimension counts as user-defined when its member entity is the
                    // user-defined member tree; see isUserDefinedDim.
                    if (isUserDefinedDim(dot.getString("number"))) {
                        userDefined.add(dot.getString("number"));
                    }
                }
                pageCache.put(CellDataTypeUtil.USER_DEFINED_DIM + modelId, SerializationUtils.toJsonString(userDefined));
            }
            return userDefined;
        });
    }

    /**
     * Same result as getUserDefined but without the page cache. A list already held in ThreadCache
     * under the shared key is reused; otherwise the list is loaded from bcm_dimension and put back
     * into ThreadCache as a live List, not JSON.
     */
    public static List<String> getUserDefinedThreadCache(final long modelId) {
        return ThreadCache.get(CellDataTypeUtil.USER_DEFINED_DIM + modelId, () -> {
            List<String> userDefined = null;
            boolean realodFromDb = false;
            Object jsonStr = ThreadCache.get(CellDataTypeUtil.USER_DEFINED_DIM + modelId);
            try {
                if (jsonStr != null) {
                    // Unchecked cast: the value under this key is expected to be the List stored
                    // by one of the user-defined loaders.
                    userDefined = (List<String>) jsonStr;
                } else {
                    realodFromDb = true;
                }
            } catch (Exception ex) {
                realodFromDb = true;
            }
            if (realodFromDb) {
                userDefined = new ArrayList<>(10);
                QFilter qFilter = new QFilter("model", "=", modelId);
                Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
                        new QFilter[] { qFilter }, "dseq").values();
                for (DynamicObject dot : col) {
                    if (isUserDefinedDim(dot.getString("number"))) {
                        userDefined.add(dot.getString("number"));
                    }
                }
                ThreadCache.put(CellDataTypeUtil.USER_DEFINED_DIM + modelId, userDefined);
            }
            return userDefined;
        });
    }

    /**
     * Convenience overload: no shared cache map, not detail mode, not header mode.
     */
    public static DataTypeEnum getCellDataType(final long modelId, final Cell cell, final IPageCache pageCache,
            final SpreadManager spreadManager) {
        return getCellDataType(modelId, cell, pageCache, spreadManager, null);
    }

    public static DataTypeEnum getCellDataType(final long modelId, final Cell cell, final IPageCache pageCache,
            final SpreadManager spreadManager, final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        return getCellDataType(modelId, cell, pageCache, spreadManager, cachemap, false);
    }

    public static DataTypeEnum getCellDataType(final long modelId, final Cell cell, final IPageCache pageCache,
            final SpreadManager spreadManager, final HashMap<String, DataTypeAcctCacheInfo> cachemap,
            final boolean isDetail) {
        return getCellDataType(modelId, cell, pageCache, spreadManager, cachemap, isDetail, false);
    }

    /**
     * Builds the dimension-to-member map for the cell at row r, column c in header mode by merging
     * the row header's members with the column header's. It returns an empty map when r or c lies
     * outside the header sizes, or when either header object is missing.
     */
    public static Map<String, String> getRCDimMemberMapForHeaderMode(final int r, final int c, final Sheet sheet) {
        final Map<String, String> map = new HashMap<>(16);
        if (r >= sheet.getMaxRowHeaderSize()) {
            return map;
        }
        if (c >= sheet.getMaxColHeaderSize()) {
            return map;
        }
        final Header rowHeader = sheet.getRowHeader();
        final Header colHeader = sheet.getColHeader();
        // 行维度代码
        final List<String> rowDims = rowHeader.getDimNums();
        // 列维度代码
        final List<String> colDims = colHeader.getDimNums();
        // 获取行列维度对应的值编码
        final HeadObject headObject = rowHeader.get(r, false);
        if (headObject == null) {
            return map;
        }
        map.putAll(headObject.getCombineMap(rowDims));
        final HeadObject object = colHeader.get(c, false);
        if (object != null) {
            map.putAll(object.getCombineMap(colDims));
        } else {
            map.clear();
        }
        // 行列维度未全部取到成员时返回空
        if (map.size() != rowDims.size() + colDims.size()) {
            map.clear();
        }
        return map;
    }

    /**
     * Picks the member source: header positions when isHeader is true, otherwise the members
     * recorded on the cell itself.
     */
    public static Map<String, String> getRCDimMemberMap(final Cell cell, final Sheet sheet, final boolean isHeader) {
        final Map<String, String> map = new HashMap<>(16);
        if (isHeader) {
            // 头模式情况
            map.putAll(getRCDimMemberMapForHeaderMode(cell.getRow(), cell.getCol(), sheet));
        } else {
            map.putAll(cell.getMemberFromUserObjectDimNumbers());
        }
        return map;
    }

    /**
     * Main entry. A cell outside the multidimensional data area in normal mode is typed TXT,
     * unless it sits in an extended area. Cells in the data area, or any cell in header mode, go
     * through the preset-then-user-defined search. Passing a null or empty cachemap lets
     * getDataTypeEnum seed it from the page cache.
     */
    public static DataTypeEnum getCellDataType(final long modelId, final Cell cell, final IPageCache pageCache,
            final SpreadManager spreadManager, final HashMap<String, DataTypeAcctCacheInfo> cachemap,
            final boolean isDetail, final boolean isHeaderMode) {
        final DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;
        // 非多维数据区且非头模式
        if (!cell.isMdDataDomain() && !isHeaderMode) {
            if (isHeaderMode) {
                return DataTypeEnum.TXT;
            } else {
                // Finds whether the cell falls inside a positioned area; an extended area maps
                // each column to an extension member number.
                final PositionInfo ps = spreadManager.getInAreaPositionByRow(cell.getRow(), cell.getCol());
                if (ps != null && ps.getExtendInfo() != null) {
                    final Map<Integer, String> index2DimNums = spreadManager.getExtHeadInfo(ps);
                    // The extension member is looked up by the cell's column; a column missing
                    // from the map passes null as the member number.
                    final String extNum = index2DimNums.get(cell.getCol());
                    // Extension cells are typed through the pseudo-dimension "Extends", with the
                    // extension number as the member.
                    final DataTypeEnum dataTypeEnum = getDimensionDataType(modelId, "Extends", extNum, cachemap);
                    return dataTypeEnum;
                }
                return DataTypeEnum.TXT;
            }
        } else {
            // 多维表样
            final Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);
            // Header and member positions are read from sheet 0 of the book, whatever sheet the
            // cell belongs to.
            final Map<String, String> rcDimMemberMap = getRCDimMemberMap(cell, spreadManager.getBook().getSheet(0),
                    isHeaderMode);
            final DataTypeEnum returnDataType = getDataTypeEnum(modelId, CellDataTypeUtil.getPreSetDimensions(modelId),
                    rcDimMemberMap, pageCache, allFilterDimNumbers, cachemap, isDetail);
            // Presets decide first; user-defined dimensions are consulted only when every preset
            // dimension answered DEFAULT.
            if (returnDataType != defaultDataType) {
                return returnDataType;
            }
            final List<String> userDefined = getUserDefined(modelId, pageCache);
            return getDataTypeEnum(modelId, userDefined, rcDimMemberMap, pageCache, allFilterDimNumbers, cachemap,
                    isDetail);
        }
    }

    /**
     * ThreadCache variant of getCellDataType without header mode. It reads members only from the
     * cell and filter area, and it keeps the type map and user-defined list in ThreadCache instead
     * of the page cache. For non-data cells any non-null area position is sent through the
     * "Extends" lookup, without checking for extend info.
     */
    public static DataTypeEnum getCellDataTypeThreadCache(final long modelId, final Cell cell,
            final SpreadManager spreadManager, final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;
        if (cell.isMdDataDomain()) {
            final Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);

            final DataTypeEnum returnDataType = getDataTypeEnumThreadCache(modelId,
                    CellDataTypeUtil.getPreSetDimensions(modelId), cell, allFilterDimNumbers, cachemap);
            if (returnDataType != defaultDataType) {
                return returnDataType;
            }
            final List<String> userDefined = getUserDefinedThreadCache(modelId);
            return getDataTypeEnumThreadCache(modelId, userDefined, cell, allFilterDimNumbers, cachemap);
        } else {
            final PositionInfo ps = spreadManager.getInAreaPositionByRow(cell.getRow(), cell.getCol());
            if (ps != null) {
                final Map<Integer, String> index2DimNums = spreadManager.getExtHeadInfo(ps);
                final String extNum = index2DimNums.get(cell.getCol());
                final DataTypeEnum dataTypeEnum = getDimensionDataType(modelId, "Extends", extNum, cachemap);
                return dataTypeEnum;
            }
            return DataTypeEnum.TXT;
        }
    }

    public static List<String> getPreSetDimensions(final long modelId) {
        return DataTypeEnum.getDataTypePerSetDims(modelId);
    }

    /**
     * Types a plain dimension-to-member map using presets followed by user-defined dimensions in
     * one pass. A dimension missing from dim2Members is looked up with a null member instead of
     * raising an error.
     */
    public static DataTypeEnum getCellDataTypeThreadCache(final long modelId, final Map<String, String> dim2Members,
            final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
        boolean isCache = false;
        HashMap<String, DataTypeAcctCacheInfo> cachemap_ = cachemap;
        // A null or empty map is replaced by the map held in ThreadCache, or a fresh one, and the
        // lookups below fill it in.
        if (cachemap == null || cachemap.size() == 0) {
            isCache = true;
            cachemap_ = getDataTypeThreadCache();
        }

        final List<String> dimNumbers = new ArrayList<>();
        dimNumbers.addAll(CellDataTypeUtil.getPreSetDimensions(modelId));
        dimNumbers.addAll(CellDataTypeUtil.getUserDefinedThreadCache(modelId));

        // Entries keep the order of dimNumbers: all presets first, then user-defined dimensions.
        final Map.Entry<String, String>[] resultMap = new Map.Entry[dimNumbers.size()];
        int index = 0;
        for (final String dimNumber : dimNumbers) {
            resultMap[index++] = new AbstractMap.SimpleEntry<>(dimNumber, dim2Members.get(dimNumber));
        }

        DataTypeEnum dataTypeEnum = null;
        for (int i = 0; i < resultMap.length; i++) {
            final String dim = resultMap[i].getKey();
            final String memberNumber = resultMap[i].getValue();
            dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap_);
            // For an enumeration member the type is re-read from the same dimension info under the
            // member number plus "_item", e.g. member "M01" is looked up as "M01_item".
            if (dataTypeEnum == DataTypeEnum.ENUMTP) {// 枚举取枚举维度默认数据类型
                dataTypeEnum = cachemap_.get(dim).getMemberDataTypeEnum(dim, memberNumber + "_item");
            }
            if (dataTypeEnum != defaultType) {

                return dataTypeEnum;
            }
        }
        // Reached only when no dimension gave a type; the early return above does not store the
        // map.
        if (isCache) {
            CellDataTypeUtil.cacheDataTypeInfo2Thread(cachemap_);
        }
        return defaultType;
    }

    /**
     * Like getCellDataType, but the result also carries the dimension and member that decided the
     * type, for enum styling. cachemap is used as given with no null replacement, so it must be
     * non-null here. Cells outside the data area get a model holding only DEFAULT.
     */
    public static EnumAndMembModel getCellDataType4EnumStyle(final long modelId, final Cell cell,
            final IPageCache pageCache, final Map<String, String> allFilterDimNumbers,
            final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;
        if (cell.isMdDataDomain()) {
            final EnumAndMembModel returnDataType = getDataTypeEnum4Enumvalue(modelId,
                    CellDataTypeUtil.getPreSetDimensions(modelId), cell, pageCache, allFilterDimNumbers, cachemap);
            // Compares by enum index rather than by identity.
            if (!returnDataType.getDataTypeEnum().index.equals(defaultDataType.index)) {
                return returnDataType;
            }
            final List<String> userDefined = getUserDefined(modelId, pageCache);
            return getDataTypeEnum4Enumvalue(modelId, userDefined, cell, pageCache, allFilterDimNumbers, cachemap);
        } else {
            return new EnumAndMembModel(defaultDataType);
        }
    }

    public static EnumAndMembModel getCellDataType4EnumStyle(final long modelId, final Cell cell,
            final IPageCache pageCache, final SpreadManager spreadManager,
            final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        // Collects the filter-area members from the spread manager and delegates to the overload
        // above.
        final Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);
        return getCellDataType4EnumStyle(modelId, cell, pageCache, allFilterDimNumbers, cachemap);
    }

    /**
     * Walks dims in order and returns the first non-DEFAULT type for the cell's members. When
     * cachemap is null or empty, it is seeded from the page-cache copy; a non-null empty map
     * passed in is filled in place, so the caller sees the entries.
     */
    private static DataTypeEnum getDataTypeEnum(final long modelId, final List<String> dims,
            final Map<String, String> checkDimNumbers, final IPageCache pageCache,
            final Map<String, String> allFilterDimNumbers, final HashMap<String, DataTypeAcctCacheInfo> cachemap,
            final boolean isDetail) {
        final DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
        boolean isCache = false; // 是否需要重新缓存
        HashMap<String, DataTypeAcctCacheInfo> cachemap_ = cachemap;
        if (cachemap == null || cachemap.size() == 0) {
            isCache = true;
            if (cachemap == null) {
                cachemap_ = new HashMap<String, DataTypeAcctCacheInfo>(16);
            }
            cachemap_.putAll(getDataTypeCache(pageCache));
        }
        final Map.Entry<String, String>[] currencyMap = getCurrencyMemberName(checkDimNumbers, dims,
                allFilterDimNumbers);

        DataTypeEnum dataTypeEnum = null;
        for (int i = 0; i < currencyMap.length; i++) {
            final String dim = currencyMap[i].getKey();
            final String memberNumber = currencyMap[i].getValue();
            dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap_);
            if (dataTypeEnum != defaultType) {
                // 详细模式，并且是枚举的情况
                if (isDetail && DataTypeEnum.ENUMTP == dataTypeEnum) {
                    dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap_, true);
                }
                return dataTypeEnum;
            }
        }
        // Saving happens only when no type was found and the map was seeded here; a found type
        // returns before this point.
        if (isCache) {
            CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap_);
        }
        return defaultType;
    }

    /**
     * ThreadCache counterpart of getDataTypeEnum. Here an enumeration type is always re-resolved
     * with isDetail true, with no flag controlling it.
     */
    private static DataTypeEnum getDataTypeEnumThreadCache(final long modelId, final List<String> dims,
            final Cell cell, final Map<String, String> allFilterDimNumbers,
            final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultType = DataTypeEnum.DEFAULT;

        boolean isCache = false;
        HashMap<String, DataTypeAcctCacheInfo> cachemap_ = cachemap;
        if (cachemap == null || cachemap.size() == 0) {
            isCache = true;
            cachemap_ = getDataTypeThreadCache();
        }

        final Map.Entry<String, String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);

        DataTypeEnum dataTypeEnum = null;
        for (int i = 0; i < currencyMap.length; i++) {
            final String dim = currencyMap[i].getKey();
            final String memberNumber = currencyMap[i].getValue();

            dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap_);
            if (dataTypeEnum != defaultType) {
                // 枚举的情况
                if (DataTypeEnum.ENUMTP == dataTypeEnum) {
                    dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap_, true);
                }
                return dataTypeEnum;
            }
        }
        if (isCache) {
            CellDataTypeUtil.cacheDataTypeInfo2Thread(cachemap_);
        }
        return defaultType;
    }

    public static void cacheDataTypeInfo(final IPageCache pageCache,
            final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        // Stores the whole map as serialized bytes, so every DataTypeAcctCacheInfo in it must be
        // serializable by ObjectSerialUtil.
        pageCache.put(dimDataTypeCache, ObjectSerialUtil.toByteSerialized(cachemap));
    }

    public static void cacheDataTypeInfo2Thread(final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        // Stores the live map object, not a copy, so later additions to it stay visible through
        // this key in the same thread.
        ThreadCache.put(dimDataTypeCache, cachemap);
    }

    /**
     * Reads the page-cache copy of the type map, held in ThreadCache under the page id plus "dt".
     * When the page cache has no entry, an empty map is returned.
     */
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(final IPageCache pageCache) {
        return ThreadCache.get(pageCache.getPageId() + "dt", () -> {
            final String dimCacheInfo = pageCache.get(dimDataTypeCache);
            HashMap<String, DataTypeAcctCacheInfo> cachemap = new HashMap<String, DataTypeAcctCacheInfo>(16);
            if (dimCacheInfo != null) {
                cachemap = (HashMap<String, DataTypeAcctCacheInfo>) ObjectSerialUtil
                        .deSerializedBytes(dimCacheInfo);
            }
            return cachemap;
        });
    }

    /**
     * Returns the map stored by cacheDataTypeInfo2Thread itself, so entries added by callers
     * change the thread-held map; without one, a new empty map not yet stored anywhere is
     * returned.
     */
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache() {
        final Object dimCacheInfo = ThreadCache.get(dimDataTypeCache);
        HashMap<String, DataTypeAcctCacheInfo> cachemap = new HashMap<String, DataTypeAcctCacheInfo>(16);
        if (dimCacheInfo != null) {
            return (HashMap<String, DataTypeAcctCacheInfo>) dimCacheInfo;
        }
        return cachemap;
    }

    /**
     * Same search as getDataTypeEnum but returns the deciding dimension and member with the type,
     * and does no cache seeding or saving.
     */
    private static EnumAndMembModel getDataTypeEnum4Enumvalue(final long modelId, final List<String> dims,
            final Cell cell, final IPageCache pageCache, final Map<String, String> allFilterDimNumbers,
            final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
        final Map.Entry<String, String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);

        DataTypeEnum dataTypeEnum = null;
        for (int i = 0; i < currencyMap.length; i++) {
            final String dim = currencyMap[i].getKey();
            final String memberNumber = currencyMap[i].getValue();
            dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
            if (dataTypeEnum != defaultType) {
                return new EnumAndMembModel(dim, memberNumber, dataTypeEnum);
            }
        }
        return new EnumAndMembModel(defaultType);
    }

    private static Map.Entry<String, String>[] getCurrencyMemberName(final Cell cell,
            final Collection<String> dimNumbers, final Map<String, String> allFilterDimNumbers) {
        // Uses the members recorded on the cell as the primary source.
        return getCurrencyMemberName(cell.getMemberFromUserObjectDimNumbers(), dimNumbers, allFilterDimNumbers);
    }

    /**
     * Pairs each dimension in dimNumbers, in iteration order, with its member. The cell's member
     * is taken first, then the filter area's. Example: if the cell lacks Currency but the
     * viewpoint has Currency=CNY, the entry is (Currency, CNY). A dimension found in neither
     * raises KDBizException naming it.
     */
    private static Map.Entry<String, String>[] getCurrencyMemberName(final Map<String, String> checkDimNumbers,
            final Collection<String> dimNumbers, final Map<String, String> allFilterDimNumbers) {
        final Map.Entry<String, String>[] resultMap = new Map.Entry[dimNumbers.size()];
        int i = 0;
        for (final String dimNumber : dimNumbers) {
            String number = checkDimNumbers.get(dimNumber);
            // 单元格中没有时取过滤区成员
            if (number == null) {
                number = allFilterDimNumbers.get(dimNumber);
                if (number == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("获取单元格内某一维度对应的维度成员失败：%s。", "CellDataTypeUtil_1",
                            "fi-bcm-business", new Object[0]), dimNumber));
                }
            }
            resultMap[i++] = new AbstractMap.SimpleEntry<>(dimNumber, number);
        }
        return resultMap;
    }

    /**
     * Collects dimension-to-member pairs from the page filter and then the viewpoint filter. A
     * viewpoint member replaces a page member for the same dimension. A null spreadModel or filter
     * gives an empty map.
     */
    public static Map<String, String> getSpreadModelAllFilterDimNumbers(final SpreadManager spreadModel) {
        return ThreadCache.get(ALL_FILTER_DIM_MEMBER, () -> {
            final Map<String, String> resultMap = new HashMap<>(16);
            List<IDimMember> listMemmber;
            if (spreadModel != null && spreadModel.getFilter() != null) {
                if (spreadModel.getFilter().getPageDomain() != null) {
                    listMemmber = spreadModel.getFilter().getPageDomain().getAllMembers();
                    if (listMemmber != null) {
                        for (final IDimMember member : listMemmber) {
                            resultMap.put(member.getDimension().getNumber(), member.getNumber());
                        }
                    }
                }
                if (spreadModel.getFilter().getViewPointDomain() != null) {
                    listMemmber = spreadModel.getFilter().getViewPointDomain().getAllMembers();
                    if (listMemmber != null) {
                        for (final IDimMember member : listMemmber) {
                            resultMap.put(member.getDimension().getNumber(), member.getNumber());
                        }
                    }
                }
            }
            return resultMap;
        });

    }

    /**
     * @param isDetail
     *            是否取实体属性
     */
    public static DataTypeEnum getDimensionDataType(final long modelId, final String dimNumber,
            final String memberNumber, final HashMap<String, DataTypeAcctCacheInfo> cachemap, final boolean isDetail) {
        // 为了获取该维度对应的成员实体属性
        if (cachemap.get(dimNumber) == null) {
            // Builds the info object for a dimension on first use, from the model id, the
            // dimension's member entity number and the dimension number, and keeps it in cachemap.
            // Later lookups for that dimension reuse it, and the caller's map grows as a side
            // effect.
            DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId,
                    ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber), dimNumber);
            cachemap.put(dimNumber, acctCacheInfo);

        }
        return cachemap.get(dimNumber).getMemberDataTypeEnum(dimNumber, memberNumber, isDetail);
    }

    public static DataTypeEnum getDimensionDataType(final long modelId, final String dimNumber,
            final String memberNumber, final HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        // Non-detail lookup.
        return getDimensionDataType(modelId, dimNumber, memberNumber, cachemap, false);
    }

    /**
     * Types a dimension-to-member map: presets first, then user-defined dimensions from the
     * page-cache-backed loader. Every checked dimension must have a non-empty member in dimMap,
     * since there is no filter-area fallback.
     */
    public static DataTypeEnum getCellDataType(final Long modelId, final IPageCache pageCache,
            final Map<String, String> dimMap, final Map<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum returnDataType = getDataTypeEnum(modelId,
                CellDataTypeUtil.getPreSetDimensions(modelId.longValue()), pageCache, dimMap, cachemap);
        if (returnDataType != DataTypeEnum.DEFAULT) {
            return returnDataType;
        }
        final List<String> userDefined = getUserDefined(modelId.longValue(), pageCache);
        return getDataTypeEnum(modelId, userDefined, pageCache, dimMap, cachemap);
    }

    /**
     * String-index variant: getDimensionDataType returns an index string, and a null or DEFAULT
     * index moves on to the next dimension. A null or empty cachemap is seeded from the page cache
     * as in the other getDataTypeEnum.
     */
    private static DataTypeEnum getDataTypeEnum(final Long modelId, final List<String> dims,
            final IPageCache pageCache, final Map<String, String> dimMap,
            Map<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
        String tempIndex = null;
        boolean isCache = false; // 是否需要重新缓存
        if (cachemap == null || cachemap.size() == 0) {
            isCache = true;
            if (cachemap == null) {
                cachemap = new HashMap<String, DataTypeAcctCacheInfo>(16);
            }
            cachemap.putAll(getDataTypeCache(pageCache));
        }

        final Map.Entry<String, String>[] currencyMap = getCurrencyMemberName(dimMap, dims);
        for (int i = 0; i < currencyMap.length; i++) {
            final String dim = currencyMap[i].getKey();
            final String memberNumber = currencyMap[i].getValue();
            tempIndex = getDimensionDataType(modelId, dim, memberNumber, cachemap);
            if (tempIndex != null && !tempIndex.equals(defaultType.index)) {
                // Converts the first non-default index back to its enum constant.
                return DataTypeEnum.valueOfBy(tempIndex);
            }
        }
        if (isCache) {
            // As elsewhere, the map is written back only when no type was found.
            pageCache.put(dimDataTypeCache, ObjectSerialUtil.toByteSerialized(cachemap));
        }
        return defaultType;
    }

    /**
     * 获取成员
     *
     * @param dimMap
     * @param dimNumbers
     * @return
     */
    private static Map.Entry<String, String>[] getCurrencyMemberName(final Map<String, String> dimMap,
            final Collection<String> dimNumbers) {
        // Pairs each dimension with its member from dimMap. A null or empty member raises
        // KDBizException whose message also appends the whole dimMap for diagnosis.
        final Map.Entry<String, String>[] resultMap = new Map.Entry[dimNumbers.size()];
        int i = 0;
        for (final String dimNumber : dimNumbers) {
            final String number = dimMap.get(dimNumber);
            if (StringUtils.isEmpty(number)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("维度“%1$s”的成员为空。", "CellDataTypeUtil_2", "fi-bcm-business", new Object[0]), dimNumber)
                                + "\ndimMap: " + dimMap);
            }
            resultMap[i++] = new AbstractMap.SimpleEntry<>(dimNumber, number);
        }
        return resultMap;
    }

    /**
     * Same lazy creation of the per-dimension info as the DataTypeEnum overload, but answers with
     * the member's type index as a String.
     */
    private static String getDimensionDataType(final Long modelId, final String dimNumber, final String memberNumber,
            final Map<String, DataTypeAcctCacheInfo> cachemap) {
        if (cachemap.get(dimNumber) == null) {
            DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId,
                    ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber), dimNumber);

            cachemap.put(dimNumber, acctCacheInfo);
        }

        return cachemap.get(dimNumber).getMemberDataType(dimNumber, memberNumber);

    }

    /**
     * True only when the dimension's member entity number equals "bcm_userdefinedmembertree".
     */
    public static boolean isUserDefinedDim(final String dimNum) {
        if (getDimMembEntityNumByDimNum(dimNum).equals("bcm_userdefinedmembertree")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getDimMembEntityNumByDimNum(final String dimNum) {
        return ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }

    /**
     * Cache-free variant of the map overload: user-defined dimensions come from the
     * ThreadCache-only loader, and cachemap is used directly, so it must be non-null.
     */
    public static DataTypeEnum getCellDataType(final Long modelId, final Map<String, String> dimMap,
            final Map<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum returnDataType = getDataTypeEnum(modelId,
                CellDataTypeUtil.getPreSetDimensions(modelId.longValue()), dimMap, cachemap);
        if (returnDataType != DataTypeEnum.DEFAULT) {
            return returnDataType;
        }
        final List<String> userDefined = getUserDefined(modelId.longValue());
        return getDataTypeEnum(modelId, userDefined, dimMap, cachemap);

    }

    /**
     * Loads the user-defined dimensions straight from bcm_dimension in dseq order, held in
     * ThreadCache under the key shared with the other two loaders, and never touches the page
     * cache.
     */
    public static List<String> getUserDefined(final long modelId) {
        return ThreadCache.get(CellDataTypeUtil.USER_DEFINED_DIM + modelId, () -> {
            List<String> userDefined = new ArrayList<>(10);
            QFilter qFilter = new QFilter("model", "=", modelId);
            Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
                    new QFilter[] { qFilter }, "dseq").values();
            for (DynamicObject dot : col) {
                if (isUserDefinedDim(dot.getString("number"))) {
                    userDefined.add(dot.getString("number"));
                }
            }
            return userDefined;
        });
    }

    /**
     * Returns the first non-DEFAULT type for dims in order. It does no seeding or saving of
     * cachemap, though lookups still add new dimension entries to it.
     */
    private static DataTypeEnum getDataTypeEnum(final Long modelId, final List<String> dims,
            final Map<String, String> dimMap, final Map<String, DataTypeAcctCacheInfo> cachemap) {
        final DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
        String tempIndex = null;
        final Map.Entry<String, String>[] currencyMap = getCurrencyMemberName(dimMap, dims);
        for (int i = 0; i < currencyMap.length; i++) {
            final String dim = currencyMap[i].getKey();
            final String memberNumber = currencyMap[i].getValue();
            tempIndex = getDimensionDataType(modelId, dim, memberNumber, cachemap);

            if (tempIndex != null && !tempIndex.equals(defaultType.index)) {
                return DataTypeEnum.valueOfBy(tempIndex);
            }
        }
        return defaultType;
    }
}
