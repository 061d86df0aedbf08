/*
 * Describes a source product whose dimension list is kept as bcm_isbaseentlist rows tied to a
 * scheme, and seeds those rows the first time a scheme has none. preOutEntityData picks one of two
 * fixed tables by the scheme's comassist flag, turns each table row into a new bcm_isbaseentlist
 * record and saves them together. getDimQFilter and getDimEntityName later read those same rows,
 * by scheme and by id. The other overrides return fixed answers: one view, a detail filter that
 * matches every row, empty check results, and true for expressions.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NGACCProduct implements IProduct {

	@Override
	public String getDimEntity() {
		return "bcm_isbaseentlist";
	}

	@Override
	public boolean isMulti(String view) {
		return false;
	}

	@Override
	public String getDimEntityName(Long id) {
		// Looks the row up by primary key and returns its entitynumber, the third column of the
		// seeded table (for the Entity row that is bos_org); returns null when no row has that id.
		DynamicObject bizNum = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[] { new QFilter("id", "=", id) });
		if (bizNum != null) {
			return bizNum.getString("entitynumber");
		}
		return null;
	}

	@Override
	public QFilter getDimQFilter(IDataModel mdoel, IFormView view) {
		// Expects the model's scheme field to hold an object; the filter limits dimension rows to
		// those seeded for that scheme in preOutEntityData.
		DynamicObject dynamicObject = (DynamicObject) mdoel.getValue("scheme");
		return new QFilter("scheme", "=", dynamicObject.getLong("id"));
	}

	@Override
	public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
		// A parameterised 1=1 condition, so detail queries get no extra restriction.
		return QFilter.of("1=?", new Object[] { 1 });
	}

	@Override
	public void preOutEntityData(DynamicObject dataobject) {
		boolean isTrue = true;
		// Seeding runs once per scheme: if any row already points at this scheme's id, nothing is
		// created, so rows from earlier calls are neither duplicated nor overwritten.
		boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist",
				new QFilter[] { new QFilter("scheme", "=", dataobject.get("id")) });
		if (!exists) {
			String[][] preData = null;
			// With comassist set the table gains the two public-dimension rows, giving eight
			// records instead of six.
			if (dataobject.getBoolean("comassist")) {
				preData = initPreDataComAssist();
			} else {
				preData = initPreData();
			}
			DynamicObject[] waitsave = new DynamicObject[preData.length];
			for (int i = 0; i < preData.length; i++) {
				String[] row = preData[i];
				// Table columns map by position: index 0 to number, index 1 to the localized name,
				// index 2 to entitynumber.
				DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
				basedataList.set("number", row[0]);
				basedataList.set("name", new LocaleString(row[1]));
				basedataList.set("entitynumber", row[2]);
				// Stores the scheme object itself as the reference, which is what the exists check
				// above matches on the next call.
				basedataList.set("scheme", dataobject);
				basedataList.set("issys", isTrue);
				basedataList.set("creator", RequestContext.get().getUserId());
				basedataList.set("createtime", new Date());
				waitsave[i] = basedataList;
			}
			// All records are saved in a single batch after the loop, so nothing is written unless
			// every record was built.
			SaveServiceHelper.save(waitsave);
		}
	}

	/**
	 * Each row holds the dimension number, a display name loaded through ResManager by its
	 * resource key, and the entity number that getDimEntityName later returns.
	 */
	private String[][] initPreData() {
		String[][] preData = new String[][] { 
			{ "Entity", ResManager.loadKDString("核算主体", "IProduct_14", "fi-bcm-business", new Object[0]), "bos_org" },
			{ "AccountBookType", ResManager.loadKDString("账簿类型", "IProduct_15", "fi-bcm-business", new Object[0]), "bd_accountbookstype" },
			{ "AccountView", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "bd_accountview" },
			{ "Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "bd_period" }, 
			{ "Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "bd_currency" },
			{ "ChangeType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "bcm_fetchtype" },
			
		};
		return preData;
	}

	/**
	 * The same six rows as initPreData followed by comassist1 and comassist2, whose entity number
	 * equals their own number.
	 */
	private String[][] initPreDataComAssist() {
		String[][] preData = new String[][] { 
			{ "Entity", ResManager.loadKDString("核算主体", "IProduct_14", "fi-bcm-business", new Object[0]), "bos_org" },
			{ "AccountBookType", ResManager.loadKDString("账簿类型", "IProduct_15", "fi-bcm-business", new Object[0]), "bd_accountbookstype" },
			{ "AccountView", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "bd_accountview" },
			{ "Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "bd_period" }, 
			{ "Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "bd_currency" },
			{ "ChangeType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "bcm_fetchtype" },
			{ "comassist1", ResManager.loadKDString("公共维度1", "IProduct_20", "fi-bcm-business", new Object[0]), "comassist1" },
			{ "comassist2", ResManager.loadKDString("公共维度2", "IProduct_21", "fi-bcm-business", new Object[0]), "comassist2" },
		};
		return preData;
	}

	@Override
	public Map<String, DynamicObject> checkDimNumbers(DynamicObject view) {
		// No dimension-number check is made for this product; callers get an empty map rather than
		// null.
		return new HashMap<String, DynamicObject>();
	}

	@Override
	public Map<String, DynamicObject> checkEnableMissDim(DynamicObject view) {
		return new HashMap<String, DynamicObject>();
	}

	@Override
	public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
		return new String[][] {};
	}

	@Override
	public String byFrom() {
		return null;
	}

	@Override
	public String[][] getCombineSeq() {
		return new String[][] { };
	}

	// 是否存在表达式关系
	@Override
	public boolean hasExpr() {
		return true;
	}

}
