/*
 * Converts purchase application rows into purchase orders in supplier-collaboration mode, which is
 * switched on only when the option variable issuppcolla equals "true". Before mapping,
 * afterGetSourceData clears supplier and currency on the source rows. After conversion,
 * afterConvert gathers the target orders and chooses a path based on invokebizservice and formId.
 * A fixed service string fills the orders from compare or bid-confirm rows. The formId
 * src_contract fills them from contract entries. Any other four-part string is sent to a remote
 * business service, and the orders it returns are parsed back into the target entity set.
 */
package kd.scmc.pm.pur.formplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Keeps no state apart from the logger. Each fill call builds its own base-data cache, so nothing
 * is shared between conversions.
 */
public class PurApply2Order4SupColConvertPlugin extends AbstractConvertPlugIn {

	private static final Log log = LogFactory.getLog(PurApply2Order4SupColConvertPlugin.class);

	/**
	 * Runs before field mapping. It works only on the raw source rows, using the conversion's
	 * field property map to find the supplier and currency properties.
	 */
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);

		Map<String, DynamicProperty> fldProperties = e.getFldProperties();

		List<DynamicObject> sourceRows = e.getSourceRows();
		Map<String, String> variables = this.getOption().getVariables();

		// Clears supplier and currency on every source row so the mapped orders start without
		// them. The Sou and Src paths later set supplier from the matched bid or contract row.
		if (variables != null && "true".equals(variables.get("issuppcolla"))) {// 协同调用时置空带出的主单据体信息
			for (DynamicObject bill : sourceRows) {
				bill.set(fldProperties.get("supplier"), null);
				bill.set(fldProperties.get("currency"), null);
			}
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Looks up the target head entities by the target main type's name. Each one wraps a
		// converted order.
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.getTgtMainType().toString());

		Map<String, String> variables = this.getOption().getVariables();
		if (variables != null && "true".equals(variables.get("issuppcolla"))) {

			List<DynamicObject> bills = new ArrayList<>(16);

			for (ExtendedDataEntity entity : entities) {
				bills.add(entity.getDataEntity());
			}
			// Stops here when the conversion produced no orders, so no query or remote call runs.
			if (CollectionUtils.isEmpty(bills))
				return;

			// A blank invokebizservice ends the method before formId is checked. A src_contract
			// request therefore also needs a non-blank invokebizservice.
			String type = variables.get("invokebizservice");
			if (StringUtils.isBlank(type)) {
				return;
			}

			// Only this exact string takes the Sou path. Any other spelling or spacing falls
			// through to the formId check or the remote-call branch.
			if ("scm,sou,ISouPmOrdersWraper,wrapPmOrdersBill".equals(type)) {
				wrapPmOrdersBill4Sou(bills, variables);// 招投标模块的供应商协同
			} else if (variables != null && "src_contract".equals(variables.get("formId"))) {
				wrapPmOrdersBill4Src(bills, variables);// 采购寻源模块合同的供应商协同
			} else {

				// Splits on commas into cloud, app, service and method. For example, "x,y,Svc,m"
				// gives four parts. Java's split drops trailing empty strings, so "x,y,Svc,"
				// yields three parts and reaches the outer error log.
				String[] splitParam = variables.get("invokebizservice").split(",");// 打散微服务名称与方法等
				if (bills != null && variables.get("invokebizservice") != null && bills.size() > 0
						&& variables.get("invokebizservice").split(",").length == 4) {

					String cloudId = splitParam[0];
					String appId = splitParam[1];
					String serviceName = splitParam[2];
					String methodName = splitParam[3];

					// An inner empty part such as "x,,Svc,m" still gives four parts. It fails this
					// blank check and is logged instead of being invoked.
					if (StringUtils.isNotBlank(cloudId) && StringUtils.isNotBlank(appId)
							&& StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(methodName)) {
						// Passes the current orders and all variables to the remote method. Its
						// result is cast to a list of orders, and only a non-empty result is
						// parsed into the target set against the target main type.
						bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService(cloudId, appId,
								serviceName, methodName, new Object[] { bills, variables });// 远程调用获取目标单据
						if (bills != null && bills.size() > 0) {// 目标单据填充entitySet
							e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[] {}),
									this.getTgtMainType());
						}
					} else {
						log.error("供应商协同调用【采购申请单-采购订单】botp参数异常--> 微服务名称异常");
					}

				} else {
					log.error("供应商协同调用【采购申请单-采购订单】botp参数异常--> 微服务名称异常");
				}
			}

		}

	}

	/**
	 * 采购申请单下推时按采购寻源的合同组装目标采购订单
	 */
	private List<DynamicObject> wrapPmOrdersBill4Src(List<DynamicObject> orders, Map<String, String> paramMap) {

		if (paramMap != null) {

			// The data variable is a JSON object. Only its values are used, as entry ids of the
			// contract; its keys are ignored.
			String data = paramMap.get("data");
			String formId = paramMap.get("formId");
			String idProperty = "entryentity.id";// 分录主键id
			Map<String, DynamicObject> storeMap = new HashMap<String, DynamicObject>();
			Map<String, Long> infosMap = SerializationUtils.fromJsonString(data, Map.class);
			if (infosMap != null && infosMap.size() > 0) {
				Collection<Long> values = infosMap.values();
				if (!values.isEmpty()) {
					// Loads only the contract entries whose entry id is among the given values,
					// using the field list from getSrcSelects.
					QFilter qFilter = new QFilter(idProperty, "in", values);
					DynamicObjectCollection contractColls = QueryServiceHelper.query(formId, this.getSrcSelects(),
							new QFilter[] { qFilter }, null);
					for (DynamicObject contractColl : contractColls) {
						// Keys each contract row by the application entry it was sourced from. If
						// two rows share a sourceentryid, the later one overwrites the earlier.
						storeMap.put(contractColl.getString("entryentity.sourceentryid"), contractColl);
					}
				}
			}

			// Starts a fresh per-type cache, so each supplier, tax rate, business type or currency
			// id is loaded at most once per call.
			Map<String, Map<Long, DynamicObject>> baseInfoMapWidthType = this.initBaseInfoMapWidthType();

			for (DynamicObject order : orders) {// 给目标单据单据头赋值
				DynamicObjectCollection billentry = order.getDynamicObjectCollection("billentry");

				for (DynamicObject entry : billentry) {// 给目标单据单据体赋值

					// An order entry whose srcbillentryid has no matching contract row is left
					// exactly as the conversion produced it.
					DynamicObject info = storeMap.get(entry.getString("srcbillentryid"));
					if (info == null) {
						continue;
					}

					// 供应商
					DynamicObject supplier = this.storeBaseData(baseInfoMapWidthType.get("bd_supplier"),
							info.getLong("entryentity.supplier"), "bd_supplier");
					// Header fields are written once per matched entry. When an order has several
					// matched entries, the last entry's values remain on the header.
					order.set("supplier", supplier);

					// 业务类型
					DynamicObject biztype = this.storeBaseData(baseInfoMapWidthType.get("bd_biztype"),
							info.getLong("biztype"), "bd_biztype");
					order.set("biztype", biztype);

					// 结算币别
					DynamicObject currency = this.storeBaseData(baseInfoMapWidthType.get("bd_currency"),
							info.getLong("entryentity.currency"), "bd_currency");
					order.set("settlecurrency", currency);

					// 税率
					DynamicObject taxrateid = this.storeBaseData(baseInfoMapWidthType.get("bd_taxrate"),
							info.getLong("entryentity.taxitem"), "bd_taxrate");
					entry.set("taxrateid", taxrateid);

					order.set("exchangerate", info.getBigDecimal("entryentity.exrate"));
					order.set("exchangetype", info.getString("entryentity.quotation"));
					order.set("exratedate", info.getDate("entryentity.exratedate"));
					
					// Clears every mapped quantity and receive limit, so only the base quantity
					// computed below carries a quantity.
					entry.set("qty", null);
					entry.set("receiveqtyup", null);
					entry.set("receiveqtydown", null);
					entry.set("receivebaseqtyup", null);
					entry.set("receivebaseqtydown", null);
					entry.set("entrycomment", info.getString("entryentity.note"));// 备注
					entry.set("price", info.getBigDecimal("entryentity.price"));// 无税单价
					entry.set("priceandtax", info.getBigDecimal("entryentity.taxprice"));// 含税单价

					BigDecimal cfmqty = info.getBigDecimal("entryentity.cfmqty");
					BigDecimal orderqty = info.getBigDecimal("entryentity.orderqty");
					// Remaining quantity is confirmed minus already ordered. For example, cfmqty
					// 100 and orderqty 30 give 70.
					BigDecimal subtractQty = cfmqty.subtract(orderqty);// 剩余成交数量

					// 获取基本数量
					BigDecimal baseQty = this.getDesQtyConv(info.getLong("entryentity.material"),
							info.getLong("entryentity.unit"), subtractQty, info.getLong("entryentity.baseunit"));

					// The remaining quantity is converted from the entry unit to the base unit by
					// getDesQtyConv. With equal units, 70 stays 70.
					entry.set("baseqty", baseQty);

					// 单位
					entry.set("unit.id", info.getLong("entryentity.unit"));
					// 基本单位
					entry.set("baseunit.id", info.getLong("entryentity.baseunit"));

					entry.set("taxrate", info.getBigDecimal("entryentity.taxrate"));// 税率
					BigDecimal dctrate = info.getBigDecimal("entryentity.dctrate");

					String taxtype = info.getString("taxtype");
					// A taxtype of "2" marks the order as not tax-inclusive. Any other value,
					// including null, marks it tax-inclusive.
					if ("2".equals(taxtype)) {
						order.set("istax", Boolean.FALSE);
					} else {
						order.set("istax", Boolean.TRUE);
					}

					entry.set("discountrate", dctrate);// 折扣率
					// Discount type "A" is set only for a rate above zero. A zero, negative or
					// null rate stores the literal string "NULL".
					if (dctrate != null && BigDecimal.ZERO.compareTo(dctrate) < 0) {
						entry.set("discounttype", "A");
					} else {
						entry.set("discounttype", "NULL");
					}

					// Records the contract id, entry id, bill number and entry sequence on the
					// order entry as its source references.
					entry.set("soubillentity", "src_contract");
					entry.set("soubillid", info.getLong("id"));
					entry.set("soubillentryid", info.getLong("entryentity.id"));
					entry.set("soubillnumber", info.getString("billno"));
					entry.set("soubillentryseq", info.getLong("entryentity.seq"));

					// Any decisiontype other than "1" or "2" leaves inputamount as the conversion
					// set it.
					String decisionType = info.getString("decisiontype");// 定标方式 1=数量 2=金额
					if ("1".equals(decisionType)) {
						order.set("inputamount", Boolean.FALSE);
					} else if ("2".equals(decisionType)) {
						order.set("inputamount", Boolean.TRUE);
					}

					entry.set("ispresent", info.getBoolean("entryentity.ispresent"));// 赠品

				}

			}
		}

		return orders;
	}

	/**
	 * 初始化基础数据---》采购申请单向采购订单单据转换时使用
	 */
	private Map<String, Map<Long, DynamicObject>> initBaseInfoMapWidthType() {
		// Holds one empty map per base-data form id. storeBaseData dereferences the map it is
		// given, so callers may request only these keys.
		Map<String, Map<Long, DynamicObject>> baseInfoMapWidthType = new HashMap<String, Map<Long, DynamicObject>>(
				16);
		baseInfoMapWidthType.put("bd_operator", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_supplier", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_operatorgroup", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_settlementtype", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_paycondition", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_taxrate", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_biztype", new HashMap<Long, DynamicObject>(16));
		baseInfoMapWidthType.put("bd_currency", new HashMap<Long, DynamicObject>(16));

		return baseInfoMapWidthType;
	}

	/**
	 * 采购申请单下推时按比价单或定标单组装目标采购订单
	 */
	private List<DynamicObject> wrapPmOrdersBill4Sou(List<DynamicObject> orders,
			Map<String, String> paramMap) {

		if (paramMap != null) {

			String data = paramMap.get("data");
			String formId = paramMap.get("formId");
			// Compare entries are matched by materialentry.id. Bid-confirm entries are matched by
			// entryentity.id instead.
			String idProperty = "materialentry.id";// 分录主键id

			if ("sou_bidbillcfm".equals(formId)) {
				idProperty = "entryentity.id";// 分录主键id
			}

			Map<String, DynamicObject> storeMap = new HashMap<String, DynamicObject>();
			Map<String, Long> infosMap = SerializationUtils.fromJsonString(data, Map.class);
			if (infosMap != null && infosMap.size() > 0) {
				Collection<Long> values = infosMap.values();
				if (!values.isEmpty()) {
					QFilter qFilter = new QFilter(idProperty, "in", values);
					// getSelects aliases fields from both forms to the same names, such as price,
					// supplier and entryid, so the loop below reads them the same way.
					DynamicObjectCollection compareColls = QueryServiceHelper.query(formId, this.getSelects(formId),
							new QFilter[] { qFilter }, null);
					for (DynamicObject compareColl : compareColls) {
						// Keys each row by its prentryid alias, the application entry it came
						// from. Duplicates overwrite earlier rows.
						storeMap.put(compareColl.getString("prentryid"), compareColl);
					}
				}
				
			}

			Map<String, Map<Long, DynamicObject>> baseInfoMapWidthType = this.initBaseInfoMapWidthType();

			for (DynamicObject order : orders) {// 给目标单据单据头赋值
				DynamicObjectCollection billentry = order.getDynamicObjectCollection("billentry");

				for (DynamicObject entry : billentry) {// 给目标单据单据体赋值

					DynamicObject info = storeMap.get(entry.getString("srcbillentryid"));

					if (info == null) {
						continue;
					}

					// 业务员
					DynamicObject operator = this.storeBaseData(baseInfoMapWidthType.get("bd_operator"),
							info.getLong("operator"), "bd_operator");
					order.set("operator", operator);

					// 业务员组
					DynamicObject group = this.storeBaseData(baseInfoMapWidthType.get("bd_operatorgroup"),
							info.getLong("operator.operatorgrpid"), "bd_operatorgroup");
					order.set("operatorgroup", group);

					// 结算类型settletype
					DynamicObject settletype = this.storeBaseData(baseInfoMapWidthType.get("bd_settlementtype"),
							info.getLong("settletype"), "bd_settlementtype");
					order.set("settletype", settletype);

					// 付款条件paycond
					DynamicObject paycond = this.storeBaseData(baseInfoMapWidthType.get("bd_paycondition"),
							info.getLong("paycond"), "bd_paycondition");
					order.set("paycondition", paycond);
					// 供应商
					DynamicObject supplier = this.storeBaseData(baseInfoMapWidthType.get("bd_supplier"),
							info.getLong("supplier"), "bd_supplier");
					order.set("supplier", supplier);
					// 税率
					DynamicObject taxrateid = this.storeBaseData(baseInfoMapWidthType.get("bd_taxrate"),
							info.getLong("taxrateid"), "bd_taxrate");
					entry.set("taxrateid", taxrateid);

					// For bid-confirm rows, curr becomes the settlement currency and no exchange
					// data is set. For compare rows, quotecurr is the settlement currency, curr is
					// the currency, and exchange rate and type are copied.
					if ("sou_bidbillcfm".equals(formId)) {
						// 结算币别
						DynamicObject quoteCurr = this.storeBaseData(baseInfoMapWidthType.get("bd_currency"),
								info.getLong("curr"), "bd_currency");
						order.set("settlecurrency", quoteCurr);

					} else {
						order.set("exchangerate", info.getBigDecimal("exrate"));
						order.set("exchangetype", info.getString("entryquotation"));

						// 结算币别
						DynamicObject quoteCurr = this.storeBaseData(baseInfoMapWidthType.get("bd_currency"),
								info.getLong("quotecurr"), "bd_currency");
						order.set("settlecurrency", quoteCurr);
						// 币别
						DynamicObject curr = this.storeBaseData(baseInfoMapWidthType.get("bd_currency"),
								info.getLong("curr"), "bd_currency");
						order.set("currency", curr);
					}

					entry.set("qty", null);
					entry.set("receiveqtyup", null);
					entry.set("receiveqtydown", null);
					entry.set("receivebaseqtyup", null);
					entry.set("receivebaseqtydown", null);
					entry.set("price", info.getBigDecimal("price"));// 无税单价
					// The base quantity is computed only when qtysource is "1", by converting the
					// row's qty from unit to base unit. Otherwise baseqty keeps its mapped value.
					if ("1".equals(info.getString("qtysource"))) {
						BigDecimal baseQty = this.getDesQtyConv(info.getLong("material"), info.getLong("unit"),
								info.getBigDecimal("qty"), info.getLong("baseunit"));
						entry.set("baseqty", baseQty);
						entry.set("qty", null);
					}

					entry.set("priceandtax", info.getBigDecimal("taxprice"));// 含税单价
					entry.set("taxrate", info.getBigDecimal("taxrate"));// 税率
					BigDecimal dctrate = info.getBigDecimal("dctrate");

					String taxtype = info.getString("taxtype");
					if ("2".equals(taxtype)) {
						order.set("istax", Boolean.FALSE);
					} else {
						order.set("istax", Boolean.TRUE);
					}

					entry.set("discountrate", dctrate);// 折扣率
					if (dctrate != null && BigDecimal.ZERO.compareTo(dctrate) < 0) {
						entry.set("discounttype", "A");
					} else {
						entry.set("discounttype", "NULL");
					}
					// The alias entrydeliaddr maps to the compare entry's address field or the
					// bid-confirm entry's deliaddr.
					entry.set("deliveraddress", info.getString("entrydeliaddr"));// 收货地址

					// The source entity is the formId itself, so the back reference points at
					// either the compare form or the bid-confirm form.
					entry.set("soubillentity", formId);
					entry.set("soubillid", info.getLong("id"));
					entry.set("soubillentryid", info.getLong("entryid"));
					entry.set("soubillnumber", info.getString("billno"));
					entry.set("soubillentryseq", info.getLong("seq"));
				}

			}
		}

		return orders;
	}

	private List<DynamicObject> wrapPmOrdersBill4Mal(List<DynamicObject> orders,
			Map<String, String> paramMap) {
		return null;
	}

	/**
	 * 存储基础资料
	 * 
	 * @param baseInfoMap
	 *            基础资料数据容器
	 * @param pk
	 *            主键id
	 * @param baseFormId
	 *            基础资料标识
	 */
	private DynamicObject storeBaseData(Map<Long, DynamicObject> baseInfoMap, Long pk, String baseFormId) {

		// Returns the cached object for this id if there is one. Otherwise it loads the object
		// once from the cache service and stores it.
		DynamicObject baseData = baseInfoMap.get(pk);

		// A load that returned null is stored as null, so the same id is loaded again on its next
		// request.
		if (baseData == null) {
			baseData = BusinessDataServiceHelper.loadSingleFromCache(pk, baseFormId);
			baseInfoMap.put(pk, baseData);
		}

		return baseData;
	}

	/**
	 * Builds the select list for the Sou query. Compare rows read materialentry fields plus
	 * exchange rate, quotation and quote currency. Every other formId reads entryentity fields,
	 * taking winprice, wintaxprice and winsupplier under the aliases price, taxprice and supplier.
	 */
	protected String getSelects(String formId) {
		
		StringBuilder sb = new StringBuilder();

		if ("sou_compare".equals(formId)) {// 比价单
			sb.append("id,taxtype,billno,person.person,qtysource,operator,operator.operatorgrpid")
					.append(",person.group,businesstype,settletype,curr,materialentry.material material,materialentry.material.baseunit baseunit,materialentry.unit unit")
					.append(",paycond,materialentry.qty qty,materialentry.id entryid")
					.append(",materialentry.prbillid prbillid,materialentry.prentryid prentryid,materialentry.price price,materialentry.taxprice taxprice")
					.append(",materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,materialentry.dctrate dctrate")
					.append(",materialentry.supplier supplier,materialentry.entrydeliaddr entrydeliaddr")
					.append(",materialentry.seq seq")
					.append(",materialentry.exrate exrate,materialentry.entryquotation entryquotation")
					.append(",materialentry.entrypurorg entrypurorg")
					.append(",materialentry.quotecurr quotecurr");
		} else {// 定标单
			sb.append("id,taxtype,billno,deliaddress,person.person,qtysource,operator,operator.operatorgrpid")
					.append(",person.group,businesstype,settletype,curr,entryentity.material material,entryentity.material.baseunit baseunit,entryentity.unit unit")
					.append(",paycond,entryentity.qty qty,entryentity.id entryid")
					.append(",entryentity.prbillid prbillid,entryentity.prentryid prentryid,entryentity.winprice price,entryentity.wintaxprice taxprice")
					.append(",entryentity.taxrateid taxrateid,entryentity.taxrate taxrate,entryentity.dctrate dctrate")
					.append(",entryentity.winsupplier supplier,entryentity.deliaddr entrydeliaddr")
					.append(",entryentity.seq seq");
		}

		return sb.toString();
	}

	/**
	 * Fields carry no aliases here, so wrapPmOrdersBill4Src reads each value by its full
	 * "entryentity." name.
	 */
	private String getSrcSelects() {

		StringBuilder sb = new StringBuilder();

		sb.append("id,billno,taxtype,decisiontype")
				.append(",biztype, entryentity.material, entryentity.baseunit, entryentity.unit")
				.append(",entryentity.cfmqty,entryentity.orderqty, entryentity.id, entryentity.entry_org")
				.append(",entryentity.sourcebillid, entryentity.sourceentryid, entryentity.price, entryentity.taxprice")
				.append(",entryentity.taxitem, entryentity.taxrate, entryentity.dctrate")
				.append(",entryentity.supplier, entryentity.currency, entryentity.ispresent")
				.append(",entryentity.seq, entryentity.exrate, entryentity.exratetable")
				.append(",entryentity.note, entryentity.exratedate, entryentity.quotation");

		return sb.toString();
	}
	/**
	 * 获取目标数量,也即是获取基本数量或者辅助数量
	 * 
	 * @param materialId
	 *            物料id
	 * @param srcUnit
	 *            当前数量的单位
	 * @param srcQty
	 *            当前数量
	 * @param desUnit
	 *            目标数量的单位
	 * 
	 * @return 返回转换后的数量
	 */
	private BigDecimal getDesQtyConv(Long materialId, Long srcUnit, BigDecimal srcQty, Long desUnit) {

		BigDecimal desQty = BigDecimal.ZERO;

		// Any missing argument yields zero rather than an exception.
		if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
			return BigDecimal.ZERO;
		}

		// Equal units return the input unchanged, without rescaling to the unit precision.
		if (srcUnit.equals(desUnit)) {// 源单位与目标单位一致
			return srcQty;
		}

		DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
		if (muConv != null) {
			int numerator = muConv.getInt("numerator");
			int denominator = muConv.getInt("denominator");

			// A missing conversion or a zero denominator leaves the result at zero.
			if (denominator != 0) {
				// 获取目标单位的精度设置
				DynamicObject desUnitObj = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits",
						"id,precision,precisionaccount", new QFilter[] { new QFilter("id", "=", desUnit) });

				// Rounding defaults to half up. A precisionaccount of 2 rounds down and 3 rounds
				// up.
				int unitPrecisionType = BigDecimal.ROUND_HALF_UP;// 默认四舍五入

				if (desUnitObj != null) {
					int unitPrecision = desUnitObj.getInt("precision");
					int account = desUnitObj.getInt("precisionaccount");

					if (account == 2) {// 舍位
						unitPrecisionType = BigDecimal.ROUND_DOWN;
					} else if (account == 3) {// 进位
						unitPrecisionType = BigDecimal.ROUND_UP;
					}

					// Multiplies by numerator, then divides by denominator at the target unit's
					// precision. For example, 70 × 1 / 3 at precision 2 gives 23.33 with half up,
					// or 23.34 with round up.
					desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator),
							unitPrecision, unitPrecisionType);
				}
			}
		}

		// Returns zero when the target unit record was not found, even if a conversion exists.
		return desQty;
	}
}
