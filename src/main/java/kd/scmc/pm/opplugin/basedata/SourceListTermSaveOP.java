/*
 * Save-operation plug-in for source-list term base data that, inside the save transaction,
 * rewrites each material-type entry from the purchase info of the bill's org.
 * beginOperationTransaction resolves the org of each bill and builds a master-id lookup with
 * getOrgMaterial, which queries rows through getMaterialPurInfo. That lookup is cached per org id
 * for the whole batch. The fields listed in onPreparePropertys must be loaded for these reads and
 * writes to work, and the registered validator runs before the transaction starts.
 */
package kd.scmc.pm.opplugin.basedata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.validation.basedata.SourceListTermSaveValidator;

public class SourceListTermSaveOP extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    // Every field read or written in beginOperationTransaction must be listed here, otherwise it
    // is not loaded on the data entities.
    List<String> keys = e.getFieldKeys();
    keys.add("org");
    keys.add("enable");
    keys.add("status");
    keys.add("supplier");
    keys.add("entryentity");
    keys.add("entryentity.seq");
    keys.add("type");
    keys.add("material");
    keys.add("materialsort");
    keys.add("materialmasterid");
    keys.add("effectdate");
    keys.add("expirydate");
    keys.add("number");
    keys.add("seq");
    keys.add("purchaseunit");
    keys.add("baseunit");
    keys.add("packingbaseqty");
    keys.add("packingqty");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new SourceListTermSaveValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // Cache keyed by org id, so bills sharing an org trigger only one purchase-info query.
    Map<Long, Map<Long, MaterialPurInfo>> enablePurMaterialInfo = new HashMap<>(16);
    DynamicObject[] datas = e.getDataEntities();
    for (DynamicObject baseData : datas) {
      Object org = baseData.get("org");
      if (org == null) {
        continue;
      }

      // The org may be loaded as a DynamicObject or as a bare id, and both forms yield the same
      // Long key.
      Long orgId = org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : (Long) org;
      Map<Long, MaterialPurInfo> orgPurMaterial = enablePurMaterialInfo.get(orgId);
      if (orgPurMaterial == null) {
        orgPurMaterial = getOrgMaterial(orgId);
        enablePurMaterialInfo.put(orgId, orgPurMaterial);
      }
      if (orgPurMaterial == null) {
        continue;
      }

      DynamicObjectCollection entrys = baseData.getDynamicObjectCollection("entryentity");
      for (DynamicObject entry : entrys) {
        String type = entry.getString("type");
        // Entries of any other type are left untouched.
        if (type.equals(SourceListTypeEnum.MATERIAL.getValue())) {
          Object materialObj = entry.get("materialmasterid");
          Long material = materialObj instanceof DynamicObject ? (Long) ((DynamicObject) materialObj).getPkValue() : (Long) materialObj;
          // The lookup key is the material master id, so an entry whose material has no purchase
          // info visible to this org keeps its current values.
          MaterialPurInfo purMaterial = orgPurMaterial.get(material);
          if (purMaterial == null) {
            continue;
          }
          Long purMaterialId = purMaterial.getId();
          // The entry's material becomes the purchase-info record id, not the master id.
          entry.set("material", purMaterialId);
          Long purchaseUnitId = purMaterial.getPurchaseunit();
          // The existing purchase unit is kept when the purchase info has none.
          if (purchaseUnitId != null) {
            entry.set("purchaseunit", purchaseUnitId);
          }
          Object materialMasterId = entry.get("materialmasterid");
          Object baseUnit = entry.get("baseunit");
          BigDecimal packingQty = entry.getBigDecimal("packingqty");
          // Packing base quantity is recomputed only when the material, base unit and purchase
          // unit are all present and the packing quantity is non-zero; otherwise the stored value
          // stays.
          if (baseUnit != null && materialMasterId != null && purchaseUnitId != null && BigDecimal.ZERO.compareTo(packingQty) != 0) {
            Long materialMasterIdId = (Long) (materialMasterId instanceof DynamicObject ? ((DynamicObject) materialMasterId).getPkValue() : materialMasterId);
            Long baseUnitId = (Long) (baseUnit instanceof DynamicObject ? ((DynamicObject) baseUnit).getPkValue() : baseUnit);
            BigDecimal packingBaseQty = BaseDataServiceHelper.getDesmuCount(materialMasterIdId, purchaseUnitId, packingQty, baseUnitId);
            entry.set("packingbaseqty", packingBaseQty);
          }
        }
      }

    }
  }

  /**
   * Builds a map from master id to purchase info for the rows the org-scoped base-data filter
   * admits, and returns an empty map when there is no filter. Rows with a null or zero master id
   * are dropped. When masters repeat, the first row is kept unless a later one was created by the
   * org. Example for org 1 and master 100: row A (createorg 2) followed by row B (createorg 1)
   * gives B. Row B followed by row A also gives B.
   */
  private Map<Long, MaterialPurInfo> getOrgMaterial(Long orgId) {
    Map<Long, MaterialPurInfo> map = new HashMap<>(16);
    QFilter materialUserOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo", orgId);
    if (materialUserOrgFilter == null) {
      return map;
    }
    String selectFileds = "id,masterid,createorg,purchaseunit";
    Map<Long, MaterialPurInfo> materials = getMaterialPurInfo("bd_materialpurchaseinfo", selectFileds, new QFilter[] {materialUserOrgFilter});
    if (materials == null) {
      return map;
    } else {
      for (Map.Entry<Long, MaterialPurInfo> entry : materials.entrySet()) {
        MaterialPurInfo value = entry.getValue();
        Long masterid = value.getMasterid();
        if (masterid == null || masterid.equals(0L)) {
          continue;
        }
        if (map.containsKey(masterid)) {
          // several purchase infos share this master: prefer the one created by the org itself
          Long createOrgId = value.getCreateorg();
          if (createOrgId != null && !createOrgId.equals(0L) && orgId.equals(createOrgId)) {
            map.put(masterid, value);
          }
        } else {
          map.put(masterid, value);
        }
      }
    }
    return map;
  }

  /**
   * Reads every matching row into a map keyed by id, so a repeated id keeps the last row. The
   * select list must contain id, masterid, createorg and purchaseunit, because each row is read by
   * those names. The try-with-resources closes the DataSet even if iteration fails.
   */
  private Map<Long, MaterialPurInfo> getMaterialPurInfo(String entityNumber, String selectFileds, QFilter[] materialUserOrgFilter) {
    Map<Long, MaterialPurInfo> materialPurInfoMap = new HashMap<>(16);
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber, selectFileds, materialUserOrgFilter, null)) {
      for (Row row : dataSet) {
        materialPurInfoMap.put(row.getLong("id"),
            new MaterialPurInfo(row.getLong("id"), row.getLong("masterid"), row.getLong("createorg"), row.getLong("purchaseunit")));
      }
    }
    return materialPurInfoMap;
  }

  /**
   * Holds one purchase-info row's ids. Instances built with the three-argument constructor return
   * null from getId.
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
      return "{" + "id=" + id + ", masterid=" + masterid + ", createorg=" + createorg + ", purchaseunit=" + purchaseunit + '}';
    }
  }
}
