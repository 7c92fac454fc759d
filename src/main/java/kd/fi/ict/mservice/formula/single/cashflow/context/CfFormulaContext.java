/*
 * Builds the lookup tables a cash-flow formula run needs by querying the platform once for every
 * org, book type, period, cash-flow item and assistant value that the parser's formulas mention.
 * The constructor runs the init steps in a fixed order because each step reads maps filled by
 * earlier ones. Org and book-type ids feed the period-type table, which feeds the period lookup.
 * Assistant info feeds the value-id step and the gl_assist_bd step. Besides filling its own
 * fields, the period step writes start and end period ids back into the CfFormula objects held by
 * the parser.
 */
package kd.fi.ict.mservice.formula.single.cashflow.context;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.utils.AcctPeriodUtil;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.mservice.formula.common.utils.MakeBaseDateDetailHelper;
import kd.fi.ict.mservice.formula.single.cashflow.CfFormula;
import kd.fi.ict.mservice.formula.single.cashflow.CfFormulaParser;

/**
 * @Description 现金流量公式上下文
 */
public class CfFormulaContext {

	private static final Log LOGGER = LogFactory.getLog(CfFormulaContext.class);
	
	/**
	 * <组织编码, 组织Id>
	 */
	private Map<String, Long> orgNumToIdMap;
	
	/**
	 * <账簿类型编码, 账簿类型Id>
	 */
	private Map<String, Long> bookTypeNumToIdMap;
	
	/**
	 * <组织编码, <账簿类型编码, 会计期间类型Id>>
	 */
	private Table<String, String, Long> periodTypeIdTable;
	
	/**
	 * <会计期间类型Id, <年, <期间, 会计期间Id>>>
	 */
	private Map<Long, Table<String, String, Long>> periodTypeToPeriodIdMap;
	
	/**
	 * <组织编码, <现金流量项目编码, 现金流量项目Id集合>>
	 */
	private Table<String, String, Set<Long>> orgAndCashFlowNumToIdsTable;
	
	/**
	 * <辅助资料编码, [弹性域字段, 值来源, 辅助资料类型Id]>
	 */
	private Map<String, Object[]> assistNumToAssistInfoMap;
	
	/**
	 * <组织编码, <辅助资料编码, <辅助资料值编码, 辅助资料值Id集合>>>
	 */
	private Table<String, String, Map<String, Set<Long>>> assistValueIdTable;
	
	/**
	 * <辅助资料编码, gl_assist_bd查询结果DataSet>
	 */
	private Map<String, DataSet> assistNumToHgDtMap;
	
	/**
	 * Keys of the book-formulas map are comma-separated strings read by position. Index 0 is an
	 * org number, 1 a book-type number, 2 a year, 3 a value passed on to AcctPeriodUtil, and 4 a
	 * flag parsed as a boolean. A step that reads an index the key lacks throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public CfFormulaContext(CfFormulaParser parser) {
		initOrgNumToId(parser.getBookFormulasMap());
		initAccountBookTypeId(parser.getBookFormulasMap());
		// initPeriodTypeId resolves key numbers through the two maps built just above, so these
		// three calls cannot be reordered.
		initPeriodTypeId(parser.getBookFormulasMap());
		// Needs periodTypeIdTable, and also sets period ids on the formulas themselves.
		initPeriod(parser.getBookFormulasMap(), parser.getfCommon());
		initCashFlowItemNumToId(parser.getBookFormulasMap());
		initAssistInfo(parser.getBookFormulasMap());
		// Reads assistNumToAssistInfoMap, so initAssistInfo must run first; initAssistNumToHg in
		// turn reads both results.
		initAssistValueId(parser.getBookFormulasMap());
		initAssistNumToHg();
	}
	
	/**
	 * 初始化公式中出现的组织编码与组织Id的对应
	 * 生成Map<组织编码, 组织Id>
	 */
	private void initOrgNumToId(Map<String, List<CfFormula>> bookFormulasMap) {
		// Both the formula's own org and its opposite org are collected, and the set sends each
		// number once.
		Set<String> allOrgNumberSet = new HashSet<>(8);
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
				allOrgNumberSet.add(cfFormula.getOrgNumber());
				allOrgNumberSet.add(cfFormula.getOpOrgNumber());
			}
		}
		orgNumToIdMap = AcctUtil.getOrgNumToIdMap(allOrgNumberSet);
		LOGGER.info("CfFormulaContext_initOrgNumToId orgNumToIdMap:" + orgNumToIdMap);
	}
	
	/**
	 * 初始化账簿类型Id
	 * 生成Map<账簿类型编码, 账簿类型Id>
	 */
	private void initAccountBookTypeId(Map<String, List<CfFormula>> bookFormulasMap) {
		Set<String> accountBookTypeNumSet = new HashSet<>(8);
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			String[] formulaInfos = bookFormulasEntry.getKey().split(",");
			accountBookTypeNumSet.add(formulaInfos[1]);
		}
		bookTypeNumToIdMap = AcctUtil.numbersToIds("bd_accountbookstype", accountBookTypeNumSet, null);
		LOGGER.info("CfFormulaContext_initAccountBookTypeId bookTypeNumToIdMap:" + bookTypeNumToIdMap);	
	}
	
	/**
	 * 初始化公式中出现的组织与账簿类型对应账簿的会计期间类型Id
	 * 生成Table<组织编码, 账簿类型编码, 会计期间类型Id>
	 */
	private void initPeriodTypeId(Map<String, List<CfFormula>> bookFormulasMap) {
		periodTypeIdTable = HashBasedTable.create();
		Set<Long> orgIdSet = new HashSet<>(8);
		Set<Long> bookTypeIdSet = new HashSet<>(8);
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			String[] formulaInfos = bookFormulasEntry.getKey().split(",");
			// A number that did not resolve is sent as 0 instead of null.
			orgIdSet.add(orgNumToIdMap.getOrDefault(formulaInfos[0], 0L));
			bookTypeIdSet.add(bookTypeNumToIdMap.getOrDefault(formulaInfos[1], 0L));
		}
		QFilter orgIdFilter = new QFilter("org", "in", orgIdSet);
		QFilter bookTypeFilter = new QFilter("bookstype", "in", bookTypeIdSet);
		// The result is keyed back by number, not id, so setFormulaPeriodId can look it up
		// straight from key fields 0 and 1. A later row for the same org and book type replaces an
		// earlier one.
		try(DataSet accountBookDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook",
				"org.number, bookstype.number, periodtype.id", new QFilter[] { orgIdFilter, bookTypeFilter }, null)) {
			while (accountBookDataSet.hasNext()) {
				Row row = accountBookDataSet.next();
				periodTypeIdTable.put(row.getString("org.number"), row.getString("bookstype.number"), row.getLong("periodtype.id"));
			}
		}
		LOGGER.info("CfFormulaContext_initPeriodTypeId periodTypeIdTable:" + periodTypeIdTable);
	}
	
	/**
	 * 初始化会计期间，查询bd_period
	 * 生成Map<会计期间类型Id, Table<年, <期间, 会计期间Id>>>
	 */
	private void initPeriod(Map<String, List<CfFormula>> bookFormulasMap, FormulaCommon formulaCommon) {
		periodTypeToPeriodIdMap = new HashMap<>(8);
		Set<Integer> allYearSet = new HashSet<>(8);
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
				// Each formula adds its year and the year before, e.g. 2024 adds 2024 and 2023, so
				// the period table covers both.
				allYearSet.add(cfFormula.getFy());
				allYearSet.add(cfFormula.getFy() - 1);
			}
		}
		queryPeriodIdByYear(allYearSet);
		setFormulaPeriodId(formulaCommon, bookFormulasMap);
		LOGGER.info("CfFormulaContext_initPeriod periodTypeToPeriodIdMap:" + periodTypeToPeriodIdMap);
	}
	
	/**
	 * 根据年份查询会计期间
	 * 生成Map<会计期间类型Id, Table<年, <期间, 会计期间Id>>>
	 */
	private void queryPeriodIdByYear(Set<Integer> allYearSet) {
		// Periods of all period types in these years are loaded, not only those of the books in
		// play, and grouped by period type id.
		try (DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
				"id, periodyear, periodnumber, periodtype, isadjustperiod", new QFilter[] { new QFilter("periodyear", "in", allYearSet) },
				"id")) {
			while (periodDataSet.hasNext()) {
				Row row = periodDataSet.next();
				Long periodTypeId = row.getLong("periodtype");
				Table<String, String, Long> periodIdTable = periodTypeToPeriodIdMap.get(periodTypeId);
				if (Objects.isNull(periodIdTable)) {
					periodIdTable = HashBasedTable.create();
					periodTypeToPeriodIdMap.put(periodTypeId, periodIdTable);
				}
				
				// Keys are strings; an adjustment period is stored under its number plus T, so 3
				// becomes 3T.
				if (row.getBoolean("isadjustperiod")) {
					periodIdTable.put(row.getString("periodyear"), row.getString("periodnumber") + "T", row.getLong("id"));
				}
				
				// A normal period goes under its plain number. An adjustment period numbered above
				// 12 is stored a second time under its plain number, so 13 gets both 13T and 13.
				// parseInt runs only for adjustment rows, because of the short-circuit, and throws
				// if their period number is not numeric.
				if ((!row.getBoolean("isadjustperiod")) || (Integer.parseInt(row.getString("periodnumber")) > 12)) {
					periodIdTable.put(row.getString("periodyear"), row.getString("periodnumber"), row.getLong("id"));
				}
			}
		}
	}

	/**
	 * 设置公式中的会计期间Id
	 */
	private void setFormulaPeriodId(FormulaCommon formulaCommon,
			Map<String, List<CfFormula>> bookFormulasMap) {
		// 获取抽取命令中本期的年
		Integer comYear = formulaCommon.getFy();
		// 获取抽取命令中本期的期间
		Integer comPeriod = formulaCommon.getPeriod();
		// 获取抽取命令中本期的调整期编码
		String comAdjustPeriod = formulaCommon.getAdjustPeriod();
		// Book keys are handled independently, and the resolved ids go into every formula grouped
		// under the key. Books skipped below leave their formulas' period ids untouched.
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry: bookFormulasMap.entrySet()) {
			String[] formulaInfos = bookFormulasEntry.getKey().split(",");
			Long periodTypeId = periodTypeIdTable.get(formulaInfos[0], formulaInfos[1]);
			// 如果获取不到账簿设置的会计期间类型或取到得会计期间类型是我们的默认Id不需要反设置会计期间
			if (Objects.isNull(periodTypeId) || (periodTypeId == 0L)) {
				continue;
			}
			Table<String, String, Long> periodIdTable = periodTypeToPeriodIdMap.get(periodTypeId);
			// 如果获取不到会计期间退出本次循环
			if (Objects.isNull(periodIdTable)) {
				continue;
			}
			// When key field 4 is true, a single period is resolved from the command's year,
			// period and adjustment code, and it is used as both start and end.
			if (Boolean.parseBoolean(formulaInfos[4])) {
				Map<String, List<String>> yearToPeriodNumMap = new HashMap<>(8);
				// Builds year to period keys for AcctPeriodUtil. Adjustment keys above 12, such as
				// 13T, are left out, so period 13 appears once, as 13. The list is created before
				// the skip, so a year whose keys are all skipped still maps to an empty list.
				for (Table.Cell<String, String, Long> periodIdCell : periodIdTable.cellSet()) {
					String year = periodIdCell.getRowKey();
					String period = periodIdCell.getColumnKey();
					List<String> periodNumList = yearToPeriodNumMap.computeIfAbsent(year, k -> new ArrayList<>());
					if (Objects.isNull(period)
						|| ((period.endsWith("T")) && (Integer.parseInt(period.substring(0, period.length() - 1)) > 12))) {
						continue;
					}
					periodNumList.add(period);
				}
				String yearAndPeriodKey = AcctPeriodUtil.dealYearAndPeriod(formulaInfos[3], comPeriod, comAdjustPeriod,
						formulaInfos[2], comYear, yearToPeriodNumMap);
				// The helper's answer is read as year-period, e.g. 2024-3. Anything that does not
				// split into exactly two parts leaves these formulas unchanged.
				String[] yearAndPeriod = yearAndPeriodKey.split("-");
				if (yearAndPeriod.length != 2) {
					continue;
				}
				// The id is null when that year and period are missing from the table, and that
				// null is then set on the formulas.
				Long periodId = periodIdTable.get(yearAndPeriod[0], yearAndPeriod[1]);
				for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
					cfFormula.setStartPeriodId(periodId);
					cfFormula.setEndPeriodId(periodId);
				}
				continue;
			}
			// Otherwise the range comes from the command's scope periods, element 0 as start and
			// element 1 as end, in the year from key field 2. The list must have at least two
			// elements.
			Long startPeriodId = periodIdTable.get(formulaInfos[2], String.valueOf(formulaCommon.getScopePeriods().get(0)));
			Long endPeriodId = periodIdTable.get(formulaInfos[2], String.valueOf(formulaCommon.getScopePeriods().get(1)));
			for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
				cfFormula.setStartPeriodId(startPeriodId);
				cfFormula.setEndPeriodId(endPeriodId);
			}
		}
	}
	
	/**
	 * 初始化所有公式的现金流量项目编码与现金流量项目ID的对应关系
	 * 生成Table<组织编码, 现金流量项目编码, 现金流量项目Id集合>
	 */
	private void initCashFlowItemNumToId(Map<String, List<CfFormula>> bookFormulasMap) {
		orgAndCashFlowNumToIdsTable = HashBasedTable.create();
		Map<String, Set<String>> orgNumToCashFlowsMap = new HashMap<>(8);
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
				// Only the formula's own org is used here, not the opposite org; formulas without
				// cash-flow numbers add nothing.
				if (CollectionUtils.isNotEmpty(cfFormula.getCashFlowNumSet())) {
					Set<String> cashFlowItemNumSet = orgNumToCashFlowsMap.computeIfAbsent(cfFormula.getOrgNumber(),
							k -> new HashSet<>(8));
					cashFlowItemNumSet.addAll(cfFormula.getCashFlowNumSet());
				}	
			}
		}
		for (Map.Entry<String, Set<String>> orgNumToCashFlowsEntry : orgNumToCashFlowsMap.entrySet()) {
			String orgNum = orgNumToCashFlowsEntry.getKey();
			Long orgId = orgNumToIdMap.getOrDefault(orgNum, 0L);
			// Orgs whose number did not resolve get no row in the table.
			if (orgId == 0L) {
				continue;
			}
			QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
			QFilter[] qfs = new QFilter[] { qids, new QFilter("number", "in", orgNumToCashFlowsEntry.getValue()) };
			try (DataSet cashFlowDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", "id, masterid, number", qfs,
					null)) {
				Row row = null;
				while (cashFlowDt.hasNext()) {
					row = cashFlowDt.next();
					String cashFlowNum = row.getString("number");
					// One number can come back with several ids, so the ids are gathered into a
					// set per org and number.
					if (Objects.nonNull(orgAndCashFlowNumToIdsTable.get(orgNum, cashFlowNum))) {
						orgAndCashFlowNumToIdsTable.get(orgNum, cashFlowNum).add(row.getLong("id"));
					} else {
						Set<Long> cashFlowIdSet = new HashSet<>(8);
						cashFlowIdSet.add(row.getLong("id"));
						orgAndCashFlowNumToIdsTable.put(orgNum, cashFlowNum, cashFlowIdSet);
					}
				}
			}
		}
		LOGGER.info("CfFormulaContext_initCashFlowItemNumToId orgAndCashFlowNumToIdsTable:" + orgAndCashFlowNumToIdsTable);
	}
	
	/**
	 * 初始化辅助资料信息
	 * 生成Map<辅助资料编码, [弹性域字段, 值来源, 辅助资料类型Id]>
	 */
	private void initAssistInfo(Map<String, List<CfFormula>> bookFormulasMap) {
		assistNumToAssistInfoMap = new HashMap<>(8);
		Set<String> allAssistNumSet = new HashSet<>(8);
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
				allAssistNumSet.addAll(cfFormula.getAssistNumToValNumMap().keySet());
			}
		}
		try (DataSet assistDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_asstacttype", "number, assistanttype, valuesource, flexfield",
				new QFilter("number", "in", allAssistNumSet).toArray(), null, -1)) {
			Row row = null;
			while (assistDt.hasNext()) {
				row = assistDt.next();
				String assistNum = row.getString("number");
				// Other steps read this array by position: [0] flex field, [1] value-source entity
				// name, [2] assistant type id. For a repeated number, the last row wins.
				assistNumToAssistInfoMap.put(assistNum, new Object[] {row.getString("flexfield"), row.getString("valuesource"),
						row.getLong("assistanttype")});
			}	
		}
		LOGGER.info("CfFormulaContext_initAssistInfo assistNumToAssistInfoMap:" + assistNumToAssistInfoMap);
	}
	
	/**
	 * 初始化辅助资料类型编码与辅助资料编码和辅助资料ID的对应
	 * 生成Table<组织编码, 辅助资料编码, <辅助资料值编码, 辅助资料值Id集合>>
	 */
	private void initAssistValueId(Map<String, List<CfFormula>> bookFormulasMap) {
		assistValueIdTable = HashBasedTable.create();
		Table<String, String, Set<String>> allAssistValNumTable = HashBasedTable.create();
		for (Map.Entry<String, List<CfFormula>> bookFormulasEntry : bookFormulasMap.entrySet()) {
			for (CfFormula cfFormula : bookFormulasEntry.getValue()) {
				// row returns a live view of the table, so computeIfAbsent on it adds the new set
				// to allAssistValNumTable. addAll then merges value numbers from formulas of the
				// same org.
				Map<String, Set<String>> assistNumToValNumMap = allAssistValNumTable.row(cfFormula.getOrgNumber());
				if (Objects.nonNull(assistNumToValNumMap)) {
					for (Map.Entry<String, Set<String>> assistNumToValNumEntry : cfFormula.getAssistNumToValNumMap().entrySet()) {
						Set<String> allAssistValNumSet = assistNumToValNumMap
								.computeIfAbsent(assistNumToValNumEntry.getKey(), k -> new HashSet<>());
						allAssistValNumSet.addAll(assistNumToValNumEntry.getValue());
					}
				} else {
					assistNumToValNumMap = new HashMap<>(8);
					assistNumToValNumMap.putAll(cfFormula.getAssistNumToValNumMap());
					for (Map.Entry<String, Set<String>> assistNumToValNumEntry : assistNumToValNumMap.entrySet()) {
						allAssistValNumTable.put(cfFormula.getOrgNumber(), assistNumToValNumEntry.getKey(),
								assistNumToValNumEntry.getValue());
					}
				}
			}
		}
		for (Table.Cell<String, String, Set<String>> allAssistValNumCell : allAssistValNumTable.cellSet()) {
			String orgNum = allAssistValNumCell.getRowKey();
			String assistNum = allAssistValNumCell.getColumnKey();
			Set<String> assistValNumSet = allAssistValNumCell.getValue();
			Long orgId = orgNumToIdMap.getOrDefault(orgNum, 0L);
			Object[] flexAndValSource = assistNumToAssistInfoMap.get(assistNum);
			// A pair is skipped when its org did not resolve or bd_asstacttype had no row for the
			// number. Such pairs get no cell, so initAssistNumToHg never sees them.
			if ((orgId == 0L) || (Objects.isNull(flexAndValSource))) {
				continue;
			}
			List<QFilter> qFilters = new ArrayList<>(8);
			String valueSource = (String) flexAndValSource[1];
			qFilters.add(BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId));
			// Detail assistant data is narrowed further, to the group equal to the assistant type
			// id.
			if ("bos_assistantdata_detail".equals(valueSource)) {
				qFilters.add(new QFilter("group", "=", flexAndValSource[2]));
			}
			MakeBaseDateDetailHelper helper = new MakeBaseDateDetailHelper();
			// Returns value number to id set, stored under org and assistant number.
			Map<String, Set<Long>> assistValNumToIdMap = helper.getDetailAssists(valueSource, assistValNumSet, qFilters);
			assistValueIdTable.put(orgNum, assistNum, assistValNumToIdMap);
		}
		LOGGER.info("CfFormulaContext_initAssistValueId assistValueIdTable:" + assistValueIdTable);
	}
	
	/**
	 * 初始化辅助资料编码与gl_assist_bd查询结果的对应关系
	 * 生成Map<辅助资料编码, gl_assist_bd查询结果DataSet>
	 */
	private void initAssistNumToHg() {
		assistNumToHgDtMap = new HashMap<>();
		Map<String, Set<Long>> allAssistNumToIdMap = new HashMap<>(8);
		// Ids are merged across orgs per assistant number, so gl_assist_bd is queried once per
		// number. For example, org A with {1,2} and org B with {2,3} under the same number give
		// {1,2,3}.
		for (Table.Cell<String, String, Map<String, Set<Long>>> assistValueIdCell : assistValueIdTable.cellSet()) {
			Set<Long> allAssistValIdSet = allAssistNumToIdMap.computeIfAbsent(assistValueIdCell.getColumnKey(), k -> new HashSet<>(8));
			if (Objects.nonNull(assistValueIdCell.getValue())) {
				assistValueIdCell.getValue().values().forEach(allAssistValIdSet::addAll);
			}
		}
		for (Map.Entry<String, Set<Long>> allAssistNumToIdEntry : allAssistNumToIdMap.entrySet()) {
			String assistNum = allAssistNumToIdEntry.getKey();
			if (Objects.isNull(assistNumToAssistInfoMap.get(assistNum))) {
				continue;
			}
			Object[] flexToValueSource = assistNumToAssistInfoMap.get(assistNum);
			List<QFilter> filterList = new ArrayList<>(8);
			// Rows must have the flex-field name as asstype and any of the merged value ids as
			// assval.
			filterList.add(new QFilter("asstype", "=", flexToValueSource[0]));
			filterList.add(new QFilter("assval", "in", allAssistNumToIdEntry.getValue()));
			// These DataSets are stored open rather than in try-with-resources. Whoever reads them
			// through getAssistNumToHgDtMap owns iterating and closing them.
			assistNumToHgDtMap.put(assistNum,
					QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd", "hg, assval " + flexToValueSource[0],
							filterList.toArray(new QFilter[0]), null));
		}
		LOGGER.info("CfFormulaContext_initAssistNumToHg assistNumToHgDtMap:" + assistNumToHgDtMap);
	}

	/**
	 * The getters return the fields themselves, so a change made by one caller is seen by every
	 * other reader of this context.
	 */
	public Map<String, Long> getOrgNumToIdMap() {
		return orgNumToIdMap;
	}

	public Map<String, Long> getBookTypeNumToIdMap() {
		return bookTypeNumToIdMap;
	}
	
	public Table<String, String, Long> getPeriodTypeIdTable() {
		return periodTypeIdTable;
	}

	public Map<Long, Table<String, String, Long>> getPeriodTypeToPeriodIdMap() {
		return periodTypeToPeriodIdMap;
	}
	
	public Table<String, String, Set<Long>> getOrgAndCashFlowNumToIdsTable() {
		return orgAndCashFlowNumToIdsTable;
	}

	public Map<String, Object[]> getAssistNumToAssistInfoMap() {
		return assistNumToAssistInfoMap;
	}

	public Table<String, String, Map<String, Set<Long>>> getAssistValueIdTable() {
		return assistValueIdTable;
	}

	public Map<String, DataSet> getAssistNumToHgDtMap() {
		return assistNumToHgDtMap;
	}
}
