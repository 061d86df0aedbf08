/*
 * Describes a source product whose dimension list is kept as bcm_isbaseentlist rows tied to a
 * scheme, and seeds a fixed set of nine rows when a scheme has none yet. preOutEntityData builds
 * one record per table row and saves them in a batch. getDimQFilter and getDimEntityName read
 * those rows back by scheme and by id. The remaining overrides return fixed answers: one view, a
 * match-all detail filter, empty checks and true for expressions.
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

class NGACC_CProduct implements IProduct {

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
		// Returns the entitynumber of the row with this id, for example bd_accounttable for the
		// AccountTable row, or null when the id matches nothing.
		DynamicObject bizNum = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[] { new QFilter("id", "=", id) });
		if (bizNum != null) {
			return bizNum.getString("entitynumber");
		}
		return null;
	}

	@Override
	public QFilter getDimQFilter(IDataModel mdoel, IFormView view) {
		// The filter keeps only rows whose scheme is the one selected in the model; a null scheme
		// value would fail on getLong.
		DynamicObject dynamicObject = (DynamicObject) mdoel.getValue("scheme");
		return new QFilter("scheme", "=", dynamicObject.getLong("id"));
	}

	@Override
	public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
		return QFilter.of("1=?", new Object[] { 1 });
	}

	@Override
	public void preOutEntityData(DynamicObject dataobject) {
		boolean isTrue = true;
		// If any row already belongs to this scheme the method returns without writing, so
		// repeated calls do not duplicate the seeded rows.
		boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[] { new QFilter("scheme", "=", dataobject.get("id")) });
		if (!exists) {
			// Unlike NGACCProduct there is no comassist branch; every scheme gets the same nine
			// rows.
			String[][] preData = initPreData();
			DynamicObject[] waitsave = new DynamicObject[preData.length];
			for (int i = 0; i < preData.length; i++) {
				String[] row = preData[i];
				// Positions in each row map to number, localized name and entitynumber in that
				// order; the scheme, system flag, current user and time are added to every record.
				DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
				basedataList.set("number", row[0]);
				basedataList.set("name", new LocaleString(row[1]));
				basedataList.set("entitynumber", row[2]);
				basedataList.set("scheme", dataobject);
				basedataList.set("issys", isTrue);
				basedataList.set("creator", RequestContext.get().getUserId());
				basedataList.set("createtime", new Date());
				waitsave[i] = basedataList;
			}
			// One save call writes all nine records after they are built.
			SaveServiceHelper.save(waitsave);
		}
	}

	/**
	 * Extends the six shared rows with OrgView, AccountTable and ReClassParam, whose entity
	 * numbers are bd_accountingsysviewsch, bd_accounttable and bcm_reclassparam.
	 */
	private String[][] initPreData() {
		String[][] preData = new String[][] { 
			{ "Entity", ResManager.loadKDString("核算主体", "IProduct_14", "fi-bcm-business", new Object[0]), "bos_org" },
			{ "AccountBookType", ResManager.loadKDString("账簿类型", "IProduct_15", "fi-bcm-business", new Object[0]), "bd_accountbookstype" },
			{ "AccountView", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "bd_accountview" },
			{ "Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "bd_period" }, 
			{ "Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "bd_currency" },
			{ "ChangeType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "bcm_fetchtype" },
			{ "OrgView", ResManager.loadKDString("核算视图", "IProduct_17", "fi-bcm-business", new Object[0]), "bd_accountingsysviewsch" }, 
			{ "AccountTable", ResManager.loadKDString("科目表", "IProduct_18", "fi-bcm-business", new Object[0]), "bd_accounttable" },
			{ "ReClassParam", ResManager.loadKDString("重分类参数", "IProduct_19", "fi-bcm-business", new Object[0]), "bcm_reclassparam" },
		};
		return preData;
	}

	@Override
	public Map<String, DynamicObject> checkDimNumbers(DynamicObject view) {
		// Empty maps and arrays here mean no checks or combine order apply to this product, while
		// callers still get non-null values.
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
		return new String[][] {};
	}
	
	// 是否存在表达式关系
	@Override
	public boolean hasExpr() {
		return true;
	}

}
