/*
 * Computes inter-organization cash-flow amounts for a batch of float formulas and returns them as
 * one JSON string. The request is parsed into formulas grouped by book. These are flattened into
 * one list, and a single query context holds the shared lookups for orgs, book types, account
 * books, periods and assist dimensions. Each formula is validated in a fixed order, and only
 * formulas that pass are queried. Their balance rows are joined to assist group datasets, filtered
 * by assist, and summed into the formula's result map. Every formula, passed or failed, is then
 * written under its key into the parser's result map and serialized.
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.ICalculatorService;
import kd.fi.ict.mservice.formula.batchquery.param.FormulaFloatKey;
import kd.fi.ict.mservice.formula.common.fcf.CfFetchType;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.puchamt.CfPuchAmtQueryExecutor;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam;

/**
 * 批量取数，现金流量表取数
 * 
 */
public class CfBatchCalculatorServiceImpl implements ICalculatorService {

	private static final Log LOGGER = LogFactory.getLog(CfBatchCalculatorServiceImpl.class);

	/**
	 * 取值计算
	 * 
	 * @return 返回序列化后的处理结果
	 */
	@Override
	public String getCalculatorResult(String param) {
		// Stays null if any step throws, because the catch below only logs; the caller then gets
		// null instead of a partial result.
		String resultStr = null;
		try {
			LOGGER.info("ictcf 取数参数:{}", param);
			long beforeTime = System.currentTimeMillis();
			//解析参数
			CfFloatFormulaParse parser = new CfFloatFormulaParse(param);
			// Formulas from every book are merged into one list so a single context can be built
			// over all of them and validation, querying and output walk the same order.
			List<CfFloatFormula> legalFormulaList = new ArrayList<>(8);
			parser.getBookFormulasMap().values().forEach(legalFormulaList::addAll);
			//构建取数参数
			CfBatchQueryContext context = new CfBatchQueryContext(parser.getfCommon(), legalFormulaList);
			// Validation runs before the query so a formula with an unknown org, book, period or
			// dimension never reaches it; the message stays on the formula and getResult reports
			// it.
			for (CfFloatFormula formula : legalFormulaList) {
				formula.setErrorMsg(checkFormula(context, formula));
				if (StringUtils.isNotBlank(formula.getErrorMsg())) {
					continue;
				}
				// Try-with-resources closes the balance dataset once its rows are summed, so each
				// valid formula holds at most one open dataset.
				try (DataSet balance = getCashFlowBalance(context, formula)) {
					sumBalance(context, formula, balance);
				}
			}

			resultStr = getResult(parser, legalFormulaList);
			LOGGER.info("ictcf 取数结果： {}，耗时：{}", resultStr, System.currentTimeMillis() - beforeTime);
		} catch (Exception e) {
			LOGGER.error("ictcf get balance exception : " + e.getMessage(), e);
		}
		return resultStr;
	}

	/**
	 * Runs the checks in a fixed order and returns the first non-blank message, or the result of
	 * the last check when all earlier ones pass. Later code relies on this: queryBalanceJoinAssist
	 * reads the account book without a null check, which is only valid because checkAccountBook
	 * passed.
	 */
	private String checkFormula(CfBatchQueryContext ctx, CfFloatFormula formula) {
		String errorMsg = this.checkOrg(ctx.getOrgNumberToIdMap(), formula.getOrgNumber());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		errorMsg = this.checkOpOrg(ctx.getOrgNumberToIdMap(), formula.getOpOrgNumberSet());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		errorMsg = this.checkBookType(ctx.getBookTypeNumberToIdMap(), formula.getBootTypeNumber());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		errorMsg = this.checkAccountBook(ctx.getAccountBookMap(), formula.getOrgNumber(), formula.getBootTypeNumber());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		errorMsg = this.checkPeriod(ctx.getPeriodMap(), formula.getfKey());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		errorMsg = this.checkCashFlowItem(formula.getCashFlowNumberToDynMap());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		Set<String> allAssistNumber = formula.getAllAssistNumber();
		errorMsg = this.checkAssist(allAssistNumber, ctx.getAssistMap());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		errorMsg = this.checkAmtCalculatorField(formula.getPuchType(), formula.getFetchType());

		return errorMsg;
	}

	private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
		if (!orgNumberToIdMap.containsKey(orgNumber)) {
			return String.format(ResManager.loadKDString("本方组织编码:%s，找不到对应组织信息。", "CfBatchCalculatorServiceImpl_0",
					"fi-ict-mservice"), orgNumber);
		}
		return "";
	}

	/**
	 * Passes as soon as any one opposite org number is known, so unknown numbers mixed with known
	 * ones are accepted; an empty set matches nothing and yields the error with an empty list.
	 */
	private String checkOpOrg(Map<String, Long> orgNumberToIdMap, Set<String> opOrgNumberSet) {
		for (String opOrgNumber : opOrgNumberSet) {
			if (orgNumberToIdMap.containsKey(opOrgNumber)) {
				return "";
			}
		}
		return String.format(ResManager.loadKDString("对方组织编码:%s，找不到对应组织信息。", "CfBatchCalculatorServiceImpl_1",
				"fi-ict-mservice"), String.join(",", opOrgNumberSet));
	}

	private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
		if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
			return String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应账簿类型信息。", "CfBatchCalculatorServiceImpl_2",
					"fi-ict-mservice"), bookTypeNumber);
		}
		return "";
	}

	private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
		// The key is org number and book type number joined by '*', the same form
		// queryBalanceJoinAssist uses to read the book, e.g. org "A" and type "B" give "A*B".
		DynamicObject accountBookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
		if (accountBookInfo == null) {
			return String.format(ResManager.loadKDString("找不到组织编码：%1$s，账簿类型编码：%2$s，对应的账簿信息。",
					"CfBatchCalculatorServiceImpl_3", "fi-ict-mservice"), orgNumber, bookTypeNumber);
		}
		return "";
	}

	private String checkPeriod(Map<String, DynamicObject> periodMap, String formulaKey) {
		// Periods are looked up by the formula key, not by org or book, so each formula needs its
		// own entry.
		if (periodMap.isEmpty() || periodMap.get(formulaKey) == null) {
			return ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确。", "CfBatchCalculatorServiceImpl_4",
					"fi-ict-mservice");
		}
		return "";
	}

	private String checkCashFlowItem(Map<String, DynamicObject> cashNumberToDynMap) {
		// This mutates the formula's own map: dropping items whose record is null means the id set
		// built in queryBalanceJoinAssist calls getLong only on real records.
		cashNumberToDynMap.entrySet()
				.removeIf(cashNumberToDynEntry -> cashNumberToDynEntry.getValue() == null);
		if (cashNumberToDynMap.isEmpty()) {
			return ResManager.loadKDString("公式设置的现金流量项目不存在，请检查公式。", "CfBatchCalculatorServiceImpl_5",
					"fi-ict-mservice");
		}
		return "";
	}

	private String checkAssist(Set<String> assistNumberSet, Map<String, DynamicObject> assistMap) {
		for (String assistNumber : assistNumberSet) {
			if (assistMap.get(assistNumber) == null) {
				return String.format(ResManager.loadKDString("无法解析编码为：%s的核算维度，请检查公式。", "CfBatchCalculatorServiceImpl_6",
						"fi-ict-mservice"), assistNumber);
			}
		}
		return "";
	}

	private String checkAmtCalculatorField(PuchType puchType, String fetchType) {
		// Only the pairing of reconciliation type and fetch type is checked here; the same lookup
		// later chooses the amount columns to select and how a row amount is computed.
		CfFetchType.AmtCaluatorField amtCalculatorField = CfFetchType.getAmtFieldByType(puchType, fetchType);
		if (Objects.isNull(amtCalculatorField)) {
			return ResManager.loadKDString("对账类型和取数类型为错误组合。", "CfBatchCalculatorServiceImpl_7",
					"fi-ict-mservice");
		}
		return "";
	}

	private DataSet getCashFlowBalance(CfBatchQueryContext ctx, CfFloatFormula formula) {
		long startTime = System.currentTimeMillis();
		DataSet balance = this.queryBalanceJoinAssist(ctx, formula);
		long endTime = System.currentTimeMillis();
		LOGGER.info("get cashflow balance cost time：" + (endTime - startTime));
		return balance;
	}

	private DataSet queryBalanceJoinAssist(CfBatchQueryContext ctx, CfFloatFormula formula) {
		CfPuchAmtQueryParam cfParam = new CfPuchAmtQueryParam();
		// The base columns feed the cash-flow filter, the opposite-org lookup and the assist join;
		// each calc field of the amount rule is appended, e.g. fields f1 and f2 give "cfitem,
		// oporg, assgrp,f1,f2".
		StringBuilder selectFields = new StringBuilder("cfitem, oporg, assgrp");
		CfFetchType.AmtCaluatorField amtCalculatorField = CfFetchType.getAmtFieldByType(formula.getPuchType(), formula.getFetchType());
		if (amtCalculatorField != null) {
			for (String calField : amtCalculatorField.getCalFields()) {
				selectFields.append(",").append(calField);
			}
		}
		cfParam.setSelector(selectFields.toString());
		Map<String, Long> orgNumberToIdMap = ctx.getOrgNumberToIdMap();
		// Numbers missing from the map become 0. The own org always exists after checkOrg, while
		// opposite orgs that checkOpOrg tolerated add 0 to the filter set.
		Long orgId = orgNumberToIdMap.getOrDefault(formula.getOrgNumber(), 0L);
		cfParam.setOrgIds(new long[]{orgId});
		Set<Long> opOrgIdSet = new HashSet<>(formula.getOpOrgNumberSet().size());
		for (String opOrgNumber : formula.getOpOrgNumberSet()) {
			opOrgIdSet.add(orgNumberToIdMap.getOrDefault(opOrgNumber, 0L));
		}
		if (cfParam.getFilters() == null) {
			cfParam.setFilters(new QFilter[]{new QFilter("oporg", "in", opOrgIdSet)});
		} else {
			List<QFilter> filterList = Arrays.asList(cfParam.getFilters());
			filterList.add(new QFilter("oporg", "in", opOrgIdSet));
			cfParam.setFilters(filterList.toArray(new QFilter[0]));
		}
		DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBootTypeNumber());
		// The book type id is read from the account book record found under the same "org*type"
		// key that checkAccountBook verified.
		cfParam.setBookTypeId(accountBookInfo.getLong("bookstype.id"));
		cfParam.setBeginPeriodId(formula.getStartPeriodId());
		cfParam.setEndPeriodId(formula.getEndPeriodId());
		// Cash-flow record ids become an "in" filter on cfitem, appended to the filters built
		// above by copying them into a growable list.
		Set<Long> cashFlowIdSet = formula.getCashFlowNumberToDynMap().values().stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
		List<QFilter> filterList = new ArrayList<>(Arrays.asList(cfParam.getFilters()));
		filterList.add(new QFilter("cfitem", "in", cashFlowIdSet));
		cfParam.setFilters(filterList.toArray(new QFilter[0]));
		//取数查询
		DataSet balance = CfPuchAmtQueryExecutor.getInstance().getCfPuchAmt(cfParam);
		//余额关联核算维度
		balance = this.balanceJoinAssist(balance, ctx, formula);
		//余额按核算维度过滤
		Set<String> allAssistNumberSet = formula.getAllAssistNumber();
		// After the join every assist flex field exists as a column, filled or null, so filtering
		// by assist values can refer to each of them.
		balance = AcctUtil.filterBalanceByAssist(balance, allAssistNumberSet, ctx.getAssistMap());
		return balance;
	}

	/**
	 * Widens each balance row with assist columns. For each flex field with a group dataset it
	 * does a left join on assgrp equal to hg, keeping all balance columns plus the assist columns
	 * except hg, so rows without a match are kept. A flex field with no dataset becomes an
	 * all-null column instead.
	 */
	private DataSet balanceJoinAssist(DataSet balance, CfBatchQueryContext ctx, CfFloatFormula formula) {
		Map<String, DataSet> flexFieldToHgMap = this.getHgByFlexField(ctx, formula);
		for (Entry<String, DataSet> flexFieldToHgEntry : flexFieldToHgMap.entrySet()) {
			String flexField = flexFieldToHgEntry.getKey();
			DataSet assistDataSet = flexFieldToHgEntry.getValue();
			if (assistDataSet != null) {
				// Joins a copy, so the dataset held in the returned map is not the one consumed by
				// the join.
				assistDataSet = assistDataSet.copy();
				List<String> balFields = AcctUtil.getDataSetCols(balance);
				List<String> assistList = AcctUtil.getDataSetCols(assistDataSet);
				// hg is only the join key and is dropped so the result keeps a single group
				// column, assgrp.
				assistList.remove("hg");
				balance = balance.join(assistDataSet, JoinType.LEFT).on("assgrp", "hg")
						.select(balFields.toArray(new String[0]), assistList.toArray(new String[0])).finish();
			} else {
				balance = balance.addNullField(flexField);
			}
		}
		return balance;
	}

	/**
	 * Builds, per flex field, the assist group dataset to join for this formula. Explicit values
	 * and range values each filter a copy of the context dataset to the matching value ids.
	 * Assists taken as all values keep an unfiltered copy. Assists unknown in the context, or with
	 * empty value lists, are skipped, and a flex field with no context dataset maps to null.
	 */
	private Map<String, DataSet> getHgByFlexField(CfBatchQueryContext ctx, CfFloatFormula formula) {
		Map<String, DynamicObject> assistMap = ctx.getAssistMap();
		Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
		Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = ctx.getAssistRangeValToIdTable();
		Map<String, DataSet> allFlexFieldToHgMap = ctx.getFlexFieldToHgMap();
		Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);
		String orgNumber = formula.getOrgNumber();
		// 核算维度值
		Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
		for (Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
			String assistNumber = assistToValueNumberEntry.getKey();
			List<String> valueNumberList = assistToValueNumberEntry.getValue();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn == null || !CollectionUtils.isNotEmpty(valueNumberList)) {
				continue;
			}
			String flexField = assistDyn.getString("flexfield");
			// Ids of every listed value number are unioned, e.g. values V1 and V2 mapping to {1}
			// and {2, 3} give {1, 2, 3}; numbers without an id entry are skipped.
			Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
			for (String valueNumber : valueNumberList) {
				if (assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber) == null) {
					continue;
				}
				assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
			}
			DataSet dataSet = allFlexFieldToHgMap.get(flexField);
			if (dataSet != null) {
				DataSet copyDataSet = dataSet.copy();
				// The id set is bound as var1 so the expression keeps only groups whose flex field
				// value is one of those ids.
				Map<String, Object> flexValsMap = new HashMap<>(8);
				flexValsMap.put("var1", assistValueIdSet);
				//核算维度字段用in
				flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
			} else {
				flexFieldToHgMap.put(flexField, null);
			}
		}
		// 核算维度值范围
		Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
		for (Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
			String assistNumber = assistToRangeValueEntry.getKey();
			List<String> rangeValueList = assistToRangeValueEntry.getValue();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn == null || !CollectionUtils.isNotEmpty(rangeValueList)) {
				continue;
			}
			String flexField = assistDyn.getString("flexfield");
			// Range values resolve through their own table, but the ids are unioned and applied
			// with the same "in" filter as explicit values.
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
		// 所有具体核算维度
		Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
		// Runs last, so for a flex field already set by an earlier loop this unfiltered copy
		// replaces that entry.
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
	 * Adds every balance row into the formula's result map. A row can yield several float keys
	 * when dimensions carry several values, and the row amount is added to each of them, e.g. a
	 * row of 100 with two keys adds 100 to both.
	 */
	private void sumBalance(CfBatchQueryContext ctx, CfFloatFormula formula, DataSet balance) {
		long startTime = System.currentTimeMillis();
		Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = ctx.getAssistValIdToNumTable();
		// Only the id-to-number mappings of the formula's own org are used to turn row assist ids
		// back into value numbers.
		Map<String, Map<Object, Set<String>>> assistValIdToNumMap = assistValIdToNumTable.row(formula.getOrgNumber());
		// The inverted org map turns each row's oporg id back into the number used in float keys.
		Map<Long, String> orgIdToNumberMap = new HashMap<>(8);
		for (Entry<String, Long> orgNumberToIdEntry : ctx.getOrgNumberToIdMap().entrySet()) {
			orgIdToNumberMap.put(orgNumberToIdEntry.getValue(), orgNumberToIdEntry.getKey());
		}
		CfFetchType.AmtCaluatorField amtCalculatorField = CfFetchType.getAmtFieldByType(formula.getPuchType(), formula.getFetchType());
		Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();
		for (Row row : balance) {
			//构建核算值，适用于多个核算维度，多个核算值的场景
			Set<Map<String, Object>> assistValueKeys = AcctUtil.buildAssistValueKeys(formula.getFloatTypeNumberList(), ctx.getAssistMap(), row, assistValIdToNumMap);
			BigDecimal amtRow = CfFetchType.rowCountByFetchType(row, amtCalculatorField);
			String opOrgNumber = orgIdToNumberMap.get(row.getLong("oporg"));
			Set<FormulaFloatKey> formulaFloatKeySet = AcctUtil.buildFormulaFloatKey(opOrgNumber, assistValueKeys);

			for (FormulaFloatKey formulaFloatKey : formulaFloatKeySet) {
				// 汇总返回结果
				BigDecimal amount = resultMap.computeIfAbsent(formulaFloatKey, key -> new BigDecimal("0"));
				amount = amount.add(amtRow);
				resultMap.put(formulaFloatKey, amount);
			}
		}
		long endTime = System.currentTimeMillis();
        LOGGER.info("sum balance cost all time：" + (endTime - startTime));
	}

	private String getResult(CfFloatFormulaParse parser, List<CfFloatFormula> formulas) {
		try {
			Map<String, Map<String, Object>> resultMap = parser.getResultMap();
			for (CfFloatFormula formula : formulas) {
				Map<String, Object> cfValueMap = new HashMap<>(8);
				if (StringUtils.isBlank(formula.getErrorMsg())) {
					cfValueMap.put("v", this.getAmountResult(formula));
					cfValueMap.put("success", true);
					cfValueMap.put("failmsg", null);
					// index is 0 when the opposite org is one of the float types, otherwise -1.
					cfValueMap.put("index", formula.getFloatTypeNumberList().contains("oporg") ? 0 : -1);
				} else {
					// Failed formulas still get an entry so every requested key appears in the
					// output, with null v and the first validation message.
					cfValueMap.put("v", null);
					cfValueMap.put("success", false);
					cfValueMap.put("failmsg", formula.getErrorMsg());
				}
				resultMap.put(formula.getfKey(), cfValueMap);
			}
			return JSONUtils.toString(resultMap);
		} catch (IOException e) {
			LOGGER.error("ICTCF float getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	/**
	 * Flattens the formula's result map into string keys. Each key joins the float values in the
	 * order of the formula's float type list, taking the opposite org number for "oporg" and the
	 * assist value otherwise. Keys that come out equal have their amounts added.
	 */
	private Map<String, BigDecimal> getAmountResult(CfFloatFormula formula) {
		Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();
		Map<String, BigDecimal> assistToResultMap = new HashMap<>(resultMap.size());

		//核算值随核算维度顺序取
		List<String> floatTypeNumberList = formula.getFloatTypeNumberList();

		for (Entry<FormulaFloatKey, BigDecimal> resultEntry : resultMap.entrySet()) {
			FormulaFloatKey floatValueKey = resultEntry.getKey();
			BigDecimal resultAmount = resultEntry.getValue();
			StringBuilder floatKey = new StringBuilder();
			for (String floatTypeNumber : floatTypeNumberList) {
				if ("oporg".equals(floatTypeNumber)) {
					floatKey.append(floatValueKey.getOpOrgNumber()).append("|");
				} else {
					floatKey.append(floatValueKey.getAssistKey().get(floatTypeNumber)).append("|");
				}
			}
			//去掉最后一个分割符
			floatKey.setLength(Math.max(0, floatKey.length() - 1));
			// Float keys that differ only in dimensions not in the float type list give the same
			// string, so amounts of 10 and 5 under it merge into 15.
			assistToResultMap.put(floatKey.toString(), assistToResultMap.containsKey(floatKey.toString()) ? assistToResultMap.get(floatKey.toString()).add(resultAmount) : resultAmount);
		}
		return assistToResultMap;
	}

}
