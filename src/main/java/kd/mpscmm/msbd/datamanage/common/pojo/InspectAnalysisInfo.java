/*
 * Read-only daily figures for one inspect unit, set only by the constructor. normalNum is passed
 * in as given and is not derived from the other two counts.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * 巡检分析：某天一个巡检单元的巡检数量、异常数量与正常数量（首页卡片图表用）。
 */
public class InspectAnalysisInfo {

	/** 巡检日期，格式同图表横坐标 */
	private String inspectDate;

	private Long totalNum;

	private Long expNum;

	private Long normalNum;

	public InspectAnalysisInfo(String inspectDate, Long totalNum, Long expNum, Long normalNum) {
		this.inspectDate = inspectDate;
		this.totalNum = totalNum;
		this.expNum = expNum;
		this.normalNum = normalNum;
	}

	public String getInspectDate() {
		return inspectDate;
	}

	public Long getTotalNum() {
		return totalNum;
	}

	public Long getExpNum() {
		return expNum;
	}

	public Long getNormalNum() {
		return normalNum;
	}
}
