/*
 * Name/value bean for one plugin custom parameter, with a no-argument constructor and setters as
 * well as an all-fields constructor.
 */
package kd.mpscmm.msbd.common.pojo;

/**
 * 插件的一个自定义参数（自定义参数界面返回其列表）。
 * 列表存入巡检单元插件分录的 customparameter_tag：[{"name":"...","val":"..."}]，插件按 val 读取。
 */
public class MethodParameter {

	/** 参数名 */
	private String name;

	/** 参数值 */
	private String val;

	public MethodParameter() {
	}

	public MethodParameter(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}
}
