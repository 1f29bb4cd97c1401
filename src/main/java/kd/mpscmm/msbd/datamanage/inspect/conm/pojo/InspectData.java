/*
 * Holds the quantity and amount check figures of one bill entry, identified by billId and
 * billentryId. It carries unit, base unit and material ids, a precision, two close statuses, an
 * isCtrlQty flag and a convertRate, plus cur/cal pairs for quantity, base quantity, amount, join
 * quantities and order quantities. The constructor gives every BigDecimal a non-null default, and
 * everything else goes through plain getters and setters. Any comparison or conversion between the
 * pairs therefore happens in the callers.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm.pojo;

import java.math.BigDecimal;
import java.math.BigInteger;

@SuppressWarnings("all")
public class InspectData {
    private Long billId;
    private String billNo;
    private Long billentryId;
    private Integer seq;
    /**
     * unit, baseUnit and material are Long ids and stay null until they are set.
     */
    private Long unit;
    private Long baseUnit;
    private Long material;
    /**
     * This is a primitive int, so it reads 0 until setPrecision is called. Nothing in this class
     * ties it to the scale of any BigDecimal held here.
     */
    private int precision;
    /**
     * Both close statuses start null, because the constructor assigns them no default.
     */
    private String curCloseStatus;
    private String calCloseStatus;
    /**
     * This is a primitive boolean, false by default. Its accessors are isCtrlQty and setCtrlQty,
     * following the JavaBean boolean pattern, not getIsCtrlQty.
     */
    private boolean isCtrlQty;
    private BigDecimal curQty;
    private BigDecimal curBaseQty;
    private BigDecimal curAmount;
    private BigDecimal calQty;
    private BigDecimal calBaseQty;
    private BigDecimal calAmount;
    private BigDecimal curJoinQty;
    private BigDecimal curJoinBaseQty;
    private BigDecimal calJoinQty;
    private BigDecimal calJoinBaseQty;
    private BigDecimal curOrderQty;
    private BigDecimal curOrderBaseQty;
    private BigDecimal calOrderQty;
    private BigDecimal calOrderBaseQty;
    /**
     * Starts at BigDecimal.ONE rather than zero. Nothing here checks a value passed to
     * setConvertRate for zero or null.
     */
    private BigDecimal convertRate;
    /**
     * Null until setErrorMsg is called, because the class never fills it itself.
     */
    private String errorMsg;

    /**
     * The two ids are the only constructor inputs and there is no no-argument constructor, so
     * every instance needs them up front. setBillId and setBillentryId can still replace them
     * later.
     */
    public InspectData(Long billId, Long billentryId) {
        // The plain cur and cal fields start at BigDecimal.ZERO (scale 0). The cal join and cal
        // order quantities start as zero with scale 10 (0E-10).
        this.curQty = BigDecimal.ZERO;
        this.curBaseQty = BigDecimal.ZERO;
        this.curAmount = BigDecimal.ZERO;
        this.calQty = BigDecimal.ZERO;
        this.calBaseQty = BigDecimal.ZERO;
        this.calAmount = BigDecimal.ZERO;
        this.curJoinQty = BigDecimal.ZERO;
        this.curJoinBaseQty = BigDecimal.ZERO;
        // With scale 10, equals against BigDecimal.ZERO is false even though compareTo returns 0.
        // add keeps the larger scale, so 0E-10 plus 3 gives 3.0000000000.
        this.calJoinQty = new BigDecimal(BigInteger.ZERO, 10);
        this.calJoinBaseQty = new BigDecimal(BigInteger.ZERO, 10);
        this.curOrderQty = BigDecimal.ZERO;
        this.curOrderBaseQty = BigDecimal.ZERO;
        this.calOrderQty = new BigDecimal(BigInteger.ZERO, 10);
        this.calOrderBaseQty = new BigDecimal(BigInteger.ZERO, 10);
        this.convertRate = BigDecimal.ONE;
        // The ids are assigned after the defaults, and neither is checked for null.
        this.billId = billId;
        this.billentryId = billentryId;
    }

    public Long getBillId() {
        return this.billId;
    }

    public Long getBillentryId() {
        return this.billentryId;
    }

    public BigDecimal getCurQty() {
        return this.curQty;
    }

    public void setCurQty(BigDecimal curQty) {
        this.curQty = curQty;
    }

    public BigDecimal getCurBaseQty() {
        return this.curBaseQty;
    }

    public void setCurBaseQty(BigDecimal curBaseQty) {
        this.curBaseQty = curBaseQty;
    }

    public BigDecimal getCurAmount() {
        return this.curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCalQty() {
        return this.calQty;
    }

    public void setCalQty(BigDecimal calQty) {
        this.calQty = calQty;
    }

    public BigDecimal getCalBaseQty() {
        return this.calBaseQty;
    }

    public void setCalBaseQty(BigDecimal calBaseQty) {
        this.calBaseQty = calBaseQty;
    }

    public BigDecimal getCalAmount() {
        return this.calAmount;
    }

    /**
     * billNo has no default and the constructor does not set it, so it is null until setBillNo is
     * called.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setCalAmount(BigDecimal calAmount) {
        this.calAmount = calAmount;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getUnit() {
        return this.unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public Long getMaterial() {
        return this.material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getBaseUnit() {
        return this.baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public BigDecimal getConvertRate() {
        return this.convertRate;
    }

    public void setConvertRate(BigDecimal convertRate) {
        this.convertRate = convertRate;
    }

    public int getPrecision() {
        return this.precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setBillentryId(Long billentryId) {
        this.billentryId = billentryId;
    }

    public BigDecimal getCurJoinQty() {
        return this.curJoinQty;
    }

    public void setCurJoinQty(BigDecimal curJoinQty) {
        this.curJoinQty = curJoinQty;
    }

    public BigDecimal getCurJoinBaseQty() {
        return this.curJoinBaseQty;
    }

    public void setCurJoinBaseQty(BigDecimal curJoinBaseQty) {
        this.curJoinBaseQty = curJoinBaseQty;
    }

    public BigDecimal getCalJoinQty() {
        return this.calJoinQty;
    }

    public void setCalJoinQty(BigDecimal calJoinQty) {
        this.calJoinQty = calJoinQty;
    }

    public BigDecimal getCalJoinBaseQty() {
        return this.calJoinBaseQty;
    }

    public void setCalJoinBaseQty(BigDecimal calJoinBaseQty) {
        this.calJoinBaseQty = calJoinBaseQty;
    }

    public BigDecimal getCurOrderQty() {
        return this.curOrderQty;
    }

    public void setCurOrderQty(BigDecimal curOrderQty) {
        this.curOrderQty = curOrderQty;
    }

    public BigDecimal getCurOrderBaseQty() {
        return this.curOrderBaseQty;
    }

    public void setCurOrderBaseQty(BigDecimal curOrderBaseQty) {
        this.curOrderBaseQty = curOrderBaseQty;
    }

    public BigDecimal getCalOrderQty() {
        return this.calOrderQty;
    }

    public void setCalOrderQty(BigDecimal calOrderQty) {
        this.calOrderQty = calOrderQty;
    }

    public BigDecimal getCalOrderBaseQty() {
        return this.calOrderBaseQty;
    }

    public void setCalOrderBaseQty(BigDecimal calOrderBaseQty) {
        this.calOrderBaseQty = calOrderBaseQty;
    }

    public boolean isCtrlQty() {
        return this.isCtrlQty;
    }

    public void setCtrlQty(boolean ctrlQty) {
        this.isCtrlQty = ctrlQty;
    }

    public String getCurCloseStatus() {
        return this.curCloseStatus;
    }

    public void setCurCloseStatus(String curCloseStatus) {
        this.curCloseStatus = curCloseStatus;
    }

    public String getCalCloseStatus() {
        return this.calCloseStatus;
    }

    public void setCalCloseStatus(String calCloseStatus) {
        this.calCloseStatus = calCloseStatus;
    }
}
