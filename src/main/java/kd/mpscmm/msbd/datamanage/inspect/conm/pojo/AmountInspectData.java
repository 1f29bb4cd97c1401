/*
 * Holds one bill's amount check figures: id, bill number, partner, an inOrg flag, three pairs of
 * cur and cal amounts, an error message and per-entry details keyed by a Long id. It has only
 * getters and setters, so callers fill and compare the pairs themselves.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm.pojo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

@SuppressWarnings("all")
public class AmountInspectData {
    private Long id;
    private String billNo;
    private Long partner;
    private Boolean inOrg;
    /**
     * The cur amounts and the first two cal amounts start at BigDecimal.ZERO (scale 0), so an
     * unset amount reads as zero rather than null. The setters store whatever they receive,
     * including null.
     */
    private BigDecimal curPreAmount = BigDecimal.ZERO;
    private BigDecimal curAmount = BigDecimal.ZERO;
    private BigDecimal curOrderAmount = BigDecimal.ZERO;
    private BigDecimal calPreAmount = BigDecimal.ZERO;
    private BigDecimal calAmount = BigDecimal.ZERO;
    /**
     * Starts as zero with scale 10 (0E-10). compareTo against BigDecimal.ZERO gives 0, but equals
     * returns false because the scales differ, so only compareTo matches it with the other amounts
     * regardless of scale.
     */
    private BigDecimal calOrderAmount = new BigDecimal(BigInteger.ZERO, 10);
    private String errorMsg;
    /**
     * Stays null until setEntryDatas is called, because no default map is created.
     */
    private Map<Long, EntryInspectData> entryDatas;

    public AmountInspectData() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getCurPreAmount() {
        return this.curPreAmount;
    }

    public void setCurPreAmount(BigDecimal curPreAmount) {
        this.curPreAmount = curPreAmount;
    }

    public BigDecimal getCurAmount() {
        return this.curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCalPreAmount() {
        return this.calPreAmount;
    }

    public void setCalPreAmount(BigDecimal calPreAmount) {
        this.calPreAmount = calPreAmount;
    }

    public BigDecimal getCalAmount() {
        return this.calAmount;
    }

    public void setCalAmount(BigDecimal calAmount) {
        this.calAmount = calAmount;
    }

    public Map<Long, EntryInspectData> getEntryDatas() {
        return this.entryDatas;
    }

    public void setEntryDatas(Map<Long, EntryInspectData> entryDatas) {
        this.entryDatas = entryDatas;
    }

    public Long getPartner() {
        return this.partner;
    }

    public void setPartner(Long partner) {
        this.partner = partner;
    }

    public Boolean getInOrg() {
        return this.inOrg;
    }

    public void setInOrg(Boolean inOrg) {
        this.inOrg = inOrg;
    }

    public String getBillNo() {
        return this.billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getCurOrderAmount() {
        return this.curOrderAmount;
    }

    public void setCurOrderAmount(BigDecimal curOrderAmount) {
        this.curOrderAmount = curOrderAmount;
    }

    public BigDecimal getCalOrderAmount() {
        return this.calOrderAmount;
    }

    public void setCalOrderAmount(BigDecimal calOrderAmount) {
        this.calOrderAmount = calOrderAmount;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
