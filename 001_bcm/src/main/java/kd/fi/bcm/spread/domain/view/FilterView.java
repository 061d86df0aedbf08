/*
 * Holds the three dimension domains that scope a spreadsheet view (viewpoint, page and filter) and
 * answers lookups across them by dimension number. changePageDim and changeFilterDim swap in a
 * dimension only when no matching one exists or its members differ, and report whether anything
 * changed. Before that check, changeFilterDim rewrites member scopes on floated base-point lines
 * in the given SpreadManager's areas, so that scopes holding the CURRENT system variable follow
 * the newly chosen first member. The lookup methods check the page domain before the viewpoint
 * domain, and some then check the filter domain. They return the first hit, or an empty string or
 * false when nothing matches.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class FilterView implements Serializable {

   
	private static final long serialVersionUID = 1L;
	 /**
     * viewpoint dimen
     */
    private ViewPointDimDomain viewPointDomain;
    /**
     * page dimen
     */
    private PageDimDomain pageDomain;
    
    /**
     * filter dimen
     */
    private FilterDimDomain filterDomain;
    
    /**
     * Read and written only through its accessor pair here; nothing else in this class consults
     * it.
     */
    private boolean isHasReactFixMember = false;
	
	public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain) {
		this.viewPointDomain = viewPointDomain;
		this.pageDomain = pageDomain;
		// Starts with an empty filter domain so changeFilterDim and isInFliterDomain have a domain
		// to work on; the three-argument constructor takes whatever filter domain it is given,
		// including null.
		this.filterDomain = new FilterDimDomain();
	}


	public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain, FilterDimDomain filterDomain) {
		this.viewPointDomain = viewPointDomain;
		this.pageDomain = pageDomain;
		this.filterDomain = filterDomain;
	}

	public boolean changePageDim(IDimension newVal) {
		IDimension old=pageDomain.getDimension(newVal);
		// A change is recognised in three cases: the page domain has no dimension matching newVal,
		// the stored one is not equal, or the two member lists differ. When there is no match, old
		// is null and is passed to replaceDimension as is.
		if((old==null) || !old.equals(newVal) || !old.getMembers().equals(newVal.getMembers())) {
			pageDomain.replaceDimension(old, newVal);
			return true;
		}
		return false;
	}
	
	
	
	public boolean changeFilterDim(IDimension newVal, SpreadManager sm) {
		//新值切换到浮动基点时的处理
		if(sm != null && newVal.getMembers() != null && !newVal.getMembers().isEmpty()){
			// Visits every base point of every area, but only floated inner lines whose dimension
			// number equals newVal's; every other scope is left as it was.
			Set<PositionInfo> posInfoSet = sm.getAreaManager().getPostionInfoSet();
			for(PositionInfo posInfo : posInfoSet){
				List<BasePointInfo> basePoints = posInfo.getBasePoints();
				for(BasePointInfo baseInfo : basePoints){
					List<BasePointInnerLineInfo> basePointInnerLineInfo = baseInfo
							.getBasePointInnerLineInfo();
					for(BasePointInnerLineInfo lineInfo : basePointInnerLineInfo){
						if(!lineInfo.isFloated())
							continue;
						List<DynaMembScopeInfo> dynaMembScopes = lineInfo.getDynaMembScopes();
						for(DynaMembScopeInfo scope : dynaMembScopes){
							if(newVal.getNumber().equals(lineInfo.getDimension().getNumber()) 
									){
								// A scope that still holds the CURRENT system variable, matched on
								// both number and id, keeps its original id and number in the temp
								// fields and is then overwritten with newVal's first member. A
								// first member with id -1 leaves the scope untouched.
								if(scope.getMember().getNumber().equals(SystemVarsEnum.CURRENT.getNumber())
								    && String.valueOf(scope.getMember().getId()).equals(SystemVarsEnum.CURRENT.getId())){
									if(newVal.getMembers().get(0).getId()!=-1L){
										((DimMember) scope.getMember()).setTemp_id(scope.getMember().getId());
										((DimMember) scope.getMember()).setTemp_number(scope.getMember().getNumber());
										scope.getMember().setId(newVal.getMembers().get(0).getId());
										scope.getMember().setNumber(newVal.getMembers().get(0).getNumber());
										((DimMember) scope.getMember()).setPar_SonNum(newVal.getMembers().get(0).getPar_SonNum());
									}
									
								}else{
									//先判断上一次是否被处理过，再判断当前是否是成员标识
									DimMember member = (DimMember) scope.getMember();
									// The temp fields written above identify a scope that started
									// as CURRENT, so a later filter change overwrites it again
									// with the new first member; scopes that never held CURRENT
									// are skipped.
									if(member.getTemp_number()!=null && member.getTemp_number().equals(SystemVarsEnum.CURRENT.getNumber())
										    && String.valueOf(member.getTemp_id()).equals(SystemVarsEnum.CURRENT.getId())){
										scope.getMember().setId(newVal.getMembers().get(0).getId());
										scope.getMember().setNumber(newVal.getMembers().get(0).getNumber());
										member.setPar_SonNum(newVal.getMembers().get(0).getPar_SonNum());
									}
								}
							}
						}
					}
				}
			}
        }
		// Same change test as changePageDim, applied by removing the old entry and adding the new
		// one. For example, the same dimension with members [A] before and [B] now returns true.
		IDimension old = filterDomain.getDimension(newVal);
		if ((old == null) || !old.equals(newVal) || !old.getMembers().equals(newVal.getMembers())) {
			filterDomain.removeDimension(old);
			filterDomain.addDimension(newVal);
			return true;
		}
		return false;
	}

	/**
	 * 过滤条件中是否包含这个维度
	 * @param dimNum
	 * @return
	 */
	public boolean isDimInCommonFilter(String dimNum){
		// Only the page and viewpoint domains are searched; a dimension that exists only in the
		// filter domain gives false. Null domains are skipped.
		boolean isCommonFilterInPV=false;
		PageDimDomain pageDomain=this.getPageDomain(); 
		ViewPointDimDomain viewPointDomain=this.getViewPointDomain(); 
		if (pageDomain!=null) {
				for (IDimension dimension:pageDomain.getDimensions()) {
					if (dimNum.equals(dimension.getNumber())) {
						isCommonFilterInPV=true;
						break;
					}
				}
		}
		if (!isCommonFilterInPV && viewPointDomain!=null) {
				for (IDimension dimension:viewPointDomain.getDimensions()) {
					if (dimNum.equals(dimension.getNumber())) {
						isCommonFilterInPV=true;
						break;
					}
				}	
		}		
		return isCommonFilterInPV;
	}
	
	/**
	 * 获取维度对应的单个成员
	 * @param dimNum
	 * @return
	 */
	public String getDimMember(String dimNum) {
		PageDimDomain pageDomain = this.getPageDomain();
		ViewPointDimDomain viewPointDomain = this.getViewPointDomain();
		FilterDimDomain filterDimDomain = this.getFilterDomain();
		if (pageDomain != null) {
			for (IDimension dimension : pageDomain.getDimensions()) {
				if (dimNum.equals(dimension.getNumber()) && dimension.getMembers().size()>0) {
					return dimension.getMembers().get(0).getNumber();
				}
			}
		}
		if (viewPointDomain != null) {
			for (IDimension dimension : viewPointDomain.getDimensions()) {
				if (dimNum.equals(dimension.getNumber())&& dimension.getMembers().size()>0) {
					return dimension.getMembers().get(0).getNumber();
				}
			}
		}
		if (filterDimDomain != null) {
			for (IDimension dimension : filterDimDomain.getDimensions()) {
				if (dimNum.equals(dimension.getNumber())&& dimension.getMembers().size()>0) {
					return dimension.getMembers().get(0).getNumber();
				}
			}
		}
		return "";
	}
	
	public ViewPointDimDomain getViewPointDomain() {
		return this.viewPointDomain;
	}

	/**
	 * Gives the same answer as isDimInCommonFilter but scans every dimension without stopping
	 * early and does not check for null, so both the page and viewpoint domains must be set.
	 */
	public boolean isInCommonFilter(String dimNum) {
		boolean isInFilter = false;
		for (IDimension dimension : this.getPageDomain().getDimensions()) {
			if (dimension.getNumber().equals(dimNum)) {
				isInFilter = true;
			}
		}
		for (IDimension dimension : this.getViewPointDomain().getDimensions()) {
			if (dimension.getNumber().equals(dimNum)) {
				isInFilter = true;
			}
		}
		return isInFilter;
	}
	/**
	 * Looks only at the filter domain, which must not be null here.
	 */
	public boolean isInFliterDomain(String dimNum) {
		boolean isInFilter = false;
		for(IDimension dimension : this.getFilterDomain().getDimensions()) {
			if(dimension.getNumber().equals(dimNum)) {
				isInFilter = true;
			}
		}
		return isInFilter;
	}

	
	/**
	 * Expects a matching dimension to have at least one member; get(0) on an empty member list
	 * throws. The filter domain is not searched.
	 */
	public String getCommonFilterNum(String dimNum) {
		for (IDimension dimension : this.getPageDomain().getDimensions()) {
			if (dimension.getNumber().equals(dimNum)) {
				return dimension.getMembers().get(0).getNumber();
			}
		}
		for (IDimension dimension : this.getViewPointDomain().getDimensions()) {
			if (dimension.getNumber().equals(dimNum)) {
				return dimension.getMembers().get(0).getNumber();
			}
		}
		return "";
	}

	public FilterDimDomain getFilterDomain() {
		return filterDomain;
	}
	
	public void setFilterDomain(FilterDimDomain filterDomain) {
		this.filterDomain=filterDomain;
	}

	public void setViewPointDomain(ViewPointDimDomain viewPointDomain) {
		this.viewPointDomain = viewPointDomain;
	}

	public PageDimDomain getPageDomain() {
		return pageDomain;
	}

	public void setPageDomain(PageDimDomain pageDomain) {
		this.pageDomain = pageDomain;
	}

	public boolean isHasReactFixMember() {
		return isHasReactFixMember;
	}

	public void setHasReactFixMember(boolean hasReactFixMember) {
		this.isHasReactFixMember = hasReactFixMember;
	}
	
	

	
	
}
