/*
 * Supplies the admin-org filter field for a cost-center authorization list. It looks up the list's
 * bill form id in CostCenterFilterPropContainer's map, parses the JSON stored there into a map,
 * and reads its adminorgfilterfield entry.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRFilterList;

/**
 * 成本中心授权列表界面插件
 *
 */
public class CostCenterPermList extends HRFilterList {
	
	private static final Log logger = LogFactory.getLog(CostCenterPermList.class);
	
	@Override
    protected String getAdminOrgFilterField() {
		// 成本中心授权

		ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// The cast assumes the list was opened with a ListShowParameter.
		String billFormId = listParameter.getBillFormId();
		String adminorgfilterfield = this.getFilterPropValue(billFormId, "adminorgfilterfield");
		
		return adminorgfilterfield;
	}
	
	private String getFilterPropValue(String billFormId, String filterPropKey) {
		String filterPropJson = "";
		Map<String, String> filterPropMap = CostCenterFilterPropContainer.getFilterPropMap();
		String billFormIdValue = filterPropMap.get(billFormId);
		if(Objects.nonNull(billFormIdValue)) {
			filterPropJson = billFormIdValue;
		}
		// A form id with no entry, or an empty entry, returns an empty string without parsing.
		if(HRStringUtils.isEmpty(filterPropJson)) {
			return filterPropJson;
		}
		
		// 将JSON字符串转化为JAVA的HashMap对象
		Map<String, String> filterPropDetailMap = null;
		try {
			// A parse failure is only logged; the null map then yields an empty string, as does a
			// missing key.
			filterPropDetailMap = HRJSONUtils.cast(filterPropJson, HashMap.class);
		} catch (IOException e) {
			logger.error(e);
		} 
		String filterPropValue = "";
		if(filterPropDetailMap != null && Objects.nonNull(filterPropDetailMap.get(filterPropKey))) {
			filterPropValue = filterPropDetailMap.get(filterPropKey);
		}
		return filterPropValue;
	}
	
}
