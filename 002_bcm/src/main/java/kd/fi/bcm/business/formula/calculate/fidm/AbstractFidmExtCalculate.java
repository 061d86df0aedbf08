/*
 * Prepares formulas that read figures from an extension model before they are calculated.
 * initFormula sends each formula through initParams, which checks the parameter count and then
 * resolves the model by show number, the cube with its short-number map, the extension model and
 * its group, storing each on the formula. Resolution stops at the first failure, which is recorded
 * as an exception on the formula. checkMemberIsExit needs the cube and map set first; it validates
 * the dimension members and splits the measures parameter. It passes that split to the subclass
 * through updatebyVs, and getEdResultSet later turns the prepared formula into an extension-data
 * query.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.util.DmCurrencyUtil;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.fidm.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 财务数据底稿、报表定义，拓展维取数
 *
 */
public abstract class AbstractFidmExtCalculate<T extends FidmExtCommonFormula> extends AbstractFidmCalculate<FidmExtCommonFormula> {
	private static final String NUMBER = "number";
	private static final String PROJECT = "fi-bcm-business";


	@Override
	abstract int getModelIndex();

	@Override
	protected void initFormula() {
		// Formulas that already carry an exception come back unchanged from initParams, so one bad
		// formula does not stop the others from being prepared.
		originalFormulas.forEach(f -> initParams(f));
	}

	protected void initParams(FidmExtCommonFormula f) {
		//1 abstractdmcalculate init param has not error
		if (f.hasException()) {
			return;
		}

		// Three is the only count checked here; each subclass places model, extension model,
		// dimensions and measures at the indexes it returns.
		if(f.getParamList().size()<3) {
			f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于3，请检查公式。", "AbstractFidmExtCalculate_1",PROJECT)));
			return;
		}

		//2 model
		String showNumber = getParam(f,getModelIndex());
		// The model parameter is matched against shownumber, not number; both values end up in the
		// model tuple below.
		Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_model","id,number,shownumber",new QFBuilder()
				.add("shownumber", "=", showNumber).toArray()));
		if (!model.isPresent()) {
			f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "AbstractFidmCalculate_2", PROJECT)));
			return;
		}
		// 3 check cube
		f.setShownumbner(showNumber);
		String cube = getCube(f);
		Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
		f.setShownumbner(showNumber);
		f.setCube(cube);
		f.setShortNumber2Num(shortNumber2Num);

		//4 check ext model exit
		String extnumber = getParam(f,getExtModelIndex());
		// The extension model must belong to the model found above, so the same number under
		// another model is not accepted.
		Optional<DynamicObject> extmodel = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_extendsmodel","id,number,extendsgroup",new QFBuilder()
				.add("number", "=", extnumber)
				.and("model","=",model.get().getLong("id"))
				.toArray()));
		if (!extmodel.isPresent()) {
			f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展模型%s不存在，请检查公式。", "AbstractFidmExtCalculate_2", PROJECT), extnumber)));
			return;
		}
		// 5 check group
		DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.get().getLong("id"),extmodel.get().getString("extendsgroup.number"));
		f.setExtModel(new Pair<>(extmodel.get().getLong("id"),extnumber));
		f.setExtGroup(new Pair<>(groupObj.getString("number"),groupObj.getString("grouptype")));
		// Tuple order is id, show number, number; VDmExCalculate reads p1 as the model id.
		f.setModel(new Tuple<>(model.get().getLong("id"),model.get().getString("shownumber"),model.get().getString(NUMBER)));

		//6 check member exit
		checkMemberIsExit(f, shortNumber2Num,cube);
		sortFormulaParamList(f);
		// VDmvCalculate's TreeMap comparator reads this map to order dimensions.
		Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
		f.setMemberNum2Dseq(memberNum2Dseq);
	}

	/**
	 * Validates every member of the dimensions parameter against the cube and records $all
	 * dimensions. It rewrites the entity list when EC, DC or PC currencies are used, then splits
	 * the measures parameter. A member that is neither found nor $all sets an exception and ends
	 * the method before measures are read.
	 */
	public void checkMemberIsExit(FidmExtCommonFormula f, Map<String, String> shortNumber2Num,String cube) {
		//Member
		if(f.hasException()) {
			return;
		}

		String dimAndMembers = getParam(f, getDimsIndex());
		String[] dim2MemArr = dimAndMembers.split(","); //4G.ENTITY.{0739;7000}
		List<String> left = new ArrayList<>(8);
		List<String> right = new ArrayList<>(8);
		List<String> allDimShortNumbers = new ArrayList<>(8);
		List<String> entitys = new ArrayList<>(8);
		List<String> currencys = new ArrayList<>(8);
		List<String> processs = new ArrayList<>(8);

		for (String item : dim2MemArr) {
			// Empty items, as from a trailing comma, are skipped.
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			//4G.c.{0739;7000}
			String[] splitArr = VDmFormula.splitDimAndMemb(item);
			// Items whose short number is not a dimension of the cube are ignored without an
			// error.
			if (shortNumber2Num.containsKey(splitArr[0])) {
				// Braces are optional: E.{A;B} and E.A both give a member list, which is then
				// split on semicolons.
				String para = splitArr[1].startsWith("{") && splitArr[1].endsWith("}") ?
						splitArr[1].substring(1, splitArr[1].length() - 1) : splitArr[1];
				List<String> members = Arrays.asList(para.split(";"));
				// Only the currency dimension sets this flag, matching EC, DC or PC without regard
				// to case; it drives the currency handling after the loop.
				if("C".equalsIgnoreCase(splitArr[0]) && members.stream().anyMatch(s -> s.equalsIgnoreCase("ec") || s.equalsIgnoreCase("dc") || s.equalsIgnoreCase("pc")))
				{
					f.setUseEcDcPcStr(true);
				}
				for (String member : members) {
					IDNumberTreeNode membernode = null;
					// An entity written as parent_org is split at the first underscore, so
					// 0739_7000 gives parent 0739 and org 7000; only the org is looked up, and the
					// parent goes to checkParentChild.
					if("E".equalsIgnoreCase(splitArr[0])&& member.contains("_"))
					{
						int index = member.indexOf("_");
						String parentnumber = member.substring(0, index);
						String orgnumber = member.substring(index + 1);
						membernode = MemberReader.findMemberByNumber(cube, DimEntityNumEnum.ENTITY.getNumber(), orgnumber);
						checkParentChild(parentnumber, membernode);
					}
					else
					{
						membernode = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(splitArr[0]), member);
					}
					// Found members are kept per dimension only for E, C and BP, the lists the
					// currency step needs; members of other dimensions just pass.
					if (membernode != null && membernode != IDNumberTreeNode.NotFoundTreeNode) {
						if ("E".equalsIgnoreCase(splitArr[0])) {

							entitys.add(member);
						} else if ("C".equalsIgnoreCase(splitArr[0])) {
							currencys.add(member);
						} else if ("BP".equalsIgnoreCase(splitArr[0])) {
							processs.add(member);
						}
						continue;
					}

					// $all is tried only after the lookup fails; it marks the whole dimension as
					// all-columns instead of filtering members.
					if("$all".equalsIgnoreCase(member.toLowerCase(Locale.ENGLISH))){
						f.addAllCols(splitArr[0]);
						continue;
					}

					f.setException(new InvalidParamException(String.format(ResManager.loadKDString("成员或者变量%s不存在，请检查公式。", "AbstractFidmExtCalculate_3", PROJECT), member)));
					return;
				}
				// A dimension is listed only after all its members passed, because any failure has
				// already returned.
				allDimShortNumbers.add(splitArr[0]);
			}
		}

		//币种成员处理EC、DC、PC
		if(f.getUseEcDcPcStr() == Boolean.TRUE && !f.getMemberinAllCols("E")) {
			MultiKeyMap orgCurrencyMap = DmCurrencyUtil.handleECDC(f.getCube(), entitys,
					currencys, processs, f.getMemberinAllCols("BP") || processs.size() == 0);
			f.addCurrency(currencys.toArray(new String[0]));
			// With DC (matched case-sensitively) and BP as $all, the entities stay as written.
			// Otherwise only the entities in the returned org-currency map remain, and the
			// dimension parameter is rewritten with them.
			List<String> validEntitys = (currencys.contains("DC")
					&& f.getMemberinAllCols("BP") == true) ? entitys
					: getEntitysFormMap(orgCurrencyMap);
			changeDimParam(f, "E", validEntitys);
			f.setOrgCurrencymap(orgCurrencyMap);
		}

		// measures
		String extdimAndMembers = getParam(f, getMeasuresIndex());
		String[] extdim2MemArr = extdimAndMembers.split(",");
		String extnumber = getParam(f,getExtModelIndex());
		QFilter extmodelFilter = new QFilter(NUMBER,"=",extnumber).and("model.shownumber","=",getParam(f,getModelIndex()));
		DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel","id",new QFilter[]{extmodelFilter});
		List<String> extfields = new ArrayList<>(8);
		for(String item:extdim2MemArr)
		{
			// Items that are dimension short numbers go to left; any other item must be a field of
			// the extension model and goes to right and extfields. A missing field sets an
			// exception but the loop continues.
			if(shortNumber2Num.containsKey(item))
			{
				left.add(item);
			}
			else
			{
				QFilter fieldFilter = new QFilter("extmodelid","=",extmodel.getLong("id")).and("extfield.number","=",item);
				DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield","extfield,extfield.number",new QFilter[]{fieldFilter});
				if(Objects.isNull(fieldCol))
				{
					f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展维成员%s不存在，请检查公式。", "AbstractFidmExtCalculate_4", PROJECT), item)));
				}
				else
				{
					right.add(item);
					extfields.add(item);
				}
			}
		}
		f.setExtfields(extfields.toArray(new String[0]));
		// The pair holds no row dimensions and uses the extension fields as columns.
		f.setMultiRow(new Pair<>(new String[] {},extfields.toArray(new String[0])));
		f.setAllDimShortNumber(allDimShortNumbers.toArray(new String[0]));
		// The subclass receives the split lists after all other formula state is set.
		updatebyVs(f, left, right);
	}

	abstract void updatebyVs(FidmExtCommonFormula f, List<String> left, List<String> right);

	/**
	 * Only a type of $all, compared without case, has an effect: it drops the dimension's entry
	 * from the dimensions parameter.
	 */
	public void dimchangebyVar(String dim,String type,FidmExtCommonFormula f)
	{
		if ("$all".equals(type.toLowerCase(Locale.ENGLISH))) {
			changeOneDimParam(f,dim,"");
			return;
		}
	}

	/**
	 * Items whose part before the first dot equals dim in upper case become dim.value, or are
	 * dropped when value is empty; other items keep their order. With E.{A;B},C.DC, dim e and
	 * value X the result is E.X,C.DC. The old ParamItem is removed and a new string item is
	 * inserted at the same index.
	 */
	public void changeOneDimParam(FidmExtCommonFormula f,String dim,String value){
		int dimIndex = getDimsIndex();
		String dimAndMembers = getParam(f, dimIndex);
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		List<String> result = new ArrayList<>(dim2MemList.size());
		for (String temp : dim2MemList) {
			String[] dim2MemArr = temp.split("\\.");
			if (Objects.equals(dim.toUpperCase(Locale.ENGLISH), dim2MemArr[0])) {
				if (StringUtils.isNotEmpty(value)) {
					result.add(dim2MemArr[0] + "." + value);
				}
			} else {
				result.add(temp);
			}
		}
		f.getParamList().remove(dimIndex);
		f.getParamList().add(dimIndex,new ParamItem(new StringExpr(String.join(",", result))));
	}

	/**
	 * Selects the formula's extension fields, summed and across several orgs, using the distinct
	 * keys of dim2MembMap as selected dimensions. dimFilter may hold fewer keys, so a dimension
	 * can be selected without being filtered. filterMapCheck runs on the query info before the
	 * query executes.
	 */
	protected static EDResultSet getEdResultSet(DataSetExtService extService, FidmExtCommonFormula formula, HashMultimap<String, String> dim2MembMap, Map<String, String[]> dimFilter) {
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(formula.getShownumbner(),formula.getExtGroup().p1, formula.getExtModel().p2);
		edQueryComInfo.setExtselects(formula.getExtfields());
		edQueryComInfo.setNeedSum(true);
		edQueryComInfo.setMultiOrg(true);
		edQueryComInfo.setDimselects(dim2MembMap.keys().stream().distinct().toArray(String[]::new));
		edQueryComInfo.setDimFilter(dimFilter);
		extService.filterMapCheck(edQueryComInfo);
		return ExtDataServiceHelper.queryData(edQueryComInfo);
	}

	@Override
	abstract int getDimsIndex();

	/**
	 * Index of the extension model number, read by both initParams and checkMemberIsExit.
	 */
	abstract int getExtModelIndex();

	/**
	 * Index of the comma-separated measures parameter split in checkMemberIsExit.
	 */
	abstract int getMeasuresIndex();
}
