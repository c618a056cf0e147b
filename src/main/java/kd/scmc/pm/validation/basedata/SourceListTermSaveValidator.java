/*
 * Checks source lists being saved against two kinds of data: material purchase info and the other
 * source lists of the same organization and supplier. validate walks each entity and resolves its
 * purchase organization. It then loads, once per organization through getOrgMaterial and
 * getMaterialPurInfo, the purchase info visible to that organization, keyed by material master id.
 * Next it loads that organization's other enabled source lists for the same supplier, except those
 * whose status is the SAVE value, and compares each dated entry row with their rows of the same
 * type. Matching rows whose validity periods overlap, endpoints included, raise an error naming
 * both row sequence numbers.
 */
package kd.scmc.pm.validation.basedata;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 货源清单保存时进行校验
 *
 * @Classname SourceListTermSaveValidator
 */
public class SourceListTermSaveValidator extends AbstractValidator {
    /**
     * Used only to log how many purchase info rows an organization query returned.
     */
    private static final Log LOGGER = LogFactory.getLog(SourceListTermSaveValidator.class);

    @Override
    public void validate() {
        /*
        1、同一供应商货源清单中明细相同的物料或物料分组的有效期范围不能存在交集；
        2、物料必须已存在、必须为已审核、采购组织使用，必须已分配给当前采购组织。
         */
        //key:采购组织 value:该采购组织使用的物料
        Map<Long, Map<Long, MaterialPurInfo>> enablePurMaterialInfo = new HashMap<>(16);
        // The per-organization material map above lives only for this call, so entities that share
        // an organization query purchase info once.
        for (ExtendedDataEntity data : this.dataEntities) {
            //单据
            DynamicObject baseData = data.getDataEntity();
            //采购组织
            Object org = baseData.get("org");
            // An entity without an organization gets no checks at all, so no messages are added
            // for it.
            if (org == null) {
                continue;
            }

            // The field may hold a loaded object or a bare id; both forms reduce to the primary
            // key as a Long.
            Long orgId = (org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : (Long) org);
            Map<Long, MaterialPurInfo> orgPurMaterial = enablePurMaterialInfo.get(orgId);
            if (orgPurMaterial == null) {
                // getOrgMaterial returns an empty map when the organization has no base data
                // filter, and that empty map is cached like any other result.
                orgPurMaterial = getOrgMaterial(orgId);
                if (orgPurMaterial != null) {
                    enablePurMaterialInfo.put(orgId, orgPurMaterial);
                }
            }

            //明细是该供应商的货源清单
            Object supplier = baseData.get("supplier");
            Long supplierId = (supplier instanceof DynamicObject ? (Long) ((DynamicObject) supplier).getPkValue() : (Long) supplier);

            //过滤条件： 采购组织相同
            QFilter qFilter = new QFilter("org", "=", orgId);
            //此明细条目的供应商也是此供应商的货源清单
            qFilter.and(new QFilter("supplier", "=", supplierId));
            //已启用
            qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
            //不为暂存的单据
            qFilter.and(new QFilter("status", "!=", StatusEnum.SAVE.getValue()));
            //判断本身不在校验之内
            Object pkValue = baseData.getPkValue();
            // A new entity has no id or an id of zero; only a stored entity must exclude itself,
            // or every row would conflict with its own saved copy.
            if (pkValue != null && (Long) pkValue != 0) {
                qFilter.and(new QFilter("id", "!=", pkValue));
            }

            // Only the fields read by the comparisons below are loaded: the document number for
            // messages, plus each row's type, material, group, sequence and validity dates.
            String selectProperties = "number"
                    + "," + "entryentity" + "." + "type"
                    + "," + "entryentity" + "." + "material"
                    + "," + "entryentity" + "." + "materialsort"
                    + "," + "entryentity" + "." + "seq"
                    + "," + "entryentity" + "." + "effectdate"
                    + "," + "entryentity" + "." + "expirydate";

            DynamicObject[] existSourceLists = null;
            // When the query finds nothing, existSourceLists stays null, and the null checks below
            // skip all overlap comparisons.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("pm_sourcelist",
                    selectProperties, new QFilter[]{qFilter});
            if (loadFromCache != null && !loadFromCache.isEmpty()) {
                Collection<DynamicObject> values = loadFromCache.values();
                existSourceLists = values.toArray(new DynamicObject[0]);
            }

            //与已存在的货源清单校验
            DynamicObjectCollection entrys = baseData.getDynamicObjectCollection("entryentity");
            // An entity with no entry rows has nothing to compare, so the loop moves to the next
            // entity.
            if (entrys == null || entrys.size() <= 0) {
                continue;
            }
            //循环当前的所有条目
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);

                Date effectDate = entry.getDate("effectdate");
                Date expiryDate = entry.getDate("expirydate");
                // A row missing either date cannot form a period, so it is neither compared nor
                // checked for purchase info.
                if (effectDate == null || expiryDate == null) {
                    continue;
                }

                // Only the material and material group types are checked; a row of any other type
                // passes without messages.
                String type = entry.getString("type");
                if (type.equals(SourceListTypeEnum.MATERIAL.getValue())) {
                    //物料
                    Object materialMasterIdObj = entry.get("materialmasterid");
                    //orgPurMaterial为空的时候
                    if (orgPurMaterial == null) {
                        // This branch adds one error per material row, because every row of this
                        // entity shares the same organization map.
                        String tips = ResManager.loadKDString("物料没有创建“物料采购信息”，或者“物料采购信息”未分配给采购组织使用。",
                                "SourceListTermSave4SupColValidator_0", "scmc-pm-pur");
                        this.addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                    } else {
                        // Lookup uses the master id, the same key getOrgMaterial uses after
                        // removing duplicates, not the purchase info id.
                        Long materialMasterid = (materialMasterIdObj instanceof DynamicObject ? (Long) ((DynamicObject) materialMasterIdObj).getPkValue() : (Long) materialMasterIdObj);
                        //该物料在采购组织中不存在时
                        MaterialPurInfo purMaterial = orgPurMaterial.get(materialMasterid);
                        if (purMaterial == null) {
                            String tips = ResManager.loadKDString("物料没有创建“物料采购信息”，或者“物料采购信息”未分配给采购组织使用。",
                                    "SourceListTermSave4SupColValidator_0", "scmc-pm-pur");
                            this.addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                        } else {
                            // Periods overlap unless one ends strictly before the other starts, so
                            // shared end days count. Example: this row covers days 10 to 20. An
                            // existing row covering days 20 to 30 conflicts, since 10 is not after
                            // 30 and 20 is not before 20. A row covering days 21 to 30 passes,
                            // since 20 is before 21.
                            if (existSourceLists != null && existSourceLists.length > 0) {
                                //循环所有已存在的货源清单单据
                                for (DynamicObject sourceList : existSourceLists) {
                                    //循环该单据的所有明细
                                    for (DynamicObject row : sourceList.getDynamicObjectCollection("entryentity")) {
                                        //过滤掉《类别》为物料分组的数据
                                        if (row.getString("type").equals(SourceListTypeEnum.MATERIAL.getValue())) {
                                            //物料编码
                                            DynamicObject materialDB = row.getDynamicObject("material");
                                            //物料ID
                                            DynamicObject masteridDB = materialDB.getDynamicObject("masterid");
                                            // 1、当 《物料编码》相等
                                            // 2、当《有效期》存在交集
                                            //该单的开始时间晚于数据库的结束时间时，不属于同一个区间
                                            //该单的结束时间早于数据库的开始时间时，不属于同一个区间
                                            if (materialMasterid.equals(masteridDB.getPkValue()) && !effectDate.after(row.getDate("expirydate")) && !expiryDate.before(row.getDate("effectdate"))) {
                                                // One message is added for each conflicting pair of
                                                // rows, so a row that clashes with two stored rows
                                                // gets two errors.
                                                int thisRowIndex = entry.getInt("seq");
                                                int loadRowIndex = row.getInt("seq");

                                                // The indexed placeholders take this row's seq
                                                // first, then the other document's number, then that
                                                // document's row seq.
                                                String tips = String.format(ResManager.loadKDString("第%1$s行物料与编号为%2$s的货源清单的第%3$s行冲突，请修改有效期间或物料。", "SourceListTermSave4SupColValidator_1", "scmc-pm-pur"), thisRowIndex, sourceList.getString("number"), loadRowIndex);
                                                this.addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type.equals(SourceListTypeEnum.MATERIALGROUP.getValue())) {
                    //物料分组
                    Object materialGrpObj = entry.get("materialsort");
                    // Group rows are not checked against purchase info; only their group id and
                    // dates take part in the comparison.
                    Long materialsort = (materialGrpObj instanceof DynamicObject ? (Long) ((DynamicObject) materialGrpObj).getPkValue() : (Long) materialGrpObj);
                    // Group rows are compared only with group rows of the stored lists, using the
                    // same inclusive overlap rule as the material branch.
                    if (existSourceLists != null && existSourceLists.length > 0) {
                        //循环所有已存在的货源清单单据
                        for (DynamicObject sourceList : existSourceLists) {
                            //循环该单据的所有明细
                            for (DynamicObject row : sourceList.getDynamicObjectCollection("entryentity")) {
                                //过滤掉《类别》为物料的数据
                                if (row.getString("type").equals(SourceListTypeEnum.MATERIALGROUP.getValue())) {
                                    //《物料分组》
                                    // 1、当 《物料分组》为同一条目时
                                    // 2、当《有效期》存在交集
                                    //该单的开始时间晚于数据库的结束时间时，不属于同一个区间
                                    //该单的结束时间早于数据库的开始时间时，不属于同一个区间
                                    if (materialsort.equals(row.getDynamicObject("materialsort").getPkValue()) && !effectDate.after(row.getDate("expirydate")) && !expiryDate.before(row.getDate("effectdate"))) {
                                        int thisRowIndex = entry.getInt("seq");
                                        int loadRowIndex = row.getInt("seq");

                                        // The message uses its own resource key but the same
                                        // argument order as the material conflict message.
                                        String tips = String.format(ResManager.loadKDString("第%1$s行类别编码与编号为%2$s的货源清单的第%3$s行冲突，请修改有效期间或类别编码。", "SourceListTermSave4SupColValidator_2", "scmc-pm-pur"), thisRowIndex, sourceList.getString("number"), loadRowIndex);
                                        this.addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a map from material master id to one purchase info record usable by the given
     * organization.
     */
    private Map<Long, MaterialPurInfo> getOrgMaterial(Long orgId) {
        Map<Long, MaterialPurInfo> map = new HashMap<>(16);
        //获取该采购组织可用的物料采购信息过滤条件
        QFilter materialUserOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo", orgId);
        //过滤条件为空时
        if (materialUserOrgFilter == null) {
            // Without a filter no query runs, and the caller sees an empty map, so every material
            // row of that organization is reported as missing purchase info.
            return map;
        }

        String selectFileds = "id"
                + "," + "masterid"
                + "," + "createorg"
                + "," + "purchaseunit";

        // The query result is keyed by purchase info id, so several records may share one master
        // id before the loop below reduces them.
        Map<Long, MaterialPurInfo> materials = getMaterialPurInfo("bd_materialpurchaseinfo", selectFileds, new QFilter[]{materialUserOrgFilter});
        LOGGER.info("当前组织ID：{}，可用的物料有：{}个。", orgId, materials.size());
        if (materials == null) {
            return map;
        }
        //根据物料ID去重
        for (Map.Entry<Long, MaterialPurInfo> entry : materials.entrySet()) {
            // Records with a null or zero master id are dropped, since they could never match an
            // entry's material.
            MaterialPurInfo value = entry.getValue();
            Long masterid = value.getMasterid();
            if (masterid == null || masterid.equals(0L)) {
                continue;
            }
            /*
            当物料ID对应的值已存在时，仅当该采购信息的创建组织等于本采购组织ID才替换，否则保留原采购信息
             */
            if (map.containsKey(masterid)) {
                Long createOrgId = value.getCreateorg();

                // A duplicate replaces the stored record only when this organization created it.
                // Example: with orgId 100 and two records for master id 7, created by orgs 200 and
                // 100, the one created by 100 is kept in either iteration order. If both were
                // created by 100, the one iterated last wins.
                if (createOrgId != null && !createOrgId.equals(0L) && orgId.equals(createOrgId)) {
                    map.put(masterid, value);
                }
            } else {
                // The first record seen for a master id is kept until a record created by this
                // organization replaces it. The iteration follows the HashMap, not the query
                // order.
                map.put(masterid, value);
            }
        }
        return map;
    }

    private Map<Long, MaterialPurInfo> getMaterialPurInfo(String entityNumber, String selectFileds, QFilter[] materialUserOrgFilter) {
        Map<Long, MaterialPurInfo> materialPurInfoMap = new HashMap<>(16);
        // Try-with-resources closes the dataset even if building a record throws, which releases
        // the query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber, selectFileds, materialUserOrgFilter, null)) {
            for (Row row : dataSet) {
                // Rows are keyed by purchase info id, so a repeated id keeps only its last row.
                materialPurInfoMap.put(row.getLong("id"), new MaterialPurInfo(row.getLong("id"),
                        row.getLong("masterid"),
                        row.getLong("createorg"),
                        row.getLong("purchaseunit")));
            }
        }
        return materialPurInfoMap;
    }

    /**
     * Holds the four columns read from a purchase info row. Only the master id and creating
     * organization take part in the checks shown here.
     */
    static class MaterialPurInfo {
        private Long id;
        private Long masterid;
        private Long createorg;
        private Long purchaseunit;

        public MaterialPurInfo(Long id, Long masterid, Long createorg, Long purchaseunit) {
            this.id = id;
            this.masterid = masterid;
            this.createorg = createorg;
            this.purchaseunit = purchaseunit;
        }

        /**
         * Leaves id null, so getId returns null for records built this way.
         */
        public MaterialPurInfo(Long masterid, Long createorg, Long purchaseunit) {
            this.masterid = masterid;
            this.createorg = createorg;
            this.purchaseunit = purchaseunit;
        }

        public Long getId() {
            return id;
        }

        public Long getMasterid() {
            return masterid;
        }

        public Long getCreateorg() {
            return createorg;
        }

        public Long getPurchaseunit() {
            return purchaseunit;
        }

        @Override
        public String toString() {
            return "{" +
                    "id=" + id +
                    ", masterid=" + masterid +
                    ", createorg=" + createorg +
                    ", purchaseunit=" + purchaseunit +
                    '}';
        }
    }
}
