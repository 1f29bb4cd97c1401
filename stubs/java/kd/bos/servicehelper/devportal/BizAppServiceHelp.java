// Stand-in for the Kingdee Cosmic platform: application ids by number, read from the stand-in table bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

	/** The id of the application with this number (e.g. "conm"), null if the table has none. */
	public static String getAppIdByAppNumber(String appNumber) {
		for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
				new QFilter[] { new QFilter("number", "=", appNumber) })) {
			return app.getString("id");
		}
		return null;
	}
}
