/*
 * Holds the check figures of one entry, identified by entryid and seq and carrying a settleOrg id,
 * as two pairs of cur and cal amounts with plain getters and setters.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm.pojo;

import java.math.BigDecimal;
import java.math.BigInteger;

public class EntryInspectData {
    private Long entryid;
    private Integer seq;
    private Long settleOrg;
    private BigDecimal curJoinAmount;
    private BigDecimal curRealAmount;
    private BigDecimal calJoinAmount;
    private BigDecimal calRealAmount;

    /**
     * The cur amounts start as BigDecimal.ZERO (scale 0) and the cal amounts as zero with scale 10
     * (0E-10). Both read as zero under compareTo, but equals between a cur default and a cal
     * default returns false, so only compareTo gives a scale-free match.
     */
    public EntryInspectData() {
        this.curJoinAmount = BigDecimal.ZERO;
        this.curRealAmount = BigDecimal.ZERO;
        this.calJoinAmount = new BigDecimal(BigInteger.ZERO, 10);
        this.calRealAmount = new BigDecimal(BigInteger.ZERO, 10);
    }

    public Long getEntryid() {
        return this.entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public BigDecimal getCurJoinAmount() {
        return this.curJoinAmount;
    }

    public void setCurJoinAmount(BigDecimal curJoinAmount) {
        this.curJoinAmount = curJoinAmount;
    }

    public BigDecimal getCurRealAmount() {
        return this.curRealAmount;
    }

    public void setCurRealAmount(BigDecimal curRealAmount) {
        this.curRealAmount = curRealAmount;
    }

    public BigDecimal getCalJoinAmount() {
        return this.calJoinAmount;
    }

    public void setCalJoinAmount(BigDecimal calJoinAmount) {
        this.calJoinAmount = calJoinAmount;
    }

    public BigDecimal getCalRealAmount() {
        return this.calRealAmount;
    }

    public void setCalRealAmount(BigDecimal calRealAmount) {
        this.calRealAmount = calRealAmount;
    }

    public Long getSettleOrg() {
        return this.settleOrg;
    }

    public void setSettleOrg(Long settleOrg) {
        this.settleOrg = settleOrg;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
