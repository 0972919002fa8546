/*
 * Reserves stock for a wms_jh request and releases it again. jhSubmit first checks requested
 * quantities against available_num in wms_goods_count, but only when the request's sources is
 * "领用出库". It then splits each goods line's reqNum into ckNum, the part covered by available stock,
 * and qgNum, the shortfall, and stores both on the line. It also moves the full reqNum from
 * available_num to locked_num. jhReject moves the same reqNum values back and clears ck_num and
 * qg_num, so it undoes a submit only while the lines' reqNum are unchanged.
 */
package cn.net.ixrenex.agent.wms;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MrpAgent {
    private final Dao dao;

    public MrpAgent(Dao dao){
        this.dao=dao;
    }

    /**
     * Throws if a line asks for more than is available. A line that has an id is checked only on
     * its increase over its stored ck_num+qg_num. Example: reqNum 10, available 4, stored 8 gives
     * decNum 2, which passes; stored 5 gives decNum 5, which throws.
     */
    private void lyckValidate(String orgCode, JSONArray goods){
        List<String> itemCodes=new ArrayList<>();
        for (int i=0; i<goods.size(); i++){
            String itemCode=goods.getJSONObject(i).getString("itemCode");
            itemCodes.add(itemCode);
        }

        // The query pairs item_code as value with available_num as text, and the result is read as
        // an object keyed by item code.
        JSONObject availableNum=dao.queryJsonVT("select item_code value,available_num text from wms_goods_count where org_code=? and item_code in (?)",orgCode,itemCodes);
        for (int i=0; i<goods.size(); i++){
            JSONObject item=goods.getJSONObject(i);
            String goodsId=item.getString("id");
            String itemCode=item.getString("itemCode");
            BigDecimal reqNum=item.getBigDecimal("reqNum");
            // An item with no summary row counts as having zero available.
            BigDecimal kucunNum=availableNum.getBigDecimal(itemCode)==null?BigDecimal.ZERO:availableNum.getBigDecimal(itemCode);
            if(reqNum.compareTo(kucunNum)>0){
                // A line without an id has no earlier allocation to offset, so the plain excess is
                // fatal.
                if(goodsId==null || goodsId.isBlank()){
                    throw new RuntimeException("【"+itemCode+"】可申请数量<"+reqNum.toPlainString()+",不能进行领用出库申请！");
                }else{
                    // ifnull keeps the sum defined when only one of the two columns was ever set;
                    // jhReject nulls both.
                    BigDecimal preNum=dao.queryValue("select ifnull(ck_num,0)+ifnull(qg_num,0) from wms_jh_goods where id=?", BigDecimal.class,goodsId);
                    BigDecimal decNum=reqNum.subtract(preNum);
                    if(decNum.compareTo(kucunNum)>0){
                        throw new RuntimeException("【"+itemCode+"】可申请数量<"+reqNum.toPlainString()+",不能进行领用出库申请！");
                    }
                }
            }
        }
    }

    public void jhSubmit(String jhId){
        JSONObject data=dao.queryJSON("select * from wms_jh where id=?",jhId);
        JSONArray goods=dao.queryJSONArray("select * from wms_jh_goods where jh_id=?",jhId);
        String orgCode=data.getString("orgCode");
        String sources=data.getString("sources");
        // Other sources skip validation and may request more than is available; the excess becomes
        // qgNum below.
        if(sources.equals("领用出库")){
            lyckValidate(orgCode,goods);
        }

        List<String> itemCodes=new ArrayList<>();
        for (int i=0; i<goods.size(); i++){
            String itemCode=goods.getJSONObject(i).getString("itemCode");
            itemCodes.add(itemCode);
        }
        // Read after validation because the split below needs current availability for every item.
        JSONObject kcNumAll=dao.queryJsonVT("select item_code value,available_num text from wms_goods_count where org_code=? and item_code in (?)",orgCode,itemCodes);
        for (int i=0; i<goods.size(); i++){
            JSONObject item=goods.getJSONObject(i);
            String itemCode=item.getString("itemCode");
            BigDecimal reqNum=item.getBigDecimal("reqNum");
            BigDecimal kcNum=kcNumAll.getBigDecimal(itemCode);
            // available_num can already be negative from earlier over-locking (see the insert
            // below); clamping to zero keeps ckNum from going negative.
            if(kcNum==null || kcNum.compareTo(BigDecimal.ZERO)<0){
                kcNum=BigDecimal.ZERO;
            }
            // Example: reqNum 10 with kcNum 12 gives ckNum 10, qgNum 0; with kcNum 6 it gives
            // ckNum 6, qgNum 4.
            if(kcNum.compareTo(reqNum)>=0){
                item.put("ckNum",reqNum);
                item.put("qgNum",BigDecimal.ZERO);
            }else{
                item.put("ckNum",kcNum);
                item.put("qgNum",reqNum.subtract(kcNum));
            }
            dao.executeUpdate("update wms_jh_goods set ck_num=?,qg_num=? where id=?",item.get("ckNum"),item.get("qgNum"),item.getString("id"));

            // The full reqNum is locked, not just ckNum, so available_num can drop below zero.
            int updateNum=dao.executeUpdate("update wms_goods_count set locked_num=locked_num+?,available_num=available_num-? where org_code=? and item_code=?",reqNum,reqNum,orgCode,itemCode);
            // With no summary row, the inserted row holds what the update would have produced
            // starting from zero: locked reqNum, available -reqNum.
            if(updateNum==0){
                JSONObject kucun=new JSONObject();
                kucun.put("id", IdWorker.ulid());
                kucun.put("itemCode",itemCode);
                kucun.put("stockNum",0);
                kucun.put("lockedNum",reqNum);
                kucun.put("availableNum",reqNum.negate());
                kucun.put("reuseNum",0);
                kucun.put("safetyNum",0);
                kucun.put("orgCode",orgCode);
                dao.createJSON(kucun,"wms_goods_count");
            }
        }
    }

    /**
     * Reverses jhSubmit's counter moves line by line using each line's current reqNum.
     */
    public void jhReject(String jhId){
        JSONObject data=dao.queryJSON("select * from wms_jh where id=?",jhId);
        JSONArray goods=dao.queryJSONArray("select * from wms_jh_goods where jh_id=?",jhId);
        String orgCode=data.getString("orgCode");
        for (int i=0; i<goods.size(); i++){
            JSONObject item=goods.getJSONObject(i);
            String itemCode=item.getString("itemCode");
            BigDecimal reqNum=item.getBigDecimal("reqNum");

            dao.executeUpdate("update wms_goods_count set locked_num=locked_num-?,available_num=available_num+? where org_code=? and item_code=?",reqNum,reqNum,orgCode,itemCode);
        }
        // Nulling both columns makes lyckValidate's stored total zero on the next submit.
        dao.executeUpdate("update wms_jh_goods set ck_num=null,qg_num=null where jh_id=?",jhId);
    }
}
