/*
 * Checks and repairs the base unit and base quantity on a bill's entry rows, as a data-management
 * inspection plugin. onPreparePropertys picks the fields to load. exeInspectUnitExtPlugin walks
 * the loaded entry rows and collects one error for each empty base unit, empty base quantity,
 * missing unit conversion, or base quantity that differs from the converted quantity.
 * fixDynamicObject fills empty base units and recomputes zero base quantities on whole bills, then
 * saves them. All three read the same custom parameter: when it is empty, fixed keys such as
 * billentry, billno and baseunit are used; otherwise getBaseUnitInfo parses the field names from
 * its JSON.
 */
package kd.mpscmm.msbd.datamanage.inspect.common;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 基本计量单位与数量的巡检插件
 */
public class BaseUnitInspectPlugin extends AbstractDmfPlugin {

    /**
     * Shared by inspection and repair to log batch start and end times, counts, and the text of
     * wrapped exceptions.
     */
    public static final Log logger = LogFactory.getLog(BaseUnitInspectPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // A null or empty custom parameter selects the default keys under the billentry entry;
        // anything else is treated as JSON naming the fields, and exeInspectUnitExtPlugin makes
        // the same choice, so the columns loaded here match the columns read there.
        String customParameter = super.getExeDmfUnitInfo().getCustomParameter();
        if (customParameter == null || "".equals(customParameter)) {
            // 增加必要的字段
            Collections.addAll(e.getFieldKeys(), "id", "billno", "billentry.id",
                    "billentry.seq", "billentry.material", "billentry.material.masterid",
                    "billentry.baseunit", "billentry.baseqty",
                    "billentry.unit", "billentry.qty");
        } else {
            // 必须的字段：ID, billno, entryId, basicUnit, baseQty
            List<String> queryFields = getQueryFields();
            // getQueryFields parses and validates the parameter first, so a parameter without the
            // required names fails here with a KDBizException before any data is loaded.
            e.getFieldKeys().addAll(queryFields);
        }

        // The inspect options may be absent; when present, they get the entry key billentry and a
        // business data type code whether or not a custom parameter is set.
        InspectOptionInfo inspectOptionInfo = super.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    /**
     * 巡检执行时的插件扩展点
     *
     * @param args 单据体dataset
     * @return 异常数据收集list
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        logger.info("插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));

        // Collects every problem found in this batch; one entry row can add up to two errors, one
        // for an empty base unit and one for an empty base quantity.
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        String customParameter = super.getExeDmfUnitInfo().getCustomParameter();
        // 插件的类名
        String simpleName = BaseUnitInspectPlugin.class.getSimpleName();
        try {
            // Same test as in onPreparePropertys, so this branch only reads columns built by
            // getQueryFields from the same parameter.
            if (customParameter != null && !"".equals(customParameter)) {
                BaseUnitInfo baseUnitInfo = getBaseUnitInfo();

                // 获取入参
                String billentrySympol = baseUnitInfo.getBillentry();
                String billnoSympol = baseUnitInfo.getBillno();
                String baseunitSympol = baseUnitInfo.getBaseunit();
                String baseqtySympol = baseUnitInfo.getBaseqty();
                String unitSympol = baseUnitInfo.getUnit();
                String qtySympol = baseUnitInfo.getQty();
                String materialSympol = baseUnitInfo.getMaterial();
                String masteridSympol = baseUnitInfo.getMasterid();

                // 拼装字段名称
                String billentryId = billentrySympol.concat(".id");
                String billentrySeq = billentrySympol.concat(".seq");
                // With masterid empty, the material column itself is read as the master id, e.g.
                // entries.material; with masterid set to masterid, it becomes
                // entries.material.masterid, matching the optional column added by getQueryFields.
                String material_masterid = null;
                if (masteridSympol == null || "".equals(masteridSympol)) {
                    material_masterid = billentrySympol + "." + materialSympol;
                } else {
                    material_masterid = billentrySympol + "." + materialSympol + "." + masteridSympol;
                }

                // 开始执行巡检
                for (Row row : args) {

                    String billNo = row.getString(billnoSympol);

                    // 基本计量单位
                    Long baseUnit = row.getLong(billentrySympol.concat(".").concat(baseunitSympol));
                    // A zero id is treated the same as null, since an unset base data reference
                    // can come back as 0 in the data set.
                    if (baseUnit == null || baseUnit.equals(0L)) {
                        String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在基本计量单位为空。",
                                "BaseUnitInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get(billentrySeq));
                        // Each error carries the bill id, entry id and bill number, which lets the
                        // repair step locate the same entry row later.
                        errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
                                row.getLong(billentryId), billNo));
                    }

                    // 基本数量
                    BigDecimal baseQty = row.getBigDecimal(billentrySympol.concat(".").concat(baseqtySympol));
                    // compareTo is used so that 0, 0.00 and 0E-10 all count as empty, regardless
                    // of scale.
                    if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {
                        String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在基本数量为空。",
                                "BaseUnitInspectPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get(billentrySeq));
                        errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
                                row.getLong(billentryId), billNo));
                    }

                    // The conversion checks run only when both base fields are filled, so a row
                    // already flagged above is not also reported as inconsistent.
                    if (baseQty != null && baseUnit != null
                            && baseUnit.longValue() != 0L && baseQty.compareTo(BigDecimal.ZERO) != 0) {

                        // 物料主物料ID
                        Long materialMasterId = row.getLong(material_masterid);
                        // Rows without a material master, unit or quantity are skipped with no
                        // error, since there is nothing to convert from.
                        if (materialMasterId == null || materialMasterId == 0L) {
                            continue;
                        }

                        // 计量单位
                        Long unit = row.getLong(billentrySympol + "." + unitSympol);
                        if (unit == null || unit == 0L) {
                            continue;
                        }

                        // 数量
                        BigDecimal unitQty = row.getBigDecimal(billentrySympol + "." + qtySympol);
                        // A zero quantity is not skipped: with different units, getDesQtyConv
                        // returns zero for it, so any non-zero base quantity is then reported as
                        // inconsistent.
                        if (unitQty == null) {
                            continue;
                        }

                        // 调用数量转换接口
                        if (unit.equals(baseUnit)) {
                            if (baseQty.compareTo(unitQty) != 0) {

                                String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在计量单位数量"
                                                + "与基本计量单位数量转换与当前数据不一致。",
                                        "BaseUnitInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
                                        billNo, row.get(billentrySeq));
                                errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
                                        row.getLong(billentryId), billNo));
                            }
                        } else {
                            // The rate is only tested against zero; zero means no conversion
                            // record was found, or its denominator is zero.
                            BigDecimal muConvRate = getMUConvRate(materialMasterId, unit, baseUnit, true);
                            if (muConvRate.compareTo(BigDecimal.ZERO) == 0) {

                                String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在计量"
                                                + "单位与基本计量单位无转换关系。", "BaseUnitInspectPlugin_2",
                                        "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get(billentrySeq));
                                errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
                                        row.getLong(billentryId), billNo));
                            } else {
                                // Example: quantity 2 in a unit whose conversion is numerator 12,
                                // denominator 1, gives 24 in the base unit, so a stored base
                                // quantity of 20 is reported.
                                BigDecimal baseUnitQty = getDesQtyConv(materialMasterId, unit, unitQty, baseUnit, true);
                                if (baseQty.compareTo(baseUnitQty) != 0) {

                                    String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在计量单位数量"
                                                    + "与基本计量单位数量转换与当前数据不一致。",
                                            "BaseUnitInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
                                            billNo, row.get(billentrySeq));
                                    errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
                                            row.getLong(billentryId), billNo));
                                }
                            }
                        }
                    }
                }
            } else {
                // Default branch: the same checks as above, reading the fixed billentry column
                // names that onPreparePropertys added.
                for (Row row : args) {

                    String billNo = row.getString("billno");

                    // 基本计量单位
                    Long baseUnit = row.getLong("billentry.baseunit");
                    if (baseUnit == null || baseUnit.equals(0L)) {
                        String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在基本计量单位为空。",
                                "BaseUnitInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(simpleName, msg, row.getLong("id"),
                                row.getLong("billentry.id"), billNo));
                    }

                    // 基本数量
                    BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
                    if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {
                        String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在基本数量为空。",
                                "BaseUnitInspectPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(simpleName, msg, row.getLong("id"),
                                row.getLong("billentry.id"), billNo));
                    }

                    // As above, the conversion checks need a non-empty base unit and base
                    // quantity.
                    if (baseQty != null && baseUnit != null
                            && baseUnit.longValue() != 0L && baseQty.compareTo(BigDecimal.ZERO) != 0) {

                        // 物料主物料ID
                        Long materialMasterId = row.getLong("billentry.material.masterid");
                        if (materialMasterId == null || materialMasterId == 0L) {
                            continue;
                        }

                        // 计量单位
                        Long unit = row.getLong("billentry.unit");
                        if (unit == null || unit == 0L) {
                            continue;
                        }

                        // 数量
                        BigDecimal unitQty = row.getBigDecimal("billentry.qty");
                        if (unitQty == null) {
                            continue;
                        }

                        // 调用数量转换接口
                        if (unit.equals(baseUnit)) {
                            if (baseQty.compareTo(unitQty) != 0) {

                                String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在计量单位数量"
                                                + "与基本计量单位数量转换与当前数据不一致。",
                                        "BaseUnitInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
                                        billNo, row.get("billentry.seq"));
                                errorInfo.add(getExpMsg(simpleName, msg, row.getLong("id"),
                                        row.getLong("billentry.id"), billNo));
                            }
                        } else {
                            // Same zero-rate test as the custom-parameter branch, reported with
                            // the same message key.
                            BigDecimal muConvRate = getMUConvRate(materialMasterId, unit, baseUnit, true);
                            if (muConvRate.compareTo(BigDecimal.ZERO) == 0) {
                                String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在计量"
                                                + "单位与基本计量单位无转换关系。", "BaseUnitInspectPlugin_2",
                                        "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                                errorInfo.add(getExpMsg(simpleName, msg, row.getLong("id"),
                                        row.getLong("billentry.id"), billNo));
                            } else {
                                BigDecimal baseUnitQty = getDesQtyConv(materialMasterId, unit, unitQty, baseUnit, true);
                                if (baseQty.compareTo(baseUnitQty) != 0) {
                                    String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在计量单位数量"
                                                    + "与基本计量单位数量转换与当前数据不一致。",
                                            "BaseUnitInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
                                            billNo, row.get("billentry.seq"));
                                    errorInfo.add(getExpMsg(simpleName, msg, row.getLong("id"),
                                            row.getLong("billentry.id"), billNo));

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad custom parameter, is logged and rethrown as a
            // KDBizException whose text includes the full stack trace, so the batch stops instead
            // of returning partial errors.
            String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            logger.error("基本计量单位与数量的插件在执行时，出现了异常:{}", e.toString().concat(Arrays.toString(e.getStackTrace())));
            throw new KDBizException(expMsg);
        } finally {
            // The data set is closed even on failure, so callers must not iterate args again after
            // this returns.
            args.close();
        }
        logger.info("本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        return errorInfo;
    }

    /**
     * Converts srcQty from srcUnitId to desUnitId as srcQty × numerator ÷ denominator, rounded to
     * the target unit's precision and rounding mode. Example: 1 × 1 ÷ 3 with precision 2 and mode
     * 2 (round down) gives 0.33. It returns zero for any null argument, a zero quantity, or a
     * missing conversion, so zero doubles as the failure value.
     */
    private BigDecimal getDesQtyConv(Long materialId, Long srcUnitId, BigDecimal srcQty, Long desUnitId, boolean fromCache) {
        BigDecimal desQty = BigDecimal.ZERO;
        if (materialId != null && srcUnitId != null && desUnitId != null
                && srcQty != null && srcQty.compareTo(BigDecimal.ZERO) != 0) {
            // Same unit returns the input as is, with no rescaling or rounding.
            if (srcUnitId.equals(desUnitId)) {
                desQty = srcQty;
            } else {
                Map<String, Integer> timelyMuConv = getTimelyMuConv(materialId, srcUnitId, desUnitId, fromCache);
                // A missing conversion map or a zero denominator leaves the result at zero instead
                // of dividing by zero.
                if (timelyMuConv != null && timelyMuConv.get("denominator").intValue() != 0) {
                    BigDecimal numberator = BigDecimal.valueOf(timelyMuConv.get("numerator").intValue());
                    BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator").intValue());
                    DynamicObject desMeasureUnits = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, "bd_measureunits", "id,precision,precisionaccount");
                    // A stored precision of 0 is read as unset and replaced by 10 decimal places,
                    // so whole-number units still divide with 10 places here.
                    int precision = desMeasureUnits.getInt("precision") == 0 ? 10 : desMeasureUnits.getInt("precision");
                    desQty = srcQty.multiply(numberator).divide(denominator, precision, getPrecisionType(desMeasureUnits));
                }
            }
        }
        return desQty;
    }

    /**
     * Computes numerator ÷ denominator for the material's conversion from srcUnitId to desUnitId,
     * using the target unit's precision and rounding. Example: 1 ÷ 3 at precision 2 with half-up
     * gives 0.33. Same units give 1; any null argument or missing conversion gives 0, which is the
     * value callers test for.
     */
    private BigDecimal getMUConvRate(Long materialId, Long srcUnitId, Long desUnitId, boolean fromCache) {
        BigDecimal rate = BigDecimal.ZERO;
        if (materialId != null && srcUnitId != null && desUnitId != null) {
            if (srcUnitId.equals(desUnitId)) {
                rate = BigDecimal.ONE;
            } else {
                Map<String, Integer> timelyMuConv = getTimelyMuConv(materialId, srcUnitId, desUnitId, fromCache);
                if (timelyMuConv != null && timelyMuConv.get("denominator").intValue() != 0) {
                    BigDecimal numberator = BigDecimal.valueOf(timelyMuConv.get("numerator").intValue());
                    BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator").intValue());
                    DynamicObject desMeasureUnits = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, "bd_measureunits", "id,precision,precisionaccount");
                    int precision = desMeasureUnits.getInt("precision") == 0 ? 10 : desMeasureUnits.getInt("precision");
                    rate = numberator.divide(denominator, precision, getPrecisionType(desMeasureUnits));
                }
            }
        }
        return rate;
    }

    /**
     * Returns the conversion as a map with numerator and denominator keys, or null when none is
     * found. Both callers in this class pass fromCache true, so lookups go through the application
     * cache keyed by material and both unit ids.
     */
    private Map<String, Integer> getTimelyMuConv(Long materialId, Long srcUnitId, Long desUnitId, boolean fromCache) {
        Map<String, Integer> timelyMuConv = null;
        if (fromCache) {
            // Example key: material 100, unit 200 to unit 300 gives getMUConv_100_200_300; the
            // direction is part of the key, so 300 to 200 is cached separately.
            String cacheKey = "getMUConv_" + materialId + "_" + srcUnitId + "_" + desUnitId;
            Object cached = AppCacheUtils.get(cacheKey, Map.class);
            // Anything in the cache that is not a Map counts as a miss and triggers a fresh
            // lookup.
            if (cached instanceof Map) {
                timelyMuConv = (Map) cached;
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                // Only an initialized conversion object is cached; otherwise null is returned and
                // nothing is stored, so the next call for the same key queries again.
                if (muConv != null && muConv.isInitialized()) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                    long timeOut = super.getExeDmfUnitInfo().getTimeOut();
                    // The configured timeout is in minutes and is kept only between 5 and 15; e.g.
                    // 3 or 20 becomes 5, while 10 stays 10.
                    if (timeOut < 5L || timeOut > 15L) {
                        timeOut = 5L;
                    }

                    // The cache takes seconds, so 10 minutes is stored as 600.
                    AppCacheUtils.put(cacheKey, timelyMuConv, (int) (timeOut * 60L));
                }
            }
        } else {
            // Uncached path: queries the conversion every time and, unlike the cached path,
            // accepts any non-null result.
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
            if (muConv != null) {
                timelyMuConv = new HashMap(16);
                timelyMuConv.put("numerator", muConv.getInt("numerator"));
                timelyMuConv.put("denominator", muConv.getInt("denominator"));
            }
        }
        return timelyMuConv;
    }

    /**
     * Maps the unit's precisionaccount code to a BigDecimal rounding mode: 1 is half-up, 2 is
     * round down, 3 is round up, and blank or any other value falls back to half-up.
     */
    private int getPrecisionType(DynamicObject unit) {
        int precisionType = BigDecimal.ROUND_HALF_UP;
        if (unit != null && StringUtils.isNotBlank(unit.get("precisionaccount"))) {
            String precisionAccount = unit.getString("precisionaccount");
            switch (precisionAccount) {
                case "1":
                    precisionType = BigDecimal.ROUND_HALF_UP;
                    break;
                case "2":
                    precisionType = BigDecimal.ROUND_DOWN;
                    break;
                case "3":
                    precisionType = BigDecimal.ROUND_UP;
            }
        }
        return precisionType;
    }

    /**
     * 获取需要比较的字段的名称，用于拼装出DataSet需要用的字段集合。
     *
     * @return List
     */
    private List<String> getQueryFields() {
        // Builds the column list for the data set from the parsed parameter. Example: entry
        // entries, material mat and masterid masterid give id, entries.seq, the bill-number field,
        // entries.id, entries.mat, entries.mat.masterid, and then the unit, quantity, base unit
        // and base quantity columns under entries.
        BaseUnitInfo baseUnitInfo = getBaseUnitInfo();
        List<String> fieldKeys = new ArrayList<>(16);
        // 增加必要字段ID
        fieldKeys.add("id");
        // 分录行号：billentry.seq
        String billEntry = baseUnitInfo.getBillentry();
        fieldKeys.add(billEntry.concat(".seq"));
        // 单据编码
        fieldKeys.add(baseUnitInfo.getBillno());
        // 单据分录的ID
        fieldKeys.add(billEntry.concat(".id"));
        // 拼装单据体存在关联关系的字段
        String baseConcat = billEntry.concat(".");
        String material = baseUnitInfo.getMaterial();
        fieldKeys.add(baseConcat.concat(material));
        // 主物料字段为可选参数
        String masterid = baseUnitInfo.getMasterid();
        // masterid is optional; without it, only the material column is loaded and read as the
        // master id.
        if (masterid != null && !"".equals(masterid)) {
            fieldKeys.add(baseConcat.concat(material).concat(".").concat(masterid));
        }
        fieldKeys.add(baseConcat.concat(baseUnitInfo.getUnit()));
        fieldKeys.add(baseConcat.concat(baseUnitInfo.getQty()));
        fieldKeys.add(baseConcat.concat(baseUnitInfo.getBaseunit()));
        fieldKeys.add(baseConcat.concat(baseUnitInfo.getBaseqty()));
        return fieldKeys;
    }

    /**
     * Parses the custom parameter as a JSON array of objects and reads the first one's val entry,
     * which is itself a JSON string holding the field names. It is parsed again on every call, and
     * it throws a KDBizException when any name other than masterid is null or empty.
     */
    private BaseUnitInfo getBaseUnitInfo() {
        List<Map> customParameterColl = SerializationUtils.fromJsonStringToList(super.getExeDmfUnitInfo().getCustomParameter(), Map.class);
        // Only the first element of the parameter list is used; any other elements are ignored.
        String parameter = (String) customParameterColl.get(0).get("val");
        BaseUnitInfo baseUnitInfo = SerializationUtils.fromJsonString(parameter, BaseUnitInfo.class);
        String billno = baseUnitInfo.getBillno();
        String unit = baseUnitInfo.getUnit();
        String qty = baseUnitInfo.getQty();
        String material = baseUnitInfo.getMaterial();
        String baseqty = baseUnitInfo.getBaseqty();
        String baseunit = baseUnitInfo.getBaseunit();
        String billentry = baseUnitInfo.getBillentry();
        // The null test and the empty test throw the same message, so a missing key and a blank
        // value are handled alike.
        if (billno != null && unit != null && qty != null && material != null
                && baseqty != null && baseunit != null && billentry != null) {
            if ("".equals(billno) || "".equals(unit) || "".equals(qty) || "".equals(material)
                    || "".equals(baseqty) || "".equals(baseunit) || "".equals(billentry)) {
                throw new KDBizException(ResManager.loadKDString("自定义参数缺少必要的参数。请核实。",
                        "BaseUnitInspectPlugin_4", "mpscmm-msbd-datamanage", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("自定义参数缺少必要的参数。请核实。",
                    "BaseUnitInspectPlugin_4", "mpscmm-msbd-datamanage", new Object[0]));
        }
        return baseUnitInfo;
    }

    /**
     * Repairs whole bills: for each entry row with a zero or empty base quantity it recomputes the
     * quantity from unit and quantity, and it fills any still-empty base unit from the material
     * master. It records one FixLogInfo per changed field and saves each changed bill once.
     */
    @Override
    public List<FixLogInfo> fixDynamicObject(DynamicObject[] bizData) {
        logger.info("异常数据修复开始时间：{},本批次待修复的数据量是：{}", FORMATTER.format(LocalDateTime.now()), bizData.length);
        // 需要保存的单据
        Set<DynamicObject> updateSet = new HashSet<>(16);
        List<FixLogInfo> fixLogInfoList = new ArrayList<>(16);
        // 与巡检相同：有自定义参数时按其中的字段名称取数
        String customParameter = super.getExeDmfUnitInfo().getCustomParameter();
        // Parses the parameter only when it is set; otherwise every field name below falls back to
        // the default keys used by inspection.
        BaseUnitInfo baseUnitInfo = customParameter == null || "".equals(customParameter) ? null : getBaseUnitInfo();
        String billentrySympol = baseUnitInfo == null ? "billentry" : baseUnitInfo.getBillentry();
        String billnoSympol = baseUnitInfo == null ? "billno" : baseUnitInfo.getBillno();
        String baseunitSympol = baseUnitInfo == null ? "baseunit" : baseUnitInfo.getBaseunit();
        String baseqtySympol = baseUnitInfo == null ? "baseqty" : baseUnitInfo.getBaseqty();
        String unitSympol = baseUnitInfo == null ? "unit" : baseUnitInfo.getUnit();
        String qtySympol = baseUnitInfo == null ? "qty" : baseUnitInfo.getQty();
        String materialSympol = baseUnitInfo == null ? "material" : baseUnitInfo.getMaterial();
        // In the default case the master is read from the material's masterid property, matching
        // the billentry.material.masterid column loaded for inspection.
        String masteridSympol = baseUnitInfo == null ? "masterid" : baseUnitInfo.getMasterid();
        // The map is keyed by field key; its values for baseqty and baseunit are written into each
        // log entry next to the key.
        Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(super.getExeDmfUnitInfo().getEntityNumber(), baseqtySympol, baseunitSympol);
        for (DynamicObject bill : bizData) {

            // Works on the loaded bill objects rather than the data set, so changes made here are
            // what SaveServiceHelper persists.
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(billentrySympol);
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString(billnoSympol);

            for (DynamicObject row : billEntry) {

                DynamicObject baseUnit = row.getDynamicObject(baseunitSympol);
                BigDecimal baseQty = row.getBigDecimal(baseqtySympol);

                // Becomes false when the row had no base unit and one was borrowed from the
                // material master for the conversion.
                boolean hasBaseUnit = true;

                Long entryId = (Long) row.getPkValue();

                // Only zero or empty base quantities are recomputed; a non-zero quantity is never
                // overwritten, even if it disagrees with the conversion.
                if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {

                    // 物料
                    DynamicObject material = row.getDynamicObject(materialSympol);
                    if (material == null) {
                        continue;
                    }

                    // An empty masterid name means the material object itself acts as the master.
                    DynamicObject master = masteridSympol == null || "".equals(masteridSympol) ? material : material.getDynamicObject(masteridSympol);
                    if (master == null) {
                        continue;
                    }

                    // 基本单位
                    if (baseUnit == null) {
                        // The master's base unit is used as the conversion target; it is written
                        // to the row only if the conversion below yields a non-zero quantity.
                        hasBaseUnit = false;
                        baseUnit = master.getDynamicObject("baseunit");
                    }

                    // 物料的主物料
                    Long materialMasterId = (Long) master.getPkValue();

                    // 计量单位 与 数量
                    DynamicObject unit = row.getDynamicObject(unitSympol);
                    BigDecimal unitQty = row.getBigDecimal(qtySympol);
                    // A row that already had a base unit needs both a unit and a non-zero
                    // quantity; a row with a borrowed base unit goes on to the conversion even
                    // with those missing.
                    if (hasBaseUnit && (unit == null || unitQty == null || unitQty.compareTo(BigDecimal.ZERO) == 0)) {
                        continue;
                    }

                    // 数量转换
                    BigDecimal baseUnitQty = MaterialHelper.getDesQtyConv(materialMasterId, unit, unitQty, baseUnit, true);
                    // A zero result means no usable conversion, so the row is left as it was and
                    // the base-unit pass below can still fill the unit.
                    if (baseUnitQty.compareTo(BigDecimal.ZERO) != 0) {
                        row.set(baseqtySympol, baseUnitQty);

                        // The before value is logged as 0 whether the base quantity was null or
                        // zero.
                        fixLogInfoList.add(new FixLogInfo(id, billNo, row.getInt("seq"), entryId,
                                baseqtySympol, fieldName.get(baseqtySympol), "0", String.valueOf(baseUnitQty)));

                        if (!hasBaseUnit) {
                            row.set(baseunitSympol, baseUnit);
                            String number = baseUnit.getString("number");
                            String name = baseUnit.getString("name");
                            // After value format: primary key, then number and name, e.g. pk 42,
                            // number A1, name B gives 42(A1_B).
                            String afterValue = String.format("%s(%s_%s)", baseUnit.getPkValue(), number, name);
                            fixLogInfoList.add(new FixLogInfo(id, billNo, row.getInt("seq"), entryId,
                                    baseunitSympol, fieldName.get(baseunitSympol), "0", afterValue));
                        }

                        // A HashSet holds each bill once however many of its rows changed, so each
                        // bill is saved once.
                        updateSet.add(bill);
                    }

                }

                // 基本计量单位为空时，直接赋值
                if (row.getDynamicObject(baseunitSympol) == null) {
                    // 物料
                    DynamicObject material = row.getDynamicObject(materialSympol);
                    // Base-unit pass for the same row: it runs whenever the row still has no base
                    // unit, including when the quantity pass above borrowed one but got a zero
                    // conversion and so never stored it.
                    if (material == null) {
                        continue;
                    }

                    DynamicObject master = masteridSympol == null || "".equals(masteridSympol) ? material : material.getDynamicObject(masteridSympol);
                    if (master == null) {
                        continue;
                    }

                    // The master's own base unit is stored without any check against the row's
                    // unit.
                    baseUnit = master.getDynamicObject("baseunit");
                    row.set(baseunitSympol, baseUnit);
                    String number = baseUnit.getString("number");
                    String name = baseUnit.getString("name");
                    String afterValue = String.format("%s(%s_%s)", baseUnit.getPkValue(), number, name);
                    fixLogInfoList.add(new FixLogInfo(id, billNo, row.getInt("seq"), entryId,
                            baseunitSympol, fieldName.get(baseunitSympol), "0", afterValue));
                    updateSet.add(bill);
                }
            }
        }

        // All changed bills of the batch go to one save call; nothing is saved when no row
        // changed.
        if (updateSet.size() > 0) {
            SaveServiceHelper.save(updateSet.toArray(new DynamicObject[0]));
        }

        logger.info("本批次异常数据修复结束时间：{},修复的数据量是：{}", FORMATTER.format(LocalDateTime.now()), updateSet.size());
        // 内存优化
        updateSet.clear();
        updateSet = null;

        // Holds one entry for each changed field, so a row that got both a base quantity and a
        // base unit contributes two.
        return fixLogInfoList;
    }

    /**
     * 自定义参数的Bo实体对象
     */
    static class BaseUnitInfo {

        /**
         * 单据编码的字段名称
         */
        private String billno;

        /**
         * 计量单位的字段名称
         */
        private String unit;

        /**
         * 物料的字段名称
         */
        private String material;

        /**
         * 基本计量单位的字段名称
         */
        private String baseunit;

        /**
         * 数量的字段名称
         */
        private String qty;

        /**
         * 基本数量的字段名称
         */
        private String baseqty;

        /**
         * 单据体的字段名称
         */
        private String billentry;

        /**
         * 物料主物料ID的字段名称
         */
        private String masterid;


        /**
         * Getters return null for keys absent from the JSON; getBaseUnitInfo rejects null or empty
         * values for every field except masterid.
         */
        public String getBillno() {
            return billno;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public String getBaseunit() {
            return baseunit;
        }

        public void setBaseunit(String baseunit) {
            this.baseunit = baseunit;
        }

        public String getQty() {
            return qty;
        }

        public void setQty(String qty) {
            this.qty = qty;
        }

        public String getBaseqty() {
            return baseqty;
        }

        public void setBaseqty(String baseqty) {
            this.baseqty = baseqty;
        }

        public String getBillentry() {
            return billentry;
        }

        public void setBillentry(String billentry) {
            this.billentry = billentry;
        }

        public String getMasterid() {
            return masterid;
        }

        public void setMasterid(String masterid) {
            this.masterid = masterid;
        }

        /**
         * Lists the bill-number, unit, material, base unit, quantity and base quantity field
         * names.
         */
        @Override
        public String toString() {
            return "BaseUnitInfo{" +
                    "billno='" + billno + '\'' +
                    ", unit='" + unit + '\'' +
                    ", material='" + material + '\'' +
                    ", baseunit='" + baseunit + '\'' +
                    ", qty='" + qty + '\'' +
                    ", baseqty='" + baseqty + '\'' +
                    '}';
        }
    }
}
