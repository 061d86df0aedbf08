/*
 * Builds Excel export files: a remote metadata service supplies an ExportWriterFormat that
 * describes the columns, the format is adjusted in place, ExportWriter writes the header and then
 * one row block per serialized record, and writeFile stores the workbook in the temporary file
 * cache and returns its URL. The format must be fully adjusted before writeHeader runs, because
 * the header and the data rows read the same fields and properties. Adjustments include removing
 * change-type and audit-trail columns for models without those dimensions, expanding the
 * defined-property column, and filling exchange-rate drop-down options from rate members queried
 * per model. Helpers also build file names, parse key:value strings and turn column numbers into
 * letters.
 */
package kd.fi.bcm.business.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Holds no mutable static state; each export call creates its own workbook, sheet and styles and
 * hands the workbook to writeFile at the end.
 */
public class ExportUtil {
	/**
	 * 工作簿在内存中保留的行数
	 */
	private static final int ROW_SIZE = 50000;
	public static final String EMPTY = "";
	public static final String TEMPLATETYPE = "templatetype";

	/**
	 * Placeholder field that getExportWriterFormatAndWriteHeadCustomized replaces with one column
	 * per defined property, each named by buildDefinedPropertyColumnName.
	 */
	public static final String COLUMN_DEFINED_PROPERTY = "definedpropertyvalue";

	/**
	 * Enum item field whose flex column and data key are rewritten for the member-tree forms
	 * listed in ENUM_NEED_SWITCH.
	 */
	public static final String ENUM_FIELD = "enumitem";

	/**
	 * Rate-selection columns; when either one is among the format fields, the customized header
	 * method replaces its InputType options with rate choices taken from the model.
	 */
	public static final String EXCHANGE_ATT = "exchange";
	public static final String ENTRYRATE_ATT = "entryrate";

	/**
	 * Entity names compared against extendData in the customized header method; only these forms
	 * get the enum item column rewritten to show the item name alone.
	 */
	public static final Set<String> ENUM_NEED_SWITCH = Sets.newHashSet("bcm_accountmembertree", "bcm_changetypemembertree", "bcm_scenemembertree");

	/**
	 * Regular expression pattern for checking user defined property column
	 * name.
	 */
	private static final Pattern PATTERN_DEFINED_PROP = Pattern.compile(".*definedpropertyvalue\\s+-\\s+(?<key>.*)");

	/**
	 * Column letters at indexes 0 to 25; getColumnLabel picks them by remainder.
	 */
	private static final String[] SOURCES = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };

	/**
	 * 同步导出excel
	 *
	 */
	public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName) throws IOException {
		// Delegates with a no-op consumer, so the format is used as built and cleaned.
		return export(arrDimMapping, template, routeAppId, formId, fileName, format -> {
		});
	}

	/**
	 * 同步导出excel
	 *
	 */
	public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName,
			Consumer<ExportWriterFormat> consumer) throws IOException {
		// The streaming workbook keeps at most ROW_SIZE rows in memory and flushes older rows to
		// temporary files, which writeFile disposes of.
		SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
		// 设置临时文件压缩写入磁盘
		wb.setCompressTempFiles(true);

		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);

		// Builds the format, lets the consumer edit it, removes change-type and audit-trail
		// columns based on the first record's model, and writes the header, all before any data
		// row; formId is also passed as the extend data.
		ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId,
				arrDimMapping, consumer);

		// A null format means the service returned no layout; the workbook is still saved, but
		// with no data rows.
		if (format != null) {
			// These data-key changes run after the header has been written, so they can only
			// affect the data rows written below.
			handlerProperties(format, formId);

			// Records are serialized to JSON and parsed back, so writeData works on plain
			// JSONObjects whose nested objects can be patched, as handlerBillDatas does.
			String json = SerializationUtils.toJsonString(arrDimMapping);
			JSONArray billArr = JSONObject.parseArray(json);

			handlerBillDatas(billArr, formId);
			// Data rows start at index 4. Each record advances the cursor by the row count
			// writeData reports, at least 1, so a record that writes no rows still moves it one
			// row. Example: offsets 3 and 0 take the cursor from 4 to 7 and then to 8.
			int rowIndex = 4;

			try (TraceSpan span = Tracer.create("bcmexport", "export")) {
				for (int i = 0; i < billArr.size(); i++) {
					JSONObject bill = billArr.getJSONObject(i);
					// Null entries in the parsed array are skipped without using up a row.
					if (bill == null) {
						continue;
					}
					billFormatConfig(bill);
					int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
					rowIndex += Math.max(offset, 1);
				}
			}
		}
		return writeFile(wb, fileName);
	}

	/**
	 * For the check-formula form, fills each multitemplate entry's fbasedataid.name with the name
	 * of the template that has the same number; other forms are left unchanged, and an empty array
	 * is skipped because the model is read from the first record.
	 */
	private static void handlerBillDatas(JSONArray billArr, String formId) {
		// 检查公式设置
		if ("bcm_chkformulasetting".equals(formId) && !billArr.isEmpty()) {
			// 补上名称
			Object modelId = billArr.getJSONObject(0).getJSONObject("model").get("id");
			// The number-to-name map is stored in ThreadCache under a key built from the form id
			// and the model id, so the query runs only when that key has no entry; the first
			// record's model is used for every record.
			Map<String, String> number2LastName = (Map<String, String>) ThreadCache.get(formId + "import--->" + modelId, () -> {
				HashMap<String, String> map = new HashMap<>(16);
				QFilter modelFilter = new QFilter("model", "=", billArr.getJSONObject(0).getJSONObject("model").get("id"));
				QFilter tempFilter = new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),
						String.valueOf(TemplateTypeEnum.DYNA.getType()))).and(new QFilter("status", "=", "1"));
				// Ordered by versionnumber descending, so putIfAbsent keeps the name from the
				// highest version of each number.
				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{modelFilter, tempFilter}, "versionnumber desc");
				doc.forEach(d -> map.putIfAbsent(d.getString("number"), d.getString("name")));
				return map;
			});
			for (int i = 0; i < billArr.size(); i++) {
				JSONArray multitemplate = billArr.getJSONObject(i).getJSONArray("multitemplate");
				for (int j = 0; j < multitemplate.size(); j++) {
					JSONObject fbasedataid = multitemplate.getJSONObject(j).getJSONObject("fbasedataid");
					// A number with no active fixed or dynamic template gets a null name.
					fbasedataid.put("name", number2LastName.get(fbasedataid.getString("number")));
				}
			}
		}

	}

	/**
	 * Rewrites data keys in place for the model column and for two specific forms; for those forms
	 * the named properties must exist in the format, because their maps are dereferenced without a
	 * null check.
	 */
	private static void handlerProperties(ExportWriterFormat format, String formId) {
		if (format.properties.get("model") != null) {
			Object dkobj = format.properties.get("model").get("DataKey");
			if (dkobj instanceof JSONArray) {
				JSONArray dkarr = (JSONArray) dkobj;
				if (dkarr.size() > 1) {
					Object v1 = dkarr.get(0);
					Object v2 = dkarr.get(1);
					// Only the exact order [name, shownumber] is swapped, giving [shownumber,
					// name] so the number comes first; any other order is left as it is.
					if ("name".equals(v1) && "shownumber".equals(v2)) {
						dkarr.set(0, v2);
						dkarr.set(1, v1);
					}
				}
			}
		}

		// 特殊处理保存动态模板的名称
		if ("bcm_invrelation".equals(formId)) {
			JSONArray dkarr = (JSONArray) format.properties.get("invelimtemplate").get("DataKey");

			// Lang tags such as zh-CN become zh_CN to form the localized key
			// fbasedataid.name.zh_CN, which replaces the second data key.
			String langtag = Lang.get().getLangTag().replace("-", "_");
			dkarr.set(1, "fbasedataid.name." + langtag);
		}
		if ("bcm_chkformulasetting".equals(formId)) {
			JSONArray dkarr = (JSONArray) format.properties.get("mulcslscheme").get("DataKey");

			String langtag = Lang.get().getLangTag().replace("-", "_");
			dkarr.set(1, "fbasedataid.name." + langtag);

			// 组织字段的第三个数据键改为合并体系编码
			JSONArray csl = (JSONArray) format.properties.get("org").get("DataKey");
			// The org column's third data key, at index 2, switches to the consolidation scheme
			// number.
			csl.set(2, "cslscheme.number");
		}

	}

	/**
	 * 模型字段调整为编码在前、名称在后，并合并传入的字段属性
	 */
	private static void adjustFormat(ExportWriterFormat format, Map<String, Map> fleds) {
		if (format != null) {
			if (format.properties.get("model") != null) {
				Object dkobj = format.properties.get("model").get("DataKey");
				if (dkobj instanceof JSONArray) {
					JSONArray dkarr = (JSONArray) dkobj;
					if (dkarr.size() > 1) {
						Object v1 = dkarr.get(0);
						Object v2 = dkarr.get(1);
						if ("name".equals(v1) && "shownumber".equals(v2)) {
							dkarr.set(0, v2);
							dkarr.set(1, v1);
						}
					}
				}
			}

			// Entries for fields that are absent from the format are ignored. For fields that are
			// present, each supplied setting overwrites the setting of the same name, so
			// {DisplayName: X} replaces only the display name and keeps the other settings.
			for (Map.Entry<String, Map> key : fleds.entrySet()) {
				if (format.properties.get(key.getKey()) == null) {
					continue;
				}
				Map<String, Object> params = format.properties.get(key.getKey());
				Map<String, Object> fled = key.getValue();
				for (Map.Entry<String, Object> param : fled.entrySet()) {
					params.put(param.getKey(), param.getValue());
				}
			}
		}
	}

	/**
	 * 同步导出excel
	 *
	 */
	public static String batchExport(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, int batchSize, Consumer<ExportWriterFormat> consumer)
			throws IOException {
		SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
		// 设置临时文件压缩写入磁盘
		wb.setCompressTempFiles(true);

		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);

		ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId,
				arrDimMapping, consumer);

		if (format != null) {

			int rowIndex = 4;
			// Serializes and writes the records in slices of batchSize, so only one slice is held
			// as JSON at a time; batchSize must be positive for j to advance. Example: 250 records
			// with batchSize 100 give slices 0-99, 100-199 and 200-249, and rowIndex carries over
			// from one slice to the next.
			for (int j = 0; j < arrDimMapping.length; j += batchSize) {
				String json = SerializationUtils.toJsonString(Arrays.copyOfRange(arrDimMapping, j, Math.min(j + batchSize, arrDimMapping.length)));
				JSONArray billArr = JSONObject.parseArray(json);
				try (TraceSpan span = Tracer.create("bcmexport", "export")) {
					for (int i = 0; i < billArr.size(); i++) {
						JSONObject bill = billArr.getJSONObject(i);
						if (bill == null) {
							continue;
						}
						billFormatConfig(bill);
						int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
						rowIndex += Math.max(offset, 1);
					}
				}

			}
		}

		return writeFile(wb, fileName);
	}

	/**
	 * Writes records that are already JSON, taking the header from getExportWriterFormat so the
	 * supplied field adjustments apply before the header; no consumer and no change-type or
	 * audit-trail cleanup runs on this path.
	 */
	public static String export(JSONArray billArr, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds) throws IOException {

		SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
		// 设置临时文件压缩写入磁盘
		wb.setCompressTempFiles(true);

		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);

		ExportWriterFormat format = getExportWriterFormat(template, routeAppId, formId, adjustfleds, wb, sheet, styles);

		int rowIndex = 4;

		try (TraceSpan span = Tracer.create("bcmexport", "export")) {
			for (int i = 0; i < billArr.size(); i++) {
				JSONObject bill = billArr.getJSONObject(i);
				if (bill == null) {
					continue;
				}
				billFormatConfig(bill);
				int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
				rowIndex += Math.max(offset, 1);
			}
		}

		return writeFile(wb, fileName);

	}

	/**
	 * Fixes the order as build, adjust, write header, so the adjustments reach the header as well
	 * as the data rows.
	 */
	private static ExportWriterFormat getExportWriterFormat(Object template, String routeAppId, String formId, Map<String, Map> adjustfleds,
															SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles) {
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, formId);
		adjustFormat(format, adjustfleds);
		ExportWriter.writeHeader(wb, sheet, styles, format);
		return format;
	}

	/**
	 * Same flow as the JSONArray overload, but the records start as DynamicObjects and are
	 * serialized to JSON before writing.
	 */
	public static String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds) throws IOException {
		SXSSFWorkbook wb = new SXSSFWorkbook(ROW_SIZE);
		// 设置临时文件压缩写入磁盘
		wb.setCompressTempFiles(true);

		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);

		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, formId);
		// The header is written after adjustFormat runs, so adjusted display settings affect both
		// the header and the data rows.
		adjustFormat(format, adjustfleds);
		ExportWriter.writeHeader(wb, sheet, styles, format);

		String json = SerializationUtils.toJsonString(arrDimMapping);
		JSONArray billArr = JSONObject.parseArray(json);

		int rowIndex = 4;

		try (TraceSpan span = Tracer.create("bcmexport", "export")) {
			for (int i = 0; i < billArr.size(); i++) {
				JSONObject bill = billArr.getJSONObject(i);
				if (bill == null) {
					continue;
				}
				billFormatConfig(bill);
				int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
				rowIndex += Math.max(offset, 1);
			}
		}

		return writeFile(wb, fileName);
	}

	/**
	 * Replaces each BigDecimal value with its trailing zeros stripped, so 12.500 becomes 12.5.
	 * Replacing the value of an existing key is not a structural change, so iterating the entry
	 * set is not disturbed.
	 */
	public static void billFormatConfig(JSONObject bill) {
		for (Map.Entry<String, Object> billEntry : bill.entrySet()) {
			if (billEntry.getValue() instanceof BigDecimal && bill.containsKey(billEntry.getKey())) {
				bill.put(billEntry.getKey(), ((BigDecimal) billEntry.getValue()).stripTrailingZeros());
			}
		}
	}

	/**
	 * 获取当前单据导入模板
	 */
	public static Object getImportTemplateId(String formId) {

		// getImportTemplate throws when the form has no import template, so the id is never read
		// from a null object.
		DynamicObject templateData = getImportTemplate(formId);
		return templateData.get("id");
	}

	public static DynamicObject getImportTemplate(String formId) {
		// Matches templates bound to the form whose type is IMPT or unset; queryOne returns one
		// row, and when there is no row a RuntimeException is raised with a localized prompt to
		// configure the template.
		QFilter[] filters = { new QFilter("bizobject.number", "=", formId),
				new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)) };
		DynamicObject templateData = QueryServiceHelper.queryOne("bos_importtemplate", "id,name", filters);
		if (templateData == null) {
			throw new RuntimeException(ResManager.loadKDString("配置引入引出模板。", "ExportUtil_0", "fi-bcm-business", new Object[0]));
		}
		return templateData;
	}

	public static String export(DynamicObject[] arrDimMapping, String routeAppId, String formId) throws Exception {
		DynamicObject templateData = getImportTemplate(formId);

		// The file name is the template name plus a date suffix, with an empty prefix.
		String fileName = genFullFileName(templateData.getString("name"), "");
		return export(arrDimMapping, templateData.get("id"), routeAppId, formId, fileName);
	}

	public static String export(DynamicObject[] arrDimMapping, String routeAppId, String formId, Consumer<ExportWriterFormat> consumer) throws Exception {
		DynamicObject templateData = getImportTemplate(formId);

		String fileName = genFullFileName(templateData.getString("name"), "");
		return export(arrDimMapping, templateData.get("id"), routeAppId, formId, fileName, consumer);
	}

	/**
	 * 根据前缀、模板名称和当前日期生成导出文件名称。
	 *
	 * @param templateName 模板名称
	 * @param prefix       文件名前缀
	 */

	public static String genFullFileName(String templateName, String prefix) {
		// Result is prefix + templateName + _yyyyMMdd + .xlsx, with month and day zero-padded to
		// two digits; for example, prefix Exp_ and template Rates on the fifth of March give
		// Exp_Rates_ followed by the year and 0305.xlsx.
		StringBuilder sb = new StringBuilder(prefix);
		sb.append(templateName);
		LocalDate now = LocalDate.now();
		sb.append(String.format("_%4d%02d%02d", (now.getYear()), now.getMonthValue(), now.getDayOfMonth()));
		sb.append(".xlsx");
		return sb.toString();
	}

	/**
	 * 根据是否有导入模型，设置合适的导出文件名称。
	 *
	 * @param template       导入模型Id。
	 * @param billFormId     实体单据Id。
	 * @param fileNamePrefix 导出单名称
	 */
	public static String genFullFileName(Long template, String billFormId, String fileNamePrefix) {
		// Appends the extension to the dated name from genFileName.
		return genFileName(template, billFormId, fileNamePrefix) + ".xlsx";

	}

	public static String genFileName(Long template, String billFormId, String fileNamePrefix) {
		StringBuilder fileName = new StringBuilder(fileNamePrefix);

		DynamicObject templateData = null;
		// template is unboxed here, so it must not be null; ids of 0 or below skip the lookup and
		// fall back to the entity display name.
		if (template > 0) {
			templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
		}
		if (templateData != null) {
			fileName.append(templateData.get("name"));
		} else {
			// Resolves the form's entity type and uses its display name when no template name is
			// available.
			BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
			fileName.append(listEntityType.getDisplayName());
		}
		LocalDate now = LocalDate.now();
		fileName.append(String.format("_%4d%02d%02d", (now.getYear()), now.getMonthValue(), now.getDayOfMonth()));
		return fileName.toString();
	}

	public static String export(QFBuilder filterParam, Object template, String routeAppId, String formId, String fileName) throws IOException {
		// Loads the records of formId that match the builder's filters through
		// BusinessDataServiceHelper.loadFromCache, then exports them as the plain overload does.
		DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values()
				.toArray(new DynamicObject[0]);
		return export(arrDimMapping, template, routeAppId, formId, fileName);
	}

	public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {

		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			// The temporary file cache stores the bytes and returns a URL, which becomes this
			// method's result.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);

			return url;
		} finally {
			// dispose deletes the streaming workbook's temporary files; it runs in finally so they
			// are removed even if writing or saving fails.
			wb.dispose();
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (null != inStream) {
					inStream.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Same storage path for an in-memory HSSF workbook, which has no temporary files and so needs
	 * no dispose step.
	 */
	public static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);

			return url;
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (null != inStream) {
					inStream.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	public static ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
			String routeAppId, Object formId, Object template, Object extendData) {
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
		ExportWriter.writeHeader(wb, sheet, styles, format);
		return format;
	}

	public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet,
			ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData, Long modelId) {
		// Column cleanup runs between building the format and writing the header, so removed
		// columns never appear in the header row.
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
		clearChangeTypeAndAuditTrail(modelId, format);
		ExportWriter.writeHeader(wb, sheet, styles, format);
		return format;
	}

	public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet,
			ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData, DynamicObject[] exportData, Consumer<ExportWriterFormat> consumer) {
		// The consumer sees the format before cleanup, so any column it adds whose key starts with
		// changetype or contains an audit-trail name can still be removed; an empty exportData
		// array skips cleanup, since there is no record to read the model from.
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
		if (consumer != null){
			consumer.accept(format);
		}
		if (exportData.length > 0){
			clearChangeTypeAndAuditTrail(exportData[0], format);
		}
		ExportWriter.writeHeader(wb, sheet, styles, format);
		return format;
	}

	public static ExportWriterFormat getExportWriterFormatAndWriteHeadCustomized(SXSSFWorkbook wb, SXSSFSheet sheet,
			ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData, long modelId, long dimensionId) {
		// Builds the format, then expands the defined-property columns, rewrites the enum column
		// and fills the rate options before writing the header, so the header shows the final
		// columns. Each step checks for a null format; the header call receives whatever format
		// results.
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
		if (null != format && format.fields.contains(COLUMN_DEFINED_PROPERTY)) {
			// 查询所有用户自定义属性的编码
			DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty", "number,propertyn", new QFilter[] {
					new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)}, "id");

			// Property numbers, ordered by id, decide the order of the new columns.
			List<String> definedPropNames = defineProps.stream().map(x -> x.getString("number")).collect(Collectors.toList());
			if (!definedPropNames.isEmpty()) {
				// 处理自定义属性列的参数
				int colIndexOfDefinedProp = -1;
				for (int i = 0; i < format.fields.size(); i++) {
					if (COLUMN_DEFINED_PROPERTY.equals(format.fields.get(i))) {
						colIndexOfDefinedProp = i;
						break;
					}
				}
				// Splits the field list around the placeholder. Example: [number,
				// definedpropertyvalue, name] with properties P1 and P2 becomes [number,
				// definedpropertyvalue - P1, definedpropertyvalue - P2, name].
				List<String> tailPart = new ArrayList<>(format.fields.subList(colIndexOfDefinedProp + 1, format.fields.size()));
				format.fields = new ArrayList<>(format.fields.subList(0, colIndexOfDefinedProp));

				// The placeholder's settings serve as the template copied for each new column.
				Map<String, Object> originPropValue = format.properties.remove(COLUMN_DEFINED_PROPERTY);
				for (String oneDefinedProp : definedPropNames) {
					// 把definedpropertyvalue替换成具体的自定义属性
					String newColumnTitle = buildDefinedPropertyColumnName(oneDefinedProp);
					format.fields.add(newColumnTitle);
					Map<String, Object> propValueConfig = new HashMap<>(8);
					originPropValue.entrySet().forEach(x -> {
						Object newValue = x.getValue();
						// DisplayName gets the property number appended and propName becomes the
						// new column name; every other setting is copied unchanged.
						if ("DisplayName".equals(x.getKey())) {
							newValue = newValue.toString() + oneDefinedProp;
						} else if ("propName".equals(x.getKey())) {
							newValue = newColumnTitle;
						}
						propValueConfig.put(x.getKey(), newValue);
					});
					format.properties.put(newColumnTitle, propValueConfig);
				}
				format.fields.addAll(tailPart);
			} else {
				// 没有找到自定义属性的值, 那么就直接删除这一列.
				format.fields.removeIf(fieldName -> COLUMN_DEFINED_PROPERTY.equals(fieldName));
				format.properties.remove(COLUMN_DEFINED_PROPERTY);
			}

		}

		//导出枚举去掉序号 遍历，将导出的数据中的自定义枚举的FlexColumn更改
		if (null != format && ENUM_NEED_SWITCH.contains(extendData) && format.fields.contains(ENUM_FIELD)) {
			//更改FlexColumn,去掉“#拼接的值”
			List<String> flexEnumItem = new ArrayList<>();
			flexEnumItem.add("enumitem.name");
			format.flexColumn.put(ENUM_FIELD, flexEnumItem);
			List<String> flexDisplayEnumItem = new ArrayList<>();
			flexDisplayEnumItem.add(ResManager.loadKDString("枚举项(名称)", "ExportUtil_1",
					"fi-bcm-business", new Object[0]));
			format.flexColumnDisplay.put(ENUM_FIELD, flexDisplayEnumItem);
			// Appends name to the existing DataKey array, creating an empty array first when none
			// is set.
			JSONArray jsonArray = (JSONArray) format.properties.get(ENUM_FIELD).getOrDefault("DataKey", new JSONArray());
			jsonArray.add("name");
			format.properties.get(ENUM_FIELD).put("DataKey", jsonArray);
		}

		if (null != format && (format.fields.contains(EXCHANGE_ATT) || format.fields.contains(ENTRYRATE_ATT))) {
			// The extended member import form with an exchange column gets the extended rate list;
			// every other case with either rate column gets the account rate list.
			if ("bcm_extmemberimp".equals(format.name) && format.fields.contains(EXCHANGE_ATT)) {
				setExtendsOfRateCombs(modelId, format);
			} else {
				setAccountRateCombs(modelId, format);
			}
		}

		ExportWriter.writeHeader(wb, sheet, styles, format);
		return format;
	}

	private static void setExtendsOfRateCombs(long modelId, ExportWriterFormat format) {
		// A null or empty result leaves the exchange column's existing InputType options
		// unchanged.
		DynamicObjectCollection accMems = getAllRatesOfExtend(modelId);
		if (CollectionUtils.isNotEmpty(accMems)) {
			List<String> combsOfRate = createCombsOfRate(accMems);
			JSONArray inputArrType = (JSONArray) format.properties.get(EXCHANGE_ATT).get("InputType");
			inputArrType.clear();
			inputArrType.addAll(combsOfRate);
		}
	}

	// 设置汇率相关的属性combo
	private static void setAccountRateCombs(long modelId, ExportWriterFormat format) {
		DynamicObjectCollection accMems = getAllRates(modelId);
		// Each option reads name # code, where code is the ExchangeEnum index for ClosingRate,
		// AverageRate and UserdefinedRate and the member number otherwise; a member numbered
		// UserdefinedRate2 keeps UserdefinedRate2 as its code. No members means no options are
		// changed.
		Map<String, String> name2Index = createMappingOfAccount();
		if (null != accMems && accMems.size() > 0) {
			List<String> accounts = new ArrayList<>(10);
			accMems.forEach(x -> {
				StringBuilder sb = new StringBuilder(16);
				sb.append(x.getString("name"));
				sb.append(" # ");
				String number = name2Index.get(x.getString("number"));
				sb.append(StringUtils.isEmpty(number) ? x.getString("number") : number);
				accounts.add(sb.toString());
			});
			// 汇率列额外追加“无”和“1”两个选项
			if (format.fields.contains(EXCHANGE_ATT)) {
				JSONArray inputArrType = (JSONArray) format.properties.get(EXCHANGE_ATT).get("InputType");
				inputArrType.clear();
				inputArrType.addAll(accounts);
				StringBuilder sb = new StringBuilder(16);
				sb.append(ExchangeEnum.NONE.getName());
				sb.append(" # ");
				sb.append(ExchangeEnum.NONE.index);

				StringBuilder sb1 = new StringBuilder(16);
				sb1.append(ExchangeEnum.ONE.getName());
				sb1.append(" # ");
				sb1.append(ExchangeEnum.ONE.index);

				inputArrType.add(sb);
				inputArrType.add(sb1);
			}

			// The entry-rate column gets only the rate members, without the NONE and ONE options.
			if (format.fields.contains(ENTRYRATE_ATT)) {
				JSONArray inputArrType = (JSONArray) format.properties.get(ENTRYRATE_ATT).get("InputType");
				inputArrType.clear();
				inputArrType.addAll(accounts);
			}
		}
	}

	/**
	 * Maps the three base rate member numbers to ExchangeEnum indexes; setAccountRateCombs uses
	 * any number missing from the map as its own code.
	 */
	public static Map<String, String> createMappingOfAccount() {
		Map<String, String> map = new HashMap<>(16);
		map.put("ClosingRate", ExchangeEnum.TERMINAL.index);
		map.put("AverageRate", ExchangeEnum.AVERAGE.index);
		map.put("UserdefinedRate", ExchangeEnum.CUSTOM.index);
		return map;
	}

	/**
	 * Builds defined property column name from defined property name.
	 * 
	 * <p>
	 * Column name format: "definedpropertyvalue - &lt;defined property name&gt;"
	 * </p>
	 * 
	 * @param definedProp Defined property name.
	 * @return Column name
	 */
	public static final String buildDefinedPropertyColumnName(String definedProp) {
		return COLUMN_DEFINED_PROPERTY + " - " + definedProp;
	}

	/**
	 * Test column name to see if it is user defined property column and its key (
	 * defined property name ) is not empty string.
	 * 
	 * @param definedPropColumnName Defined property column name.
	 * @return Returns true if user defined property column is valid,otherwise
	 *         return false.
	 */
	public static final boolean isValueDefinedPropertyColumnName(String definedPropColumnName) {
		// Null or empty names return false without matching. The pattern needs whitespace on both
		// sides of the dash and allows any text before the placeholder: definedpropertyvalue -
		// Color passes, definedpropertyvalue-Color fails, and a name ending in the dash and spaces
		// fails because its key is blank.
		if (StringUtils.isNotEmpty(definedPropColumnName)) {
			Matcher matcher = PATTERN_DEFINED_PROP.matcher(definedPropColumnName);
			if (matcher.matches()) {
				return !StringUtils.isBlank(matcher.group("key"));
			}
		}
		return false;
	}

	/**
	 * Extracts defined property name from defined property column name.
	 * 
	 * <p>
	 * The function does NOT check the input string is pre-checked using function
	 * isValueDefinedPropertyColumnName.
	 * </p>
	 * 
	 * @param definedPropColumnName Defined property column name.
	 * @return Defined property key name.
	 * @see ExportUtil#isValueDefinedPropertyColumnName(String)
	 */
	public static final String extractDefinedPropertyName(String definedPropColumnName) {
		Matcher matcher = PATTERN_DEFINED_PROP.matcher(definedPropColumnName);
		// find must succeed before group is read; for a name that does not match, group throws
		// IllegalStateException. The key is trimmed, so definedpropertyvalue - Color followed by a
		// space yields Color.
		matcher.find();
		return matcher.group("key").trim();
	}

	/**
	 * Calls remote service to build Excel writer format instance according to the
	 * form id and extend data.
	 * 
	 * @param routeAppId Called service's app id.
	 * @param formId     Export/import object's form id.
	 * @param template   Template id.
	 * @param extendData Extend data passed to the service.
	 * @return Return Excel writer format instance.
	 */
	public static ExportWriterFormat buildWriterFormat(String routeAppId, Object formId, Object template, Object extendData) {
		ExportWriterFormat format = null;
		// Asks the metadata service of the routed app for the export format, passing an empty
		// string as the third argument; the reply is JSON text.
		String exportJson = (String) DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", "getExportWriter",
				new Object[] { formId, template, "", extendData });
		// Text that is empty or does not start with [ is parsed as a single format object;
		// otherwise the reply is an array and only its first element is used, and an empty array
		// leaves the result null.
		if (StringUtils.isEmpty(exportJson) || !exportJson.startsWith("[")) {
			format = JSON.parseObject(exportJson, ExportWriterFormat.class);
		} else {
			// 返回数组时取第一个格式
			List<ExportWriterFormat> formatArr = JSON.parseArray(exportJson, ExportWriterFormat.class);
			if (formatArr != null && !formatArr.isEmpty()) {
				format = formatArr.get(0);
			}
		}
		return format;
	}

	/**
	 * @param exportData 导出数据，从中取得模型。
	 * @param format 导出列字段。
	 */
	public static void clearChangeTypeAndAuditTrail(DynamicObject exportData, ExportWriterFormat format) {
		// A record with no model id that can be resolved yields null, which the overload below
		// treats as nothing to clean.
		Long modelId = getModelId(exportData);
		clearChangeTypeAndAuditTrail(modelId, format);
	}

	public static void clearChangeTypeAndAuditTrail(Long modelId, ExportWriterFormat format) {
		// Null or 0 model ids skip cleanup and leave every column in place.
		if(modelId == null || modelId == 0L){
			return;
		}
		//如果模型下包含数据变更类型，则保留数据变更列，否则移除。
		if (!MemberReader.isExistChangeTypeDimension(modelId)) {
			clearChangeType(format);
		}
		//如果模型下包含审计跟踪维度，则保留审计跟踪列，否则移除。
		if (!MemberReader.isExistAuditTrailDimension(modelId)) {
			clearAuditTrail(format);
		}
	}

	/**
	 * Checks the property named model before modelid; a reference object gives its id, a Long is
	 * converted through LongUtil, and any other type or a missing property gives null.
	 */
	private static Long getModelId(DynamicObject dot) {
		DataEntityPropertyCollection props = dot.getDataEntityType().getProperties();
		String key = null;
		if (props.containsKey("model")) {
			key = "model";
		} else if (props.containsKey("modelid")) {
			key = "modelid";
		}
		if (key == null) {
			return null;
		}
		Object model = dot.get(key);
		if (model instanceof DynamicObject) {
			return ((DynamicObject) model).getLong("id");
		} else if (model instanceof Long) {
			return LongUtil.toLong(model);
		} else {
			return null;
		}
	}

	public static void clearChangeType(ExportWriterFormat format) {
		if (format != null) {
			// Removes every key beginning with changetype from the flex-column maps, the field
			// list and the properties, then does the same for each format in next, so nested
			// layouts lose those columns too.
			format.flexColumn.keySet().removeIf(e -> e.startsWith("changetype"));
			format.flexColumnDisplay.keySet().removeIf(e -> e.startsWith("changetype"));
			format.flexColumnDesc.keySet().removeIf(e -> e.startsWith("changetype"));
			format.fields.removeIf(e -> e.startsWith("changetype"));
			format.properties.keySet().removeIf(e -> e.startsWith("changetype"));
			if (!format.next.isEmpty()) {
				format.next.forEach(f -> {
					f.flexColumn.keySet().removeIf(e -> e.startsWith("changetype"));
					f.flexColumnDisplay.keySet().removeIf(e -> e.startsWith("changetype"));
					f.flexColumnDesc.keySet().removeIf(e -> e.startsWith("changetype"));
					f.fields.removeIf(e -> e.startsWith("changetype"));
					f.properties.keySet().removeIf(e -> e.startsWith("changetype"));
				});
			}
		}
	}

	public static void clearAuditTrail(ExportWriterFormat format) {
		if (format != null) {
			// Matching is by substring on either of the two spellings listed, so any key that
			// contains one of them at any position is removed, here and in every nested format.
			format.flexColumn.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
			format.flexColumnDisplay.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
			format.flexColumnDesc.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
			format.fields.removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
			format.properties.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
			if (!format.next.isEmpty()) {
				format.next.forEach(f -> {
					f.flexColumn.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
					f.flexColumnDisplay.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
					f.flexColumnDesc.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
					f.fields.removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
					f.properties.keySet().removeIf(e -> e.contains("audittrail") || e.contains("audittrial"));
				});
			}
		}
	}

	/**
	 * 将字符串 "A:1;B:2;C:3" 转换为 {A=1, B=2, C=3} 这样的 Map
	 * 
	 * @param valueString 要转换的字符串
	 * @return 转换后的 Map
	 */
	public static Map<String, String> convertMultiKeyValuePairString(String valueString) {
		// Null or empty input returns an immutable empty map. Example: A:1;B:2 gives {A=1, B=2};
		// an item that does not split into exactly two parts, such as A or A:1:2, fails checkState
		// with IllegalStateException; a repeated key keeps its last value.
		if (StringUtils.isEmpty(valueString)) {
			return Collections.emptyMap();
		}

		Map<String, String> result = new HashMap<>(8);
		String[] items = StringUtils.split(valueString, true, ';');
		for (String item : items) {
			String[] keyValuePair = StringUtils.split(item, true, ':');
			Preconditions.checkState(keyValuePair.length == 2, "'" + item + "' is not the key:seq:value style");
			result.put(keyValuePair[0], keyValuePair[1]);
		}
		return result;
	}

	/**
	 * 后置处理,主要处理重置A1:XX范围
	 */
	public static void postWriteSheet(SXSSFWorkbook wb, SXSSFSheet sheet) {
		try {
			// Pending rows are flushed first; an IOException from the flush is turned into a
			// KDBizException.
			sheet.flushRows();
		} catch (IOException e) {
			throw new KDBizException("export error");
		}
		CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
		// The sheet dimension is set to column A, from row 1 to the physical row count, so 120
		// rows give A1:A120.
		ctSheet.getDimension().setRef("A1:" + getColumnLabel(1) + String.valueOf(sheet.getPhysicalNumberOfRows()));
	}

	/**
	 * <p>
	 * Sample columnNo starting from 1. Returns like: A, B, ..., Z, AA, AB, ..., AZ,
	 * ...,ZZ,AAA, AAB, ...
	 * </p>
	 */
	public static String getColumnLabel(int columnNo) {

		StringBuilder sb = new StringBuilder(5);
		// Works from right to left: the remainder picks the last letter, with 0 meaning Z, and
		// each further letter comes from (n - remainder) / 26 - 1. Example: 28 gives remainder 2,
		// so B, then 0, so A, result AB; 52 gives Z, then A, result AZ; 26 gives Z alone.
		int remainder = columnNo % 26;
		if (remainder == 0) {
			sb.append("Z");
			remainder = 26;
		} else {
			sb.append(SOURCES[remainder - 1]);
		}
		// The loop stops once the reduced number falls to -1, meaning no letters remain; letters
		// are collected in reverse and flipped at the end.
		while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
			remainder = columnNo % 26;
			sb.append(SOURCES[remainder]);
		}
		return sb.reverse().toString();
	}

	/**
	 * 根据环节名称，删除所有权显示名称列属性
	 * 
	 * @param showSteptypeNameMap 要保留的环节字段及其显示名称
	 */
	public static ExportWriterFormat getAuthExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style,
			String routeAppId, String formId, long importTemplateId, String entityName, LinkedHashMap<String,String> showSteptypeNameMap) {

		// Gives each kept field its display name, then removes the properties and fields whose key
		// starts with level but is not in the map. Removals are collected first so the properties
		// map is not changed while it is being iterated. Map fields missing from the format are
		// ignored, and a null format writes no header.
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, importTemplateId, entityName);
		Iterator<Map.Entry<String, String>> iterator = showSteptypeNameMap.entrySet().iterator();
		List<String> stayFieldList = new ArrayList<>(10);
		List<String> removeFieldList = new ArrayList<>(10);
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			String  fieldName= next.getKey();
			Object showName = next.getValue();
			stayFieldList.add(fieldName);
			if (null != format) {
				Map<String, Object> propertiesMap = format.properties.get(fieldName);
				if (Objects.nonNull(propertiesMap)) {
					propertiesMap.put("DisplayName", showName);
				}
			}
		}

		if (null != format) {
			Map<String, Map<String, Object>> properties = format.properties;
			for (Map.Entry<String, Map<String, Object>> next : properties.entrySet()) {
				String key = next.getKey();
				if (key.startsWith("level")) {
					if (stayFieldList.contains(key)) {
						continue;
					}
					removeFieldList.add(key);
				}
			}
			for (String removeField : removeFieldList) {
				properties.remove(removeField);
				format.fields.remove(removeField);
			}

			ExportWriter.writeHeader(wb, sheet, style, format);
		}

		return format;
	}

	public static DynamicObjectCollection getAllDefinedRates(Long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		// Selects user-defined rate members under ExchangeRate other than the base UserdefinedRate
		// and BOYUserdefinedRate; for example, UserdefinedRate1 is returned. Results are ordered
		// by number.
		qf.and("parent.number", "=", "ExchangeRate");
		qf.and("number", "like", "UserdefinedRate%");
		List<String> notInNumber = Lists.newArrayList("UserdefinedRate", "BOYUserdefinedRate");
		qf.and("number", "not in", notInNumber);
		return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "number");
	}

	public static DynamicObjectCollection getAllRates(Long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("parent.number", "=", "ExchangeRate");
		qf.and(new QFilter("number","in",Arrays.asList("ClosingRate","AverageRate","UserdefinedRate")).or("number","like","UserdefinedRate%"));
		DynamicObjectCollection rtnValue = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "number");

		// 固定规则:期末汇率，平均汇率，用户自定义
		if (CollectionUtils.isNotEmpty(rtnValue) && rtnValue.size() > 1){
			Collections.swap(rtnValue, 0 , 1);
		}
		return rtnValue;
	}

	public static ExportWriterFormat getExportWriterFormatAndWriteHeadOfEnum(SXSSFWorkbook wb, SXSSFSheet sheet,
			ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object extendData) {
		// Same sequence as getExportWriterFormatAndWriteHead: build the format, then write its
		// header unchanged.
		ExportWriterFormat format = buildWriterFormat(routeAppId, formId, template, extendData);
		ExportWriter.writeHeader(wb, sheet, styles, format);
		return format;
	}

	/**
	 * 获取模型下所有补充汇率
	 * @param modelId 模型
	 * @return 补充的汇率项
	 */
	public static DynamicObjectCollection getAllRatesOfExtend(Long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and(new QFilter("number", "in", Arrays.asList("BOYRate",
				"BOYAverageRate", "BOYUserdefinedRate", "UserdefinedRate")));
		// Only the four listed numbers are returned, ordered by dseq.
		return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", qf.toArray(), "dseq");
	}

	/**
	 * 生成汇率的下拉选项
	 * @param accMems 补充的汇率配置
	 * @return 生成科目汇率的拼装
	 */
	public static List<String> createCombsOfRate(List<DynamicObject> accMems) {
		// Options are ordered as closing, average, each supplied member as name # number, then
		// NONE and ONE; two members give six options.
		List<String> accountComs = new ArrayList<>(10);
		StringBuilder sbTerm = new StringBuilder(16);
		sbTerm.append(ExchangeEnum.TERMINAL.getName());
		sbTerm.append(" # ");
		sbTerm.append(ExchangeEnum.TERMINAL.index);
		accountComs.add(sbTerm.toString());

		StringBuilder sbAve = new StringBuilder(16);
		sbAve.append(ExchangeEnum.AVERAGE.getName());
		sbAve.append(" # ");
		sbAve.append(ExchangeEnum.AVERAGE.index);
		accountComs.add(sbAve.toString());

		accMems.forEach(x -> {
			StringBuilder sb = new StringBuilder(16);
			sb.append(x.getString("name"));
			sb.append(" # ");
			sb.append(x.getString("number"));
			accountComs.add(sb.toString());
		});

		StringBuilder sbNone = new StringBuilder(16);
		sbNone.append(ExchangeEnum.NONE.getName());
		sbNone.append(" # ");
		sbNone.append(ExchangeEnum.NONE.index);
		accountComs.add(sbNone.toString());

		StringBuilder sbOne = new StringBuilder(16);
		sbOne.append(ExchangeEnum.ONE.getName());
		sbOne.append(" # ");
		sbOne.append(ExchangeEnum.ONE.index);

		accountComs.add(sbOne.toString());
		return accountComs;
	}
}
