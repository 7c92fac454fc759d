package kd.fi.ict.mservice.formula.single.param;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.common.facct.AcctFetchType;

/**
 * 单个科目公式的取数累加器：QueryTask 把匹配的余额行逐行交给 addValue，getAmtResult 给出公式结果。
 * The rules are those of the batch calculator (AcctBatchCalculatorServiceImpl.reClassAmount and
 * reClassSum), with the formula's direction in the role of its getBalanceDc.
 */
public class FormulaParam {

    private final String key;

    private final String fetchType;

    private final int acctReClass;

    private final String formulaDc;

    /**
     * 末级科目编码 -> 取数方式（1 同科目汇总后判正负，2 按重分类类型，3 逐行判正负）
     */
    private final Map<String, Integer> leafAcctToStyleMap;

    private final AcctFetchType.AmtCaluatorField amtCalculatorField;

    private final boolean isReClass;

    private final boolean isJBal;

    /**
     * Rows added directly: every row of a non-reclass formula, and the reclass rows that passed
     * the per-row sign test.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Reclass rows summed per account; each account total is sign-tested in getAmtResult.
     */
    private final Map<String, BigDecimal> acctToAmountMap = new HashMap<>(8);

    /**
     * allFlexs is not needed for the amount: QueryTask has already matched each row to this
     * formula's assist values.
     */
    public FormulaParam(String key, PuchType puchType, String fetchType, int acctReClass, String formulaDc,
            Set<String> allFlexs, Map<String, Integer> leafAcctToStyleMap, boolean isBaseCurrency) {
        this.key = key;
        this.fetchType = fetchType;
        this.acctReClass = acctReClass;
        this.formulaDc = formulaDc;
        this.leafAcctToStyleMap = leafAcctToStyleMap;
        this.amtCalculatorField = AcctFetchType.getAmtFieldByType(puchType, fetchType, isBaseCurrency);
        this.isReClass = AcctFetchType.getFetchTypeReclass().contains(fetchType);
        // 取借方余额（J，大于0）或贷方余额（D，小于0）
        this.isJBal = !AcctFetchType.getFetchTypeD().contains(fetchType);
    }

    public String getKey() {
        return key;
    }

    public void addValue(Row row) {
        BigDecimal amtRow = AcctFetchType.rowCountByFetchType(row, amtCalculatorField);
        if (!isReClass) {
            amount = amount.add(amtRow);
            return;
        }
        String account = row.getString("account");
        // An account without a style adds nothing, as no branch of the batch calculator takes it.
        int assistStyle = leafAcctToStyleMap.getOrDefault(account, 0);
        if (assistStyle == 1 || (assistStyle == 2 && (acctReClass == 4 || acctReClass == 5))) {
            // 同科目先汇总，后判正负
            acctToAmountMap.merge(account, amtRow, BigDecimal::add);
        } else if ((assistStyle == 2 || assistStyle == 3) && isWanted(amtRow)) {
            amount = amount.add(amtRow);
        }
    }

    /**
     * The amount so far; ZERO when no row was added. Calling it does not change the state.
     */
    public BigDecimal getAmtResult() {
        BigDecimal result = amount;
        for (BigDecimal acctAmount : acctToAmountMap.values()) {
            if (isWanted(acctAmount)) {
                result = result.add(acctAmount);
            }
        }
        // 调整取数且取贷方时反号
        if (isReClass && !isJBal) {
            result = result.negate();
        }
        // 余额类取数乘以科目方向
        if (AcctFetchType.getFetchType_y().contains(fetchType)) {
            result = result.multiply(new BigDecimal(formulaDc));
        }
        return result;
    }

    private boolean isWanted(BigDecimal amt) {
        return isJBal ? amt.compareTo(BigDecimal.ZERO) > 0 : amt.compareTo(BigDecimal.ZERO) < 0;
    }
}
