/*
 * Computes amounts for a batch of float formulas passed as one parameter string, and returns them
 * as JSON keyed by formula key. getCalculatorResult parses the formulas and builds one shared
 * query context. For each formula it then runs a validation chain, maps each formula account to
 * the account ids used for fetching plus a numeric fetch style, queries a balance DataSet and adds
 * the row amounts into the formula's result maps. The balance comes either through a dynamically
 * extended ORM entity, when more than two assist dimensions are involved, or by joining cached
 * assist-group data sets in memory. The formula objects carry state between steps: the error
 * message, the per-key result map and the per-account amount map are written while fetching and
 * read when getResult builds each formula's output.
 */
package kd.fi.ict.mservice.formula.batchquery.account;

import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.ict.mservice.formula.ICalculatorService;
import kd.fi.ict.mservice.formula.batchquery.param.FormulaFloatKey;
import kd.fi.ict.mservice.formula.common.facct.AcctFetchType;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.puchamt.AcctPuchAmtQueryExecutor;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;

/**
 * 期间取数批量取数
 */
public class AcctBatchCalculatorServiceImpl implements ICalculatorService {
    /**
     * Shared by every method here for parameter, timing and per-formula map logging.
     */
    private static final Log LOGGER = LogFactory.getLog(AcctBatchCalculatorServiceImpl.class);

    /**
     * Returns the JSON result string, or null when any exception escapes parsing, querying or
     * result building, because the catch below only logs. Formulas that fail validation are
     * skipped during fetching but stay in the list, so getResult still reports them with their
     * error message.
     */
    @Override
    public String getCalculatorResult(String param) {
        String resultStr = null;
        try {
            // Logs the raw parameter string before parsing, so the input is on record even if
            // parsing throws.
            LOGGER.info("ictacct 取数参数:{}", param);
            // 取数记录开始时间
            long beforeTime = System.currentTimeMillis();
            // 获取所有公式
            AcctFloatFormulaParse parser = new AcctFloatFormulaParse(param);
            // All formulas from every book group are flattened into one list. The context below is
            // built from this same list, so base data such as orgs, books, periods and assists can
            // be cached once for the whole batch.
            List<AcctFloatFormula> legalFormulaList = new ArrayList<>(8);
            // Formula order follows the iteration order of the parser's map values and lists. Each
            // formula's result is keyed by its own fKey, so that order does not change the output.
            parser.getBookFormulasMap().values().forEach(legalFormulaList::addAll);
            // 创建上下文信息，缓存常用基础数据
            AcctBatchQueryContext context = new AcctBatchQueryContext(parser.getfCommon(), legalFormulaList);
            // 取数循环
            for (AcctFloatFormula formula : legalFormulaList) {
                // 1.校验公式
                formula.setErrorMsg(checkFormula(context, formula));
                // checkFormula returns an empty string on success, and the message is stored on
                // the formula first. A non-blank message skips fetching; getResult later turns it
                // into a failed entry with success=false.
                if (StringUtils.isNotBlank(formula.getErrorMsg())) {
                    continue;
                }

                // 预处理科目
                Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();// {科目:取数方式}
                // Both maps are fresh for each formula and are filled only by dealReClassAccount.
                // They are read again by the balance query, the account filter and the reclass
                // style lookup, so all three see the same mapping.
                Map<Long, Set<Long>> acctToReClassAcctIdsMap = new HashMap<>();//科目:用于取数的科目id
                // 2.预处理调整科目
                dealReClassAccount(context, formula, acctToAssistStyleMap, acctToReClassAcctIdsMap);

                // 取数
                // -- 根据核算维+科目进行取数
                try (DataSet balance = getBalanceByAssist(context, formula, acctToReClassAcctIdsMap)) {
                    // 汇总数据
                    reClassBalance(context, formula, balance, acctToReClassAcctIdsMap, acctToAssistStyleMap);
                }
            }
            // 组装结果
            resultStr = getResult(parser, legalFormulaList);
            // Elapsed time covers parsing, context building, every formula's fetch and the JSON
            // assembly.
            LOGGER.info("ictacct 取数结果： {}， " + "耗时：{}", resultStr, (System.currentTimeMillis() - beforeTime));
        } catch (Exception e) {
            // Any failure, including one thrown partway through the loop, discards all formulas'
            // results: resultStr stays null and no partial JSON is returned.
            LOGGER.error("ictacct get balance exception : " + e.getMessage(), e);
        }
        // Null here means the whole batch failed; per-formula failures are reported inside the
        // JSON instead.
        return resultStr;
    }

    /**
     * Runs the checks in a fixed order and returns the first non-blank message. checkAccountBook
     * comes after the org and book type checks, so its composite key is built only from known
     * numbers. checkAccount also removes unresolved accounts from the formula's own map, and every
     * later step that reads getAccountNumberToDynMap depends on that cleanup.
     */
    private String checkFormula(AcctBatchQueryContext ctx, AcctFloatFormula formula) {
        // The org number must resolve first, because buildGetBalanceParam later reads its id
        // without a default.
        String errorMsg = checkOrg(ctx.getOrgNumberToIdMap(), formula.getOrgNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkOpOrg(ctx.getOrgNumberToIdMap(), formula.getOpOrgNumberSet());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkBookType(ctx.getBookTypeNumberToIdMap(), formula.getBootTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkAccountBook(ctx.getAccountBookMap(), formula.getOrgNumber(), formula.getBootTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkPeriod(ctx.getPeriodMap(), formula.getfKey());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkAccount(formula.getAccountNumberToDynMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkAssist(formula, ctx.getAssistMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 需要等账簿辅助核算都解析完后，才能确认取数参数
        errorMsg = checkAmtCalculatorField(formula, ctx.getCurrencyNumberToIdMap());
        // The last check's message is returned as is, so an empty string means the formula passed
        // every check.
        return errorMsg;
    }

    /**
     * Missing org numbers give a formatted, localized message; a known number gives an empty
     * string, which the caller treats as success.
     */
    private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
        if (!orgNumberToIdMap.containsKey(orgNumber)) {
            return String.format(ResManager.loadKDString("本方组织编码:%s，找不到对应组织信息。", "AcctBatchCalculatorServiceImpl_0", "fi-ict-mservice"), orgNumber);
        }
        return "";
    }

    /**
     * Passes as soon as any one counterparty org number is known. It fails only when none resolve,
     * and then lists all of them joined by commas. Example: {"A","B"} with only B known passes,
     * and buildGetBalanceParam later maps A to id 0. An empty set never enters the loop, so it
     * fails with an empty list in the message.
     */
    private String checkOpOrg(Map<String, Long> orgNumberToIdMap, Set<String> opOrgNumberSet) {
        for (String opOrgNumber : opOrgNumberSet) {
            if (orgNumberToIdMap.containsKey(opOrgNumber)) {
                return "";
            }
        }
        return String.format(ResManager.loadKDString("对方组织编码:%s，找不到对应组织信息。", "AcctBatchCalculatorServiceImpl_6", "fi-ict-mservice"), String.join(",", opOrgNumberSet));
    }

    /**
     * Same pattern as checkOrg, using the book type lookup from the context.
     */
    private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
        if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
            return String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应账簿类型信息。", "AcctBatchCalculatorServiceImpl_1", "fi-ict-mservice"), bookTypeNumber);
        }
        return "";
    }

    private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
        // The key is org number, an asterisk, then book type number. buildGetBalanceParam uses the
        // same format, and relies on this check to know the entry exists.
        DynamicObject accountBookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
        if (accountBookInfo == null) {
            return String.format(ResManager.loadKDString("找不到组织编码：%1$s，账簿类型编码：%2$s，对应的账簿信息。", "AcctBatchCalculatorServiceImpl_2", "fi-ict-mservice"), orgNumber, bookTypeNumber);
        }
        return "";
    }

    /**
     * The period is looked up by the formula key, not by org or book, so each formula needs its
     * own entry in the context's period map.
     */
    private String checkPeriod(Map<String, DynamicObject> periodMap, String formulaKey) {
        if (periodMap.isEmpty() || periodMap.get(formulaKey) == null) {
            return ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确。", "AcctBatchCalculatorServiceImpl_3", "fi-ict-mservice");
        }
        return "";
    }

    private String checkAccount(Map<String, DynamicObject> accountNumberToDynMap) {
        //过滤掉找不到具体科目的编码
        accountNumberToDynMap.entrySet().removeIf(accountNumberToDynEntry -> accountNumberToDynEntry.getValue() == null);
        // Fails only when every configured account number failed to resolve; a partially
        // resolvable list passes with the bad numbers silently dropped.
        if (accountNumberToDynMap.isEmpty()) {
            return ResManager.loadKDString("公式设置的科目不存在，请检查公式。", "AcctBatchCalculatorServiceImpl_4", "fi-ict-mservice");
        }
        return "";
    }

    /**
     * Reports only the first unresolved assist number in the set's iteration order, so with
     * several bad numbers the one named may vary.
     */
    private String checkAssist(AcctFloatFormula formula, Map<String, DynamicObject> assistMap) {
        Set<String> allAssistNumber = formula.getAllAssistNumber();
        for (String assistNumber : allAssistNumber) {
            if (assistMap.get(assistNumber) == null) {
                return String.format(ResManager.loadKDString("无法解析编码为：%s的核算维度，请检查公式。", "AcctBatchCalculatorServiceImpl_5", "fi-ict-mservice"), assistNumber);
            }
        }
        return "";
    }

    private String checkAmtCalculatorField(AcctFloatFormula formula, Map<String, Long> currencyNumberToIdMap) {
        boolean baseCurrency = true;
        String currencyNumber = formula.getCurrencyNumber();
        // A foreign currency is used only when a currency number is given and it resolves to an
        // id. A blank or unknown number falls back to base currency rather than failing. The query
        // builders repeat this same rule, so their column choices match this check.
        if (StringUtils.isNotBlank(currencyNumber) && currencyNumberToIdMap.get(currencyNumber) != null) {
            baseCurrency = false;
        }
        AcctFetchType.AmtCaluatorField amtCalculatorField = AcctFetchType.getAmtFieldByType(formula.getPuchType(), formula.getFetchType(), baseCurrency);
        // A null field descriptor means the combination of reconciliation type, fetch type and
        // currency mode is not supported, and the formula is rejected before any query runs.
        if (Objects.isNull(amtCalculatorField)) {
            return ResManager.loadKDString("对账类型和取数类型为错误组合。", "AcctBatchCalculatorServiceImpl_8", "fi-ict-mservice");
        }
        return "";
    }

    /**
     * 按调整类型预处理科目：
     * => acctToReClassAcctIdsMap <key=科目>:<value=取数用的科目id>，用于取数时传过滤参数
     * => acctToAssistStyleMap <key=科目>:<value=取数方式>
     * 1.同科目 2.科目树 3.同科目*核算维度 4.同科目+科目树+核算维度  5.同科目+核算维度 6.同科目+科目树
     */
    private void dealReClassAccount(AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                    Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        // 调整类型：同科目，同科目树，同科目*核算维度，同科目+科目树+核算维度,  同科目+核算维度,  同科目+科目树
        int reClassType = formula.getReClassType();

        // Reads the formula's account map after checkAccount has pruned it; the id set collapses
        // accounts that resolve to the same id.
        Map<String, DynamicObject> accountNumberMap = formula.getAccountNumberToDynMap();
        // 取数科目id列表
        Set<Long> accountIdSet = new HashSet<>(accountNumberMap.size());
        for (Map.Entry<String, DynamicObject> accountDynEntry : accountNumberMap.entrySet()) {
            DynamicObject accountDyn = accountDynEntry.getValue();
            if (accountDyn != null) {
                accountIdSet.add(accountDyn.getLong("id"));
            }
        }
        // 非调整取数，同科目
        if (!AcctFetchType.getFetchTypeReclass().contains(formula.getFetchType())) {
            // For fetch types outside the reclass set, every account gets style 2 and fetches from
            // all of its leaf accounts, whatever the formula's reClassType is. Style 2 with a
            // non-reclass fetch type still goes through sumBalanceNoReClass, so the style is not
            // used for summing on this path.
            Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
            for (Long accountId : accountIdSet) {
                acctToAssistStyleMap.put(accountId, 2);
                acctToReClassAcctIdsMap.put(accountId, allDetailedAccountMap.get(accountId)); // 同科目取所有末级
            }
        } else {
            // 调整
            acctReClassDeal(reClassType, accountIdSet, acctToAssistStyleMap, acctToReClassAcctIdsMap, ctx,
                    formula.getAllAssistNumber());
        }
        // Logged per formula, which is the only record of how each account was expanded and
        // styled.
        LOGGER.info("AcctBatchCalculatorServiceImpl_dealReClassAccount acctToReClassAcctIdsMap：" + acctToReClassAcctIdsMap);
        LOGGER.info("AcctBatchCalculatorServiceImpl_dealReClassAccount acctToAssistStyleMap：" + acctToAssistStyleMap);
    }

    /**
     * Fills both maps per account according to reClassType and whether assists are selected or the
     * account carries flex fields. Later, reClassAmount reads the style. Style 1 accumulates per
     * account number and applies the sign rule to each account's total in reClassSum. Style 3
     * applies the sign rule to each row as it arrives. Style 2 does either of these, depending on
     * reClassType 4/5. Any reClassType outside 1 to 6 hits the default branch and leaves both maps
     * empty.
     */
    private void acctReClassDeal(int reClassType, Set<Long> accountIdSet, Map<Long, Integer> acctToAssistStyleMap,
                                 Map<Long, Set<Long>> acctToReClassAcctIdsMap, AcctBatchQueryContext ctx, Set<String> assistNumberSet) {
        Map<Long, Set<Long>> directChildAccountMap = ctx.getDirectChildAccountMap();//子科目
        Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();//所有末级科目
        Map<Long, Set<String>> accountToAssistMap = ctx.getAccountIdToFlexFieldMap();
        // 是否有指定核算维
        boolean isSelectAssist = !assistNumberSet.isEmpty();
        switch (reClassType) {
            // Same account: with assists selected, only the account itself with style 2; without
            // flex fields, its direct children with style 1; with flex fields, all its leaves with
            // style 3.
            case 1://同科目
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);

                    if (isSelectAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    }
                }
                break;
            // Account tree: every branch fetches from all leaves. The style is 2 when assists are
            // selected and 3 otherwise, regardless of the account's own flex fields.
            case 2://同科目树
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {//不带核算
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    } else {// 带核算维的，和不带核算维的，取所有末级
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    }
                }
                break;
            // Same account times dimension: always the direct children; the style is 2 with
            // selected assists, 1 without flex fields and 3 with flex fields.
            case 3://同科目*核算维度
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                    if (isSelectAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {//不带核算
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {// 带核算维
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 3);
                    }
                }
                break;
            // Account, tree and dimension: always all leaves. Style 2 with selected assists and
            // style 1 otherwise, and style 2 under reClassType 4 still accumulates per account in
            // reClassAmount.
            case 4://同科目+科目树+核算维度
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                    acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                    if (isSelectAssist) {//指定核算维
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {//不带核算
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {// 带核算维的，和不带核算维的，取所有末级
                        acctToAssistStyleMap.put(accountId, 1);
                    }
                }
                break;
            // Account and dimension: always direct children; style 2 with selected assists,
            // otherwise style 1. As with type 4, style 2 here sums per account first.
            case 5://同科目+核算维度
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                    if (isSelectAssist) {//指定核算维
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {//不带核算
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {// 带核算维
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    }
                }
                break;
            // Account and tree: all leaves with style 2 when assists are selected. Otherwise only
            // the account itself with style 1, whether or not it has flex fields.
            case 6://同科目+科目树
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, 2);
                    } else if (!isContainAssist) {//不带核算
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    } else {// 带核算维
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, 1);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * True only when the context holds a non-empty flex field set for the id; a missing entry and
     * an empty set both count as no assists.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> accountToAssistMap, long accountId) {
        // 科目没有核算维字段时视为不带核算
        boolean isContainAssist = true;

        Set<String> flexFields = accountToAssistMap.get(accountId);
        if (flexFields == null || flexFields.isEmpty()) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * Picks the query path by how many assist numbers the formula names. More than two uses the
     * ORM path, where assist filters are pushed into the query. Zero to two fetch unfiltered
     * balances and join the cached assist-group sets in memory. Example: three assist numbers go
     * to queryBalanceByORM, two go to queryBalanceJoinAssist.
     */
    private DataSet getBalanceByAssist(AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                       Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        long startTime = System.currentTimeMillis();

        // 1.获取有效的核算维数量：用于取数是选择不同的表
        int assistSize = formula.getAllAssistNumber().size();
        DataSet balance;
        if (assistSize > 2) {//走orm取数
            balance = queryBalanceByORM(ctx, formula, acctToReClassAcctIdsMap);
        } else {
            balance = queryBalanceJoinAssist(ctx, formula, acctToReClassAcctIdsMap);
        }
        long endTime = System.currentTimeMillis();
        // Measures only the query and filter setup of the chosen path; the later row iteration is
        // timed separately.
        LOGGER.info("get balance cost time：" + (endTime - startTime));
        return balance;
    }

    /**
     * Builds a query whose selector and filters reference assgrp_ properties that exist only on
     * the extended entity type registered in buildGetBalanceParamByORM. That is why the selector
     * and the parameter must be built together in this order.
     */
    private DataSet queryBalanceByORM(AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                      Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrencyNumber();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }

        // 获取取数类型对应的字段，并且设置为查询条件，减少返回的数据
        Set<String> sumFields = new HashSet<>();
        String fetchType = formula.getFetchType();

        //取对账类型对应的列，缩减查询返回的字段
        AcctFetchType.AmtCaluatorField fetchTypeField = AcctFetchType.getAmtFieldByType(formula.getPuchType(),
                fetchType, isBaseCurrency);
        // Only the amount columns needed for this fetch type are selected. With no field
        // descriptor, nothing beyond the base columns is requested.
        if (fetchTypeField != null) {
            List<String> fieldList = fetchTypeField.getCalFields();
            if (fieldList != null) {
                sumFields.addAll(fieldList);
            }
        }

        // 获取字段过滤条件
        boolean isReClass = AcctFetchType.getFetchTypeReclass().contains(fetchType);
        String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass);
        // Collects assists named with explicit values and with ranges. For reclass fetch types it
        // also adds the all-value assists, whose columns are needed for the per-dimension split
        // even though no value list is given.
        Set<String> allAssistNumberSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
        allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
        if (isReClass) {
            allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
        }
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        StringBuilder assgrpStr = new StringBuilder();
        // For each resolvable assist, appends ", assgrp_<flex>.assval <flex>", so each assist
        // value comes back as a column named by its flex field. Example: flexfield f1 adds ",
        // assgrp_f1.assval f1". Assist numbers missing from the context are skipped, and the
        // entity extension skips them in the same way.
        for (String assistNumber : allAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                assgrpStr.append(",");
                assgrpStr.append(" assgrp_"); // 带核算维表的可以，直接给表名
                assgrpStr.append(assistDyn.getString("flexfield"));
                assgrpStr.append(".assval "); // 带核算维表的可以，直接给表名
                assgrpStr.append(assistDyn.getString("flexfield"));
            }
        }
        // The appended text starts with its own comma, so it joins straight onto the
        // comma-separated list from buildSelectFields.
        selector = selector + assgrpStr;
        // 快照实体查询参数
        AcctPuchAmtQueryParam param = buildGetBalanceParamByORM(ctx, formula, acctToReClassAcctIdsMap,
                isReClass, allAssistNumberSet, selector);
        LOGGER.info("AcctBatchCalculatorServiceImpl_queryBalance getBalance param：" + param);

        // The query already restricts accounts through the account filter. The in-memory filter
        // that follows then keeps only rows whose account number came from this formula's id map.
        DataSet balance = AcctPuchAmtQueryExecutor.getInstance().getPuchAmt(param);
        // 过滤掉科目
        balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
        return balance;
    }

    /**
     * Starts from the common parameter, then swaps in an entity type extended with one assgrp_
     * property per assist, and finally appends the assist filters. The selector passed in already
     * refers to those properties.
     */
    private AcctPuchAmtQueryParam buildGetBalanceParamByORM(AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                                            Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                                            boolean isReClass, Set<String> allAssistNumberSet,
                                                            String selector) {
        // 设置查询条件
        AcctPuchAmtQueryParam queryParam = buildGetBalanceParam(ctx, formula, acctToReClassAcctIdsMap, selector);

        //重组快照实体的类型，并赋值给查询条件
        MainEntityType balanceMainEntityType = getBalMainEntityType(allAssistNumberSet, ctx.getAssistMap());
        if (balanceMainEntityType != null) {
            queryParam.setPuchEntityType(balanceMainEntityType);
        }
        //重新设置自定义过滤条件
        AcctPuchAmtQueryParam.AcctParam acctParam = queryParam.getAcctParam();
        // Reuses whatever custom filter list the base parameter holds, or starts a new list, so
        // the assist filters are added to it rather than replacing it.
        List<QFilter> customFilters = (acctParam.getCustomFilter() == null) ? new ArrayList<>() : acctParam.getCustomFilter();

        setAssistFilter(formula.getOrgNumber(), customFilters, formula.getAssistToValueNumberMap(),
                formula.getAssistToRangeValueMap(), formula.getAllValueAssistNumberSet(), ctx.getAssistMap(),
                ctx.getAssistValueNumberToIdTable(), ctx.getAssistRangeValToIdTable(), isReClass);
        // Set back explicitly, which also covers the case where a new list was created above.
        acctParam.setCustomFilter(customFilters);
        return queryParam;
    }

    /**
     * Properties are added to a clone of the metadata returned by the cache rather than to the
     * cached instance itself, so each formula's extension stays on its own copy. A failed clone
     * becomes a system-error business exception.
     */
    private MainEntityType getBalMainEntityType(Set<String> allAssistNumberSet,
                                                Map<String, DynamicObject> assistMap) {
        MainEntityType balEntity;
        try {
            balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("ict_acctpuchamt").clone();
            registerProperty(balEntity, allAssistNumberSet, assistMap);
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        return balEntity;
    }

    /**
     * Each resolvable assist becomes a base-data property named assgrp_<flex>, with a complex type
     * from getFlexDataType and the column alias fassgrpid. Its id property gets the alias fid. The
     * selector in queryBalanceByORM and the filters in setAssistFilter address these names.
     */
    private void registerProperty(MainEntityType balEntity, Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
        for (String assistNumber : allAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn == null) {
                continue;
            }
            String valueSource = assistDyn.getString("valuesource");
            String flexField = assistDyn.getString("flexfield");
            // 值来源为基础资料的，使用核算值类型的辅助资料，为文本的使用文本类型辅助资料
            DynamicObjectType type = getFlexDataType(valueSource);

            // 设置属性
            BasedataProp prop = new BasedataProp();
            prop.setAlias("fassgrpid");
            prop.setName("assgrp_" + flexField);
            prop.setComplexType(type);

            // The id alias is changed on the type returned by getFlexDataType, which is a fresh
            // clone on every call, so each property gets its own type object.
            LongProp longProp = (LongProp) type.getProperties().get("id");
            longProp.setAlias("fid");

            balEntity.addProperty(prop);
        }
    }

    /**
     * Chooses the text assist entity when the value source is blank and the base-data assist
     * entity otherwise, and returns a clone so callers can change it.
     */
    private DynamicObjectType getFlexDataType(final String valueSource) {
        String tableName;
        if (StringUtils.isBlank(valueSource)) {
            tableName = "gl_assist_txt"; // 文本类型核算的辅助资料实体名
        } else {
            tableName = "gl_assist_bd"; // 基础资料类型使用基础资料型的辅助资料
        }
        DynamicObjectType type;
        try {
            type = (DynamicObjectType) EntityMetadataCache.getDataEntityType(tableName).clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        return type;
    }

    /**
     * Turns the formula's assist selections into QFilters on the assgrp_<flex> paths. Explicit
     * values and ranges are translated to ids through the org-and-assist row of the matching
     * context table. For reclass fetch types, each all-value assist also gets a condition that
     * requires a value. Nothing is returned; customFilters is extended in place.
     */
    private void setAssistFilter(String orgNumber, List<QFilter> customFilters, Map<String, List<String>> assistToValueNumberMap,
                                 Map<String, List<String>> assistToRangeValueMap, Set<String> allValueAssistNumberSet,
                                 Map<String, DynamicObject> assistMap,
                                 Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable,
                                 Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable, boolean isReClass) {
        String assgrpPrefix = "assgrp_";//查核算维名称前缀
        // 明确核算维度和核算维值的过滤
        for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            List<String> assistValueNumberList = assistToValueNumberEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(assistValueNumberList.size());
                for (String assistValueNumber : assistValueNumberList) {
                    // Each value number may map to several ids, and all of them go into one "in"
                    // set. Example: values V1 mapping to {7,8} and V2 unknown give {7,8,0}.
                    Set<Object> assistValueId = assistValueNumberToIdTable.get(orgNumber, assistNumber).get(assistValueNumber);
                    if (CollectionUtils.isNotEmpty(assistValueId)) {
                        assistValueIdSet.addAll(assistValueId);
                    } else {
                        assistValueIdSet.add(0);// 找不到维值id时用0过滤
                    }
                }

                // Each listed number adds either its ids or 0, so the set is non-empty whenever
                // the value list is non-empty. The join branch below is reached only for an empty
                // value list.
                if (!assistValueIdSet.isEmpty()) {
                    QFilter flexFilter = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter valueFilter = new QFilter(assgrpPrefix + flexField + ".assval", "in", assistValueIdSet);
                    customFilters.add(flexFilter);
                    customFilters.add(valueFilter);
                } else {
                    // With no ids, the filter instead joins the assgrp_<flex> property on hg with
                    // a left join limited to this flex field's assist type.
                    customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg",
                            new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField),
                            ORMHint.JoinHint.LEFT, false));
                }
            }
        }

        // 取数类型：范围取数
        for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            List<String> rangeValueList = assistToRangeValueEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> allRangeValueIdSet = new HashSet<>(rangeValueList.size());
                for (String range : rangeValueList) {
                    // Range values use their own context table but the same rules: unknown ranges
                    // add 0, and an empty list takes the join branch.
                    Set<Object> rangeValueIdSet = assistRangeValToIdTable.get(orgNumber, assistNumber).get(range);
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValueIdSet.addAll(rangeValueIdSet);
                    } else {
                        allRangeValueIdSet.add(0); // 找不到维值id时用0过滤
                    }
                }
                if (!allRangeValueIdSet.isEmpty()) {
                    QFilter flexFilter = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter valueFilter = new QFilter(assgrpPrefix + flexField + ".assval", "in", allRangeValueIdSet);
                    customFilters.add(flexFilter);
                    customFilters.add(valueFilter);
                } else {
                    customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg",
                            new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField),
                            ORMHint.JoinHint.LEFT, false));
                }
            }
        }

        // 调整方式:不为无时，核算维不为空，核算维值不为0
        if (isReClass) {
            // Only all-value assists are handled here, and only for reclass fetch types; assists
            // the context cannot resolve are skipped.
            for (String assistNumber : allValueAssistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn == null) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                String valueType = assistDyn.getString("valuetype");
                QFilter flexFilter = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                QFilter valueFilter = null;
                if ("3".equals(valueType)) {//非空
                    flexFilter = new QFilter(assgrpPrefix + flexField + ".assval", "!=", null);
                } else {
                    valueFilter = new QFilter(assgrpPrefix + flexField + ".assval", "!=", 0L);
                }
                customFilters.add(flexFilter);
                customFilters.add(valueFilter);
            }
        }
    }

    /**
     * Queries balances without assist filters. It then joins the cached assist-group sets to add
     * assist columns, filters by account number and finally filters by the formula's assists. The
     * assist filter must follow the join, because the columns it reads come from the join.
     */
    private DataSet queryBalanceJoinAssist(AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                           Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrencyNumber();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }

        // 获取取数类型对应的字段，并且设置为查询条件，减少返回的数据
        Set<String> sumFields = new HashSet<>();
        String fetchType = formula.getFetchType();

        //取对账类型对应的列，缩减查询返回的字段
        AcctFetchType.AmtCaluatorField fetchTypeField = AcctFetchType.getAmtFieldByType(formula.getPuchType(),
                fetchType, isBaseCurrency);
        if (fetchTypeField != null) {
            List<String> fieldList = fetchTypeField.getCalFields();
            if (fieldList != null) {
                sumFields.addAll(fieldList);
            }
        }

        // 获取字段过滤条件
        boolean isReClass = AcctFetchType.getFetchTypeReclass().contains(fetchType);
        // The selector includes hg whenever assists or reclass apply, and that column is the key
        // for the join in balanceJoinAssist.
        String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass);

        // 快照实体查询参数
        AcctPuchAmtQueryParam param = buildGetBalanceParam(ctx, formula, acctToReClassAcctIdsMap, selector);
        LOGGER.info("AcctBatchCalculatorServiceImpl_queryBalance getBalance param：" + param);

        // 获取快照实体的余额数据
        DataSet balance = AcctPuchAmtQueryExecutor.getInstance().getPuchAmt(param);
        // 获取核算维信息，关联到余额数据
        balance = balanceJoinAssist(balance, ctx, formula, isReClass, sumFields);

        // 过滤掉科目
        balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
        Set<String> allAssistNumberSet = formula.getAllAssistNumber();
        // 过滤掉核算维
        balance = AcctUtil.filterBalanceByAssist(balance, allAssistNumberSet, ctx.getAssistMap());
        return balance;
    }

    /**
     * Collects column expressions in a HashSet, so their order in the selector is not fixed and
     * callers must address columns by name. "account.number account" exposes the account number
     * under the column name account, which the account filter and reClassAmount read. "assgrp hg"
     * is added for reclass or any assist and is the join key for assist groups.
     */
    private String buildSelectFields(AcctFloatFormula formula, boolean isBaseCurrency, Set<String> sumFields,
                                     boolean isReClass) {
        //组织、对方组织、币别、科目、核算组、取数金额字段
        Set<String> balFields = new HashSet<>();
        balFields.add("org");
        balFields.add("oporg");
        if (!isBaseCurrency) {
            balFields.add("currency");
        }
        balFields.add("account.number account");
        if (isReClass || formula.getAllAssistNumber().size() > 0) {
            balFields.add("assgrp hg");
        }
        balFields.addAll(sumFields);
        // The set's toString gives "[a, b]", and the brackets are cut off. Example: base currency,
        // no assists and sum field x give "org, oporg, account.number account, x" in some order.
        String selFields = balFields.toString();
        selFields = selFields.substring(1, selFields.length() - 1);
        return selFields;
    }

    /**
     * Builds the shared query parameter. All lookups here rely on checkFormula having passed: the
     * org id and the account book are read without null handling, and counterparty orgs fall back
     * to id 0.
     */
    private AcctPuchAmtQueryParam buildGetBalanceParam(AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                                       Map<Long, Set<Long>> acctToReClassAcctIdsMap, String selector) {
        AcctPuchAmtQueryParam queryParam = new AcctPuchAmtQueryParam();
        queryParam.setSelector(selector);

        //基础参数：组织ID
        Map<String, Long> orgNumberToIdMap = ctx.getOrgNumberToIdMap();
        // Only the formula's own org is queried; counterparty orgs become a separate id list.
        queryParam.setOrgIds(new Long[]{orgNumberToIdMap.get(formula.getOrgNumber())});

        //基础参数：对方组织ID
        Set<Long> opOrgIdSet = new HashSet<>(8);
        for (String opOrgNumber : formula.getOpOrgNumberSet()) {
            opOrgIdSet.add(orgNumberToIdMap.getOrDefault(opOrgNumber, 0L)); // 有可能 opOrgNumber找不到id，所以给0过滤
        }
        queryParam.setOpOrgIds(opOrgIdSet.toArray(new Long[0]));

        //基础参数：账簿类型
        DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBootTypeNumber());
        // The account book entry exists because checkAccountBook passed for this formula; only its
        // book type id is used.
        queryParam.setBookTypeId(accountBookInfo.getLong("bookstype.id"));

        //基础参数：表id
        queryParam.setAccountTableId(ctx.getAccountTableIdMap().get(formula.getfKey()));

        // 开始期间、结束期间
        queryParam.setBeginPeriodId(formula.getStartPeriodId());
        // The start and end period ids come from the formula itself; the context's period map is
        // used only for validation.
        queryParam.setEndPeriodID(formula.getEndPeriodId());

        // 科目参数
        AcctPuchAmtQueryParam.AcctParam acctParam = new AcctPuchAmtQueryParam.AcctParam();
        queryParam.setAcctParam(acctParam);
        acctParam.setSpecialAccount(false);
        Set<String> accountNumberSet = formula.getAccountNumberToDynMap().keySet();
        // After checkAccount the account map is non-empty for any formula reaching here, so an
        // account number filter is set. The number list comes from dealLeafAcctNumbers, and
        // leaf-only amounts are turned off.
        if (!accountNumberSet.isEmpty()) {
            // 去过滤维值对科目id集合
            Set<String> allAccountNumberSet = dealLeafAcctNumbers(formula.getAssistToValueNumberMap().keySet(),
                    ctx.getAssistMap(), formula.getAccountNumberToDynMap(), acctToReClassAcctIdsMap,
                    ctx.getAccountIdToFlexFieldMap(), ctx.getAccountIdToNumberMap(), ctx.getAllDetailedAccountMap());
            acctParam.setOnlyLeafAcctAmt(false);
            acctParam.setAccountFilter(new QFilter("number", "in",  allAccountNumberSet));
        }

        // 本位币
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrencyNumber();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        if (!isBaseCurrency) {
            // A single currency id is passed only in foreign-currency mode; base-currency queries
            // leave currency ids unset and do not select the currency column.
            acctParam.setCurrencyIds(new Long[]{ctx.getCurrencyNumberToIdMap().get(currencyNumber)});
        }
        return queryParam;
    }

    // 去过滤维值对科目id集合, 取数存在维值和科目指定的情况，两者是取交集获取过滤的科目
    private Set<String> dealLeafAcctNumbers(Set<String> assistNumberSet, Map<String, DynamicObject> assistMap,
                                            Map<String, DynamicObject> accountNumberMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                            Map<Long, Set<String>> accountIdToFlexFieldMap, Map<Long, String> accountIdToNumberMap,
                                            Map<Long, Set<Long>> detailAccountIdMap) {
        // 当 维值编码有值时说明核算维度指定了维值
        if (!assistNumberSet.isEmpty()) {
            //将核算维编码转为核算维字段
            Set<String> flexFieldSet = new HashSet<>(assistNumberSet.size());
            // Applies only when the formula names explicit assist values: the assist numbers
            // passed in are the keys of the value map, not the range or all-value assists. Each is
            // turned into its flex field so it can be compared with the accounts' flex field sets.
            for (String assistNumber : assistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                String flexField = assistDyn.getString("flexfield");
                flexFieldSet.add(flexField);
            }
            // 汇总取数用的科目id
            Set<Long> allReClassAccountIdSet = new HashSet<>(8);
            // Merges the fetch account ids of every formula account from the map built by
            // dealReClassAccount.
            for (Map.Entry<String, DynamicObject> accountEntry : accountNumberMap.entrySet()) {
                DynamicObject accountDyn = accountEntry.getValue();
                if (accountDyn != null) {
                    Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(accountDyn.getLong("id"));
                    allReClassAccountIdSet.addAll(reClassAccountIdSet);
                }
            }

            // 获取末级科目的末级科目(可能有自己，也可能末级科目的下层全是末级科目)
            Set<Long> allDetailAccountIdSet = new HashSet<>(8);
            // Expands each fetch account to all of its detail accounts, which may include the
            // account itself when it is already a leaf.
            for (Long reClassAccountId : allReClassAccountIdSet) {
                allDetailAccountIdSet.addAll(detailAccountIdMap.get(reClassAccountId));
            }

            // 获取指定核算维值的科目id
            Set<Long> detailAccountIdSet = new HashSet<>(allDetailAccountIdSet.size());
            // Keeps a detail account only if its flex fields include every requested flex field.
            // Example: requested {f1}; leaf A with {f1,f2} is kept and leaf B with {f2} is
            // dropped. Accounts with no flex field entry are dropped as well.
            for (Long detailAccountId : allDetailAccountIdSet) {
                Set<String> accountToFlexFieldSet = accountIdToFlexFieldMap.get(detailAccountId);
                if (accountToFlexFieldSet != null && accountToFlexFieldSet.containsAll(flexFieldSet)) {
                    detailAccountIdSet.add(detailAccountId);
                }
            }

            // 获取指定核算维值的科目编号
            Set<String> accountNumberSet = new HashSet<>(detailAccountIdSet.size());
            for (Long accountId : detailAccountIdSet){
                // The numbers of the kept accounts become the query's account "in" filter.
                accountNumberSet.add(accountIdToNumberMap.get(accountId));
            }
            return accountNumberSet;
        }
        // Without explicit values, the filter uses the formula's own resolved account numbers, not
        // the expanded leaf list.
        return accountNumberMap.keySet();
    }

    /**
     * 余额关联核算表
     */
    private DataSet balanceJoinAssist(DataSet balance, AcctBatchQueryContext ctx, AcctFloatFormula formula,
                                      boolean isReClass, Set<String> sumFiledSet) {
        // 根据各维度的值过滤出余额需要的核算明细表
        Map<String, DataSet> flexFieldToHgMap = getHgByFlexField(ctx, formula);

        // Tracks which flex fields were actually joined; only a real join makes the later reclass
        // grouping apply.
        Set<String> flexFields = new HashSet<>();
        // 关联核算维值，并筛选出相关核算维值的核算组
        for (Map.Entry<String, DataSet> flexFieldToHgEntry : flexFieldToHgMap.entrySet()) {
            String flexField = flexFieldToHgEntry.getKey();// 核算维定义的编码
            DataSet assistDataSet = flexFieldToHgEntry.getValue();// 核算维维值对应的核算组信息
            // A null set means the context holds no assist-group data for that flex field. The
            // column is then added as all-null so later code can still read it by name.
            if (assistDataSet != null) {
                assistDataSet = assistDataSet.copy();//复制
                // The balance columns are read again on every pass because each join adds columns,
                // and the select must carry all of them forward.
                List<String> balFields = AcctUtil.getDataSetCols(balance);
                // 增加内存临时字段和对应的值:核算组
                flexFields.add(flexField);
                List<String> assistList = AcctUtil.getDataSetCols(assistDataSet);
                assistList.remove("hg");// 避免下面再关联时字段重复
                // The left join keeps balance rows with no matching assist group; their assist
                // columns are null. Rows matching several entries for one hg are repeated once per
                // match.
                balance = balance.join(assistDataSet, JoinType.LEFT).on("hg", "hg")
                        .select(balFields.toArray(new String[0]), assistList.toArray(new String[0])).finish();
            } else {
                balance = balance.addNullField(flexField);
            }
        }

        // 调整方式不为无汇总
        if (isReClass && !flexFields.isEmpty()) {
            List<String> balFields = AcctUtil.getDataSetCols(balance);
            balFields.removeAll(sumFiledSet);
            balFields.remove("hg");
            GroupbyDataSet gDataSet = balance.groupBy(balFields.toArray(new String[0]));
            for (String sumField : sumFiledSet) {
                gDataSet.sum(sumField);
            }
            balance = gDataSet.finish();
        }
        return balance;
    }

    /**
     * Builds a flex field to assist-group DataSet map from the context's cached sets, filtered to
     * the ids of explicit values, then ranges, then unfiltered copies for all-value assists. The
     * three loops write into one map, so a later loop replaces an earlier entry for the same flex
     * field.
     */
    private Map<String, DataSet> getHgByFlexField(AcctBatchQueryContext ctx, AcctFloatFormula formula) {
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
        Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = ctx.getAssistRangeValToIdTable();
        Map<String, DataSet> allFlexFieldToHgMap = ctx.getFlexFieldToHgMap();
        Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);

        String orgNumber = formula.getOrgNumber();
        Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
        for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            List<String> valueNumberList = assistToValueNumberEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            // Skips assists the context cannot resolve and those with an empty value list. Unlike
            // setAssistFilter, unknown value numbers are simply left out here, with no 0 added.
            if (assistDyn == null || !CollectionUtils.isNotEmpty(valueNumberList)) {
                continue;
            }
            String flexField = assistDyn.getString("flexfield");
            Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
            for (String valueNumber : valueNumberList) {
                if (assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber) == null) {
                    continue;
                }
                assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
            }
            DataSet dataSet = allFlexFieldToHgMap.get(flexField);
            if (dataSet != null) {
                // Filters a copy, so the cached set in the context is not the one consumed by this
                // formula's join.
                DataSet copyDataSet = dataSet.copy();
                Map<String, Object> flexValsMap = new HashMap<>(8);
                flexValsMap.put("var1", assistValueIdSet);
                // The filter expression "<flex> in var1" binds var1 to the collected id set.
                // Example: ids {7,8} keep only group rows whose flex column is 7 or 8.
                flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
            } else {
                // A null value makes balanceJoinAssist add an all-null column for this flex field
                // instead of joining.
                flexFieldToHgMap.put(flexField, null);
            }
        }

        Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
        for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            List<String> rangeValueList = assistToRangeValueEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn == null || !CollectionUtils.isNotEmpty(rangeValueList)) {
                continue;
            }
            String flexField = assistDyn.getString("flexfield");
            Set<Object> rangeValueIdSet = new HashSet<>(rangeValueList.size());
            for (String rangeValue : rangeValueList) {
                if (assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue) == null) {
                    continue;
                }
                rangeValueIdSet.addAll(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
            }
            DataSet dataSet = allFlexFieldToHgMap.get(flexField);
            if (dataSet != null) {
                DataSet copyDataSet = dataSet.copy();
                Map<String, Object> flexValsMap = new HashMap<>(8);
                flexValsMap.put("var1", rangeValueIdSet);
                flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
            } else {
                flexFieldToHgMap.put(flexField, null);
            }
        }

        // 取核算维的明细表
        Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
        // All-value assists get an unfiltered copy of their cached groups, so every value is
        // joined; a missing cache entry is stored as null.
        for (String assistNumber : allValueAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn == null) {
                continue;
            }
            String flexField = assistDyn.getString("flexfield");
            DataSet dataSet = allFlexFieldToHgMap.get(flexField);
            DataSet copyDataSet = null;
            if (dataSet != null) {
                copyDataSet = dataSet.copy();
            }
            flexFieldToHgMap.put(flexField, copyDataSet);
        }
        return flexFieldToHgMap;
    }

    /**
     * Keeps only rows whose account column is one of the numbers derived from the formula's fetch
     * account ids. An empty number set leaves the balance unfiltered.
     */
    private DataSet filterBalanceByAcctNumber(DataSet balance, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                              Map<Long, String> accountIdToNumberMap) {
        // 约束过滤条件的对应的科目必须是本方科目
        Set<String> accountNumberSet = getAccountNumber(acctToReClassAcctIdsMap, accountIdToNumberMap);
        if (!accountNumberSet.isEmpty()) {
            StringBuilder accountNumberFilter = new StringBuilder();
            accountNumberFilter.append("account").append(" in (");
            // Builds a quoted, comma-separated list. Example: {"1001","1002"} first gives account
            // in ("1001","1002", and then the trailing comma is replaced by a closing parenthesis.
            accountNumberSet.forEach(number -> accountNumberFilter.append("\"").append(number).append("\"").append(","));
            if (accountNumberFilter.length() > 0) {
                accountNumberFilter.delete(accountNumberFilter.length() - 1, accountNumberFilter.length()).append(")");
            }
            return balance.filter(accountNumberFilter.toString());
        } else {
            return balance;
        }
    }

    /**
     * Flattens every fetch account id set and maps each id to its number; ids shared by several
     * formula accounts collapse into one entry.
     */
    private Set<String> getAccountNumber(Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
        Set<String> accountNumberSet = new HashSet<>(8);
        for (Set<Long> accountSet : acctToReClassAcctIdsMap.values()) {
            accountSet.forEach(id -> accountNumberSet.add(accountIdToNumberMap.get(id)));
        }
        return accountNumberSet;
    }

    // 汇总数据
    private void reClassBalance(AcctBatchQueryContext ctx, AcctFloatFormula formula, final DataSet balance,
                                Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Integer> acctToAssistStyleMap) {
        // Times the whole aggregation step. The balance is only iterated here; closing it is left
        // to the caller's try-with-resources.
        long startTime = System.currentTimeMillis();
        // 额外加速，建立单组织的核算维度值维与 核算维度值编码的索引关系
        // org,assist,assistVal
        Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = ctx.getAssistValIdToNumTable();
        // Takes the formula org's row of the id-to-number table, mapping assist number to value id
        // to value numbers, so row ids can be turned back into value numbers.
        Map<String, Map<Object, Set<String>>> assistValIdToNumMap = assistValIdToNumTable.row(formula.getOrgNumber());
        // 获取取数类型
        AcctFetchType.AmtCaluatorField amtCalculatorField = getAmtCalculatorField(formula, ctx.getCurrencyNumberToIdMap());

        // 预处理组织id与编号
        Map<Long, String> orgIdToNumberMap = new HashMap<>(8);
        // Reverses org number to id so the oporg id of each balance row can be turned back into a
        // counterparty org number.
        for (Map.Entry<String, Long> orgNumberToIdEntry : ctx.getOrgNumberToIdMap().entrySet()) {
            orgIdToNumberMap.put(orgNumberToIdEntry.getValue(), orgNumberToIdEntry.getKey());
        }

        // 按核算维值组合汇总
        sumBalanceByAssist(balance, formula, ctx.getAssistMap(), amtCalculatorField, assistValIdToNumMap,
                acctToAssistStyleMap, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap(), orgIdToNumberMap);

        long endTime = System.currentTimeMillis();
        LOGGER.info("sum balance cost all time：" + (endTime - startTime));
    }

    /**
     * Recomputes the field descriptor from the same inputs that checkAmtCalculatorField used. An
     * error is recorded only if none exists, so an earlier message is never overwritten.
     */
    private AcctFetchType.AmtCaluatorField getAmtCalculatorField(AcctFloatFormula formula,
                                                                 Map<String, Long> currencyNumberToIdMap) {
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrencyNumber();
        if (StringUtils.isNotBlank(currencyNumber) && currencyNumberToIdMap.get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        String fetchType = formula.getFetchType();
        //取对账类型对应的列
        AcctFetchType.AmtCaluatorField amtCaluatorField = AcctFetchType.getAmtFieldByType(formula.getPuchType(),
                fetchType, isBaseCurrency);
        if ((amtCaluatorField == null) && StringUtils.isBlank(formula.getErrorMsg())) {
            formula.setErrorMsg(
                    String.format(ResManager.loadKDString("%s取数类型不支持。", "AcctBatchCalculatorServiceImpl_7",
                            "fi-gl-mservice"), fetchType));
        }
        return amtCaluatorField;
    }

    /**
     * 按核算维值组合取数汇总
     */
    private void sumBalanceByAssist(DataSet balance, AcctFloatFormula formula, Map<String, DynamicObject> assistMap,
                                    AcctFetchType.AmtCaluatorField amtCalculatorField,
                                    Map<String, Map<Object, Set<String>>> assistValIdToNumMap,
                                    Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                    Map<Long, String> accountIdToNumberMap, Map<Long, String> orgIdToNumberMap) {
        // Splits on the reclass set. Non-reclass formulas add row amounts straight into resultMap.
        // Reclass formulas go through per-account accumulation and sign rules, whose output is
        // finished in getResult.
        long startTime = System.currentTimeMillis();
        // 获取浮动核算属性
        List<String> floatTypeNumberList = formula.getFloatTypeNumberList();
        boolean isReClass = AcctFetchType.getFetchTypeReclass().contains(formula.getFetchType());
        // 取数汇总金额结果
        Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();

        if (!isReClass) {
            sumBalanceNoReClass(balance, resultMap, floatTypeNumberList, amtCalculatorField, assistMap,
                    assistValIdToNumMap, orgIdToNumberMap);
        } else {
            sumBalanceReClass(balance, floatTypeNumberList, amtCalculatorField, assistMap, assistValIdToNumMap,
                    formula, acctToAssistStyleMap, acctToReClassAcctIdsMap, accountIdToNumberMap, orgIdToNumberMap);
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("sum balance cost time：" + (endTime - startTime));
    }

    /**
     * Each row yields a row amount for the fetch type and a set of float keys: the counterparty
     * org combined with each assist value combination. The amount is added to every key. Example:
     * a row of 5 with two keys adds 5 to both and raises the counter by 2; executeTime counts
     * additions, not time.
     */
    private void sumBalanceNoReClass(DataSet balance, Map<FormulaFloatKey, BigDecimal> resultMap,
                                     List<String> floatTypeNumberList, AcctFetchType.AmtCaluatorField amtCalculatorField,
                                     Map<String, DynamicObject> assistMap,
                                     Map<String, Map<Object, Set<String>>> assistValIdToNumMap, Map<Long, String> orgIdToNumberMap) {
        long startTime = System.currentTimeMillis();
        long executeTime = 0;
        for (Row row : balance) {
            //设置核算维维值Key
            Set<Map<String, Object>> assistValueKeys = AcctUtil.buildAssistValueKeys(floatTypeNumberList, assistMap, row, assistValIdToNumMap);
            BigDecimal amtRow = AcctFetchType.rowCountByFetchType(row, amtCalculatorField);
            String opOrgNumber = orgIdToNumberMap.get(row.getLong("oporg"));
            Set<FormulaFloatKey> formulaFloatKeySet = AcctUtil.buildFormulaFloatKey(opOrgNumber, assistValueKeys);
            for (FormulaFloatKey formulaFloatKey : formulaFloatKeySet) {
                // computeIfAbsent creates a zero entry and put stores the new sum, because
                // BigDecimal.add returns a new object and does not change the stored one.
                BigDecimal amount = resultMap.computeIfAbsent(formulaFloatKey, key -> new BigDecimal("0"));
                amount = amount.add(amtRow);
                resultMap.put(formulaFloatKey, amount);
                executeTime += 1;
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("sum balance by no reclass execute time：" + executeTime);
        LOGGER.info("sum balance by no reclass cost time：" + (endTime - startTime));
    }

    private void sumBalanceReClass(DataSet balance, List<String> floatTypeNumberList, AcctFetchType.AmtCaluatorField amtCalculatorField,
                                   Map<String, DynamicObject> assistMap, Map<String, Map<Object, Set<String>>> assistValIdToNumMap,
                                   AcctFloatFormula formula, Map<Long, Integer> acctToAssistStyleMap,
                                   Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap, Map<Long, String> orgIdToNumberMap) {
        // The account-number style map is built once before the rows are read; looking it up per
        // row avoids going back through the id sets.
        long startTime = System.currentTimeMillis();

        //设置科目号所对于的取数方式
        Map<String, Integer> acctNumToAssistStyleMap = getAssistStyleMap(formula, acctToReClassAcctIdsMap, acctToAssistStyleMap,
                accountIdToNumberMap);
        //按核算维值组合分组
        long executeTime = 0;
        for (Row row : balance) {
            //设置核算维维值Key
            Set<Map<String, Object>> assistValueKeys = AcctUtil.buildAssistValueKeys(floatTypeNumberList, assistMap, row, assistValIdToNumMap);
            BigDecimal amtRow = AcctFetchType.rowCountByFetchType(row, amtCalculatorField);
            String opOrgNumber = orgIdToNumberMap.get(row.getLong("oporg"));
            Set<FormulaFloatKey> formulaFloatKeySet = AcctUtil.buildFormulaFloatKey(opOrgNumber, assistValueKeys);
            // A row can feed several float keys. Each key gets its own per-account amount map
            // inside the formula, which reClassAmount fills and getAmountResult later finishes
            // with reClassSum.
            for (FormulaFloatKey formulaFloatKey : formulaFloatKeySet) {
                // <核算维值组合,<科目,取数金额>>
                Map<String, BigDecimal> accountToAmountMap = formula.getCombinationToAmountByAccountMap().computeIfAbsent(formulaFloatKey, key -> new HashMap<>(8));
                // 按取数方式进行调整
                reClassAmount(formulaFloatKey, row, amtRow, acctNumToAssistStyleMap, accountToAmountMap, formula);
                // Counts key updates across all rows, matching the counter in the non-reclass
                // path.
                executeTime += 1;
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("sum balance by reclass execute time：" + executeTime);
        LOGGER.info("sum balance by reclass cost time：" + (endTime - startTime));
    }

    /**
     * Copies each formula account's style onto every fetch account number it expands to. If two
     * formula accounts share a fetch account, the one iterated later sets that number's style.
     * Accounts with an empty id set are skipped.
     */
    private Map<String, Integer> getAssistStyleMap(AcctFloatFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
                                                   Map<Long, Integer> acctToAssistStyleMap, Map<Long, String> accountIdToNumberMap) {
        Map<String, Integer> acctNumToAssistStyleMap = new HashMap<>(8);// {科目,取数方式}
        for (Map.Entry<String, DynamicObject> accountEntry : formula.getAccountNumberToDynMap().entrySet()) {
            DynamicObject accountDyn = accountEntry.getValue();
            if (accountDyn != null) {
                long accountId = accountDyn.getLong("id");
                Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(accountId);
                Integer assistStyle = acctToAssistStyleMap.get(accountId);
                if(reClassAccountIdSet.isEmpty()){
                    continue;
                }
                reClassAccountIdSet.forEach(id -> {
                    acctNumToAssistStyleMap.put(accountIdToNumberMap.get(id), assistStyle);
                });
            }
        }
        return acctNumToAssistStyleMap;
    }

    /**
     * Routes one row amount by the style of the row's account number, which came from the same id
     * map used to filter the rows. Style 1, and style 2 under reClassType 4 or 5, add to the
     * per-account total for later sign filtering. Otherwise the sign rule is applied to the row
     * straight away.
     */
    private void reClassAmount(FormulaFloatKey floatValueKey, Row rowData, BigDecimal amtRow,
                               Map<String, Integer> acctNumToAssistStyleMap,
                               Map<String, BigDecimal> accountToAmountMap, AcctFloatFormula formula) {
        Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();
        // Creating a zero entry here means every key seen on a row appears in the result, even
        // when its amounts are held only in the per-account map.
        BigDecimal resultAmount = resultMap.computeIfAbsent(floatValueKey, key -> new BigDecimal(0));
        String accountNumber = rowData.getString("account");
        int reClassType = formula.getReClassType();
        // Debit-side means the fetch type is not in the D set. Debit keeps positive amounts and
        // the other side keeps negative ones.
        boolean isJBal = !AcctFetchType.getFetchTypeD().contains(formula.getFetchType());// 是否是取J余额类型
        int assistStyle = acctNumToAssistStyleMap.get(accountNumber);
        if (assistStyle == 1) {
            // 同科目汇总，暂存调整后的金额
            BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountNumber, x -> new BigDecimal("0"));
            amtAcct = amtAcct.add(amtRow);
            accountToAmountMap.put(accountNumber, amtAcct);
        } else if (assistStyle == 2) {
            // 同科目+科目树+核算维度，同科目+核算维度，都是先汇总，后判正负
            if (reClassType == 4 || reClassType == 5) {
                BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountNumber, x -> new BigDecimal("0"));
                amtAcct = amtAcct.add(amtRow);
                accountToAmountMap.put(accountNumber, amtAcct);
            } else {
                // 取借方余额（大于0）,取贷方余额（小于0）
                if (isJBal) {
                    if (amtRow.compareTo(BigDecimal.ZERO) > 0) {
                        resultAmount = resultAmount.add(amtRow);
                    }
                } else {
                    if (amtRow.compareTo(BigDecimal.ZERO) < 0) {
                        resultAmount = resultAmount.add(amtRow);
                    }
                }
            }
        } else if (assistStyle == 3) {
            // 取借方余额（大于0）,取贷方余额（小于0）
            if (isJBal) {
                // Per-row sign rule. Example: rows of 10 and -4 give 10 on the debit side and -4
                // on the other side; the negation for the other side happens later in reClassSum.
                if (amtRow.compareTo(BigDecimal.ZERO) > 0) {
                    resultAmount = resultAmount.add(amtRow);
                }
            } else {
                if (amtRow.compareTo(BigDecimal.ZERO) < 0) {
                    resultAmount = resultAmount.add(amtRow);
                }
            }
        }
        // Written back every time, since resultAmount may be a new BigDecimal.
        resultMap.put(floatValueKey, resultAmount);
    }

    /**
     * Writes one entry per formula into the parser's result map under its fKey and serialises the
     * whole map. Success entries carry the amount map and an index that is 0 when oporg is among
     * the float types and -1 otherwise. Failed entries carry the message and no index. An
     * IOException is rethrown, so getCalculatorResult ends up returning null.
     */
    private String getResult(AcctFloatFormulaParse parser, List<AcctFloatFormula> formulas) {
        try {
            Map<String, Map<String, Object>> resultMap = parser.getResultMap();// <公式key,取数结果>
            for (AcctFloatFormula formula : formulas) {
                Map<String, Object> acctValueMap = new HashMap<>(8);// 科目取数结果
                if (StringUtils.isBlank(formula.getErrorMsg())) {
                    acctValueMap.put("v", getAmountResult(formula));
                    acctValueMap.put("success", true);
                    acctValueMap.put("failmsg", null);
                    acctValueMap.put("index", formula.getFloatTypeNumberList().contains("oporg") ? 0 : -1);
                } else {
                    acctValueMap.put("v", null);
                    acctValueMap.put("success", false);
                    acctValueMap.put("failmsg", formula.getErrorMsg());
                }
                resultMap.put(formula.getfKey(), acctValueMap);
            }
            return JSONUtils.toString(resultMap);
        } catch (IOException e) {
            LOGGER.error("ICTACCT float getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * For each float key, completes the amount with reClassSum and then builds a string key joined
     * from the float dimension values. A null stored amount together with an empty per-account map
     * makes the whole method return null, and "v" then becomes null.
     */
    private Map<String, BigDecimal> getAmountResult(AcctFloatFormula formula) {
        Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();
        Map<FormulaFloatKey, Map<String, BigDecimal>> combinationToAmountByAccountMap = formula.getCombinationToAmountByAccountMap();
        // 根据浮动核算属性生成结果Key
        Map<String, BigDecimal> assistToResultMap = new HashMap<>(resultMap.size());
        // One debit/credit value is computed per formula and shared by every key's reClassSum
        // call.
        String balanceDc = getBalanceDc(formula);
        List<String> floatTypeNumberList = formula.getFloatTypeNumberList();
        for (Map.Entry<FormulaFloatKey, BigDecimal> resultEntry : resultMap.entrySet()) {
            FormulaFloatKey floatValueKey = resultEntry.getKey();
            BigDecimal resultAmount = resultEntry.getValue();
            Map<String, BigDecimal> leafAcctToAmtMap = combinationToAmountByAccountMap.get(floatValueKey);
            if (resultAmount == null) {
                if (leafAcctToAmtMap.isEmpty()) {
                    return null;
                } else {
                    resultAmount = new BigDecimal("0");
                    resultEntry.setValue(resultAmount);
                }
            }

            // 调整方式计算
            resultAmount = reClassSum(leafAcctToAmtMap, formula, resultAmount, balanceDc);

            // <assist1编码|assist2编码|oporg编码, 取数结果>
            StringBuilder assistKey = new StringBuilder();
            // Joins values in the order of floatTypeNumberList: the counterparty org number for
            // oporg, otherwise that dimension's value. Example: ["oporg","f1"] with org O1 and
            // value V1 gives "O1|V1|", and then the last pipe is trimmed.
            for (String floatTypeNumber : floatTypeNumberList) {
                if ("oporg".equals(floatTypeNumber)) {
                    assistKey.append(floatValueKey.getOpOrgNumber()).append("|");
                } else {
                    assistKey.append(floatValueKey.getAssistKey().get(floatTypeNumber)).append("|");
                }

            }
            // Math.max keeps the length at zero when there are no float types, which gives an
            // empty key.
            assistKey.setLength(Math.max(0, assistKey.length() - 1));
            // Different float keys can produce the same string; their amounts are then summed
            // rather than overwritten.
            assistToResultMap.put(assistKey.toString(), assistToResultMap.containsKey(assistKey.toString()) ? assistToResultMap.get(assistKey.toString()).add(resultAmount) : resultAmount);
        }
        return assistToResultMap;
    }

    /**
     * Returns the shared dc value of the formula accounts when all agree. Mixed values, or no
     * accounts, give "1". reClassSum multiplies by this value as a BigDecimal, so the account's dc
     * must be a numeric string.
     */
    private String getBalanceDc(AcctFloatFormula formula) {
        Collection<DynamicObject> accounts = formula.getAccountNumberToDynMap().values();
        Set<String> balanceDcSet = new HashSet<>(8);
        for (DynamicObject account : accounts) {
            String balanceDc = account.getString("dc");
            balanceDcSet.add(balanceDc);
        }
        if (balanceDcSet.size() == 1) {
            return balanceDcSet.iterator().next();
        }
        return "1";
    }

    // 调整方式实现，正负金额累加等
    private BigDecimal reClassSum(Map<String, BigDecimal> leafAcctToAmtMap, AcctFloatFormula formula,
                                  BigDecimal resultAmount, String balanceDc) {
        // Finishes a key's amount from its stored total and its per-account sums. Non-reclass
        // formulas have no per-account map, so only the dc multiplication for the y types can
        // change their total.
        String fetchType = formula.getFetchType();
        boolean isReClass = AcctFetchType.getFetchTypeReclass().contains(fetchType);// 调整方式是否选择的不是'无'
        boolean isJBal = !AcctFetchType.getFetchTypeD().contains(fetchType);//是否是取J余额类型
        boolean isBalDc = AcctFetchType.getFetchType_y().contains(fetchType);//是否是取y余额类型
        // 有算子的，需要重新计算余额
        List<BigDecimal> amountList = new ArrayList<>(8);
        if (leafAcctToAmtMap != null) {
            amountList.addAll(leafAcctToAmtMap.values());
        }
        //若存在多个末级科目，则对满足取数方式的科目进行正负累加
        for (BigDecimal amount : amountList) {
            if (isJBal && amount.compareTo(BigDecimal.ZERO) > 0
                    || !isJBal && amount.compareTo(BigDecimal.ZERO) < 0) {
                resultAmount = resultAmount.add(amount);
            }
        }

        // 调整取数且取贷方时反号
        if (isReClass && !isJBal) {
            resultAmount = resultAmount.negate();
        }

        // 是否取Y余额
        if (isBalDc) {
            resultAmount = resultAmount.multiply(new BigDecimal(balanceDc));
        }
        return resultAmount;
    }
}
