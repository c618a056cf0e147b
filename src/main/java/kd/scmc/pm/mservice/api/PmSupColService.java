/*
 * Declares a purchase-side service contract whose methods take bill ids, bill lists or parameter
 * maps and report their outcome as a boolean, a result map or a list of maps; the status-update
 * methods at the end are marked deprecated.
 */
package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

public interface PmSupColService {

  boolean cancelPurOrder(List orderList);

  /**
   * Ids arrive grouped under string keys, and the outcome comes back as a map rather than a flag.
   */
  Map<String, Object> deleteReceiptNotice(Map<String, List<Long>> noticeIds);

  Map<String, Object> deletePurAcceptBill(Map<String, List<Long>> acceptIds);

  boolean updatePmBillStatus(Map<String, Object> bill);

  List<Map<String, Object>> getPurOrderSelects(List<Map<String, Object>> returnValue);

  Map<String, Object> purOrderPushPayApply(Map<String, Object> param);
  
  Boolean updatePmApplyChangeStatus(Map<String, Object> param);
  
  Map<String, Object> purApplyPushOrder(Map<String, Object> param);

  @Deprecated
  boolean isSuppColla(Long supplierId);

  @Deprecated
  boolean upApplyQuiryStatus(Map<String, Object> map);

  @Deprecated
  boolean upApplyBidStatus(Map<String, Object> map);

  @Deprecated
  boolean upOrderConfirmStatus(Map<String, Object> map);

  @Deprecated
  boolean upChangeConfirmStatus(Map<String, Object> map);

  @Deprecated
  boolean upRefundConfirmStatus(Map<String, Object> map);

  @Deprecated
  boolean upLogisticsStatus(Map<String, Object> map);

  @Deprecated
  boolean upPayStatus(Map<String, Object> map);

  @Deprecated
  boolean upOrderStatus(Map<String, Object> map);
  
  
}
