/*
 * Posts an outbound order to the stock ledgers by treating each goods line as an inbound with
 * negated quantity and amount. For each line it gathers the wms_goods rows with the same org, item
 * and batch and totals their amount and stock. From the totals after the outbound it gets a new
 * unit price. It then rewrites those rows so their amounts add up to the new total, giving the row
 * at the line's location the reduced quantity. If no row is at that location, it inserts one
 * carrying the negative quantity. Last, it lowers stock_num and available_num in wms_goods_count,
 * inserting a summary row when none exists.
 */
package cn.net.ixrenex.agent.wms;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.maths.FinanceTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class OutboundAgent {
    private final Dao dao;

    public OutboundAgent(Dao dao){
        this.dao=dao;
    }

    public void execute(String ckId){
        JSONObject order=dao.queryJSON("select * from wms_outbound where id=?",ckId);
        if(order==null || order.isEmpty()){
            throw new RuntimeException("入库单不存在！");
        }
        JSONArray goods=dao.queryJSONArray("select * from wms_outbound_goods where ck_id=?",ckId);

        String orgCode=order.getString("orgCode");
        String warehouseId=order.getString("warehouseId");
        for (int i=0; i<goods.size(); i++){
            JSONObject item=goods.getJSONObject(i);
            String batchNo=item.getString("batchNo");
            String itemCode=item.getString("itemCode");
            String locationCode=item.getString("locationCode");
            JSONArray stockGoods;
            // A blank batch matches rows whose batch_no is null or empty; otherwise only an exact
            // batch match counts.
            if(batchNo==null || batchNo.isBlank()){
                stockGoods=dao.queryJSONArray("select * from wms_goods where org_code=? and item_code=? and (batch_no is null or batch_no='')",orgCode,itemCode);
            }else {
                stockGoods=dao.queryJSONArray("select * from wms_goods where org_code=? and item_code=? and batch_no=?",orgCode,itemCode,batchNo);
            }

            BigDecimal stockPrice=BigDecimal.ZERO;
            BigDecimal stockAmount=BigDecimal.ZERO;
            BigDecimal stockNum=BigDecimal.ZERO;
            for (int j=0; j<stockGoods.size(); j++){
                JSONObject stockItem=stockGoods.getJSONObject(j);
                // Only the first row's price is kept; it costs the line below when the line
                // carries no amount.
                if(j==0){
                    stockPrice=stockItem.getBigDecimal("price");
                    if(stockPrice==null){
                        stockPrice=BigDecimal.ZERO;
                    }
                }
                stockAmount=stockAmount.add(stockItem.getBigDecimal("amount"));
                stockNum=stockNum.add(stockItem.getBigDecimal("stockNum"));
            }

            // 出库数量和金额取负值，按入库同样的方式计入库存
            BigDecimal rkAmount= item.getBigDecimal("amount")==null?BigDecimal.ZERO:item.getBigDecimal("amount").negate();
            // The line's quantity is read from rkNum and negated, so all later arithmetic is the
            // inbound path with a negative quantity.
            BigDecimal rkNum=item.getBigDecimal("rkNum").negate();
            // A zero or missing amount is replaced by FinanceTools.calcAmount of the first row's
            // price and the negated quantity.
            if(rkAmount.compareTo(BigDecimal.ZERO)==0){
                rkAmount=FinanceTools.calcAmount(stockPrice,rkNum);
            }

            // Example: stock of 10 with amount 100 and a line of 4 with amount 40 gives newAmount
            // 60 and newNum 6; calcPrice turns these into newPrice.
            BigDecimal newAmount=stockAmount.add(rkAmount);
            BigDecimal newNum=stockNum.add(rkNum);
            BigDecimal newPrice=FinanceTools.calcPrice(newAmount,newNum);

            // 分摊金额，主要是为了避免精度损失，最后一笔库存的价格将取决于其下限的数量和总金额算出来的单价
            BigDecimal unamortizedAmount=newAmount;

            // 本线程内标，如果未有相同储位，就要新增一条
            boolean hasSameLocation=false;
            for (int j=0; j<stockGoods.size(); j++){
                JSONObject stockItem=stockGoods.getJSONObject(j);
                String stockId=stockItem.getString("id");
                String stockLocationCode=stockItem.getString("locationCode");
                BigDecimal stockItemNum=stockItem.getBigDecimal("stockNum");
                // The row at the outbound location receives the quantity change and is revalued at
                // newPrice on its new quantity.
                if(locationCode.equals(stockLocationCode)){
                    hasSameLocation=true;
                    stockItemNum=stockItemNum.add(rkNum);

                    BigDecimal stockItemAmount=FinanceTools.calcAmount(newPrice,stockItemNum);
                    // A row's amount is capped at what remains. The last row takes the whole
                    // remainder, so rounding leftovers land there.
                    if(unamortizedAmount.compareTo(stockItemAmount)<0 || j==stockGoods.size()-1){
                        stockItemAmount=unamortizedAmount;
                    }

                    dao.executeUpdate("update wms_goods set amount=?,price=?,stock_num=?,rk_time=?,update_time=? where id=?",stockItemAmount, newPrice,stockItemNum,LocalDateTime.now(),LocalDateTime.now(),stockId);
                    unamortizedAmount=unamortizedAmount.subtract(stockItemAmount);
                }else {
                    // 已有的其他储位只需要更新价格和金额就可以了
                    if(stockItemNum.compareTo(BigDecimal.ZERO)>0){
                        BigDecimal stockItemAmount=FinanceTools.calcAmount(newPrice,stockItem.getBigDecimal("stockNum"));
                        // The last row takes the remainder only if the location row was already
                        // found. Otherwise the remainder is left for the row inserted below.
                        if(unamortizedAmount.compareTo(stockItemAmount)<0 || (j==stockGoods.size()-1 && hasSameLocation)){
                            stockItemAmount=unamortizedAmount;
                        }
                        dao.executeUpdate("update wms_goods set amount=?,price=?,update_time=? where id=?",stockItemAmount,newPrice,LocalDateTime.now(),stockId);
                        unamortizedAmount=unamortizedAmount.subtract(stockItemAmount);
                    }
                }
            }

            if(!hasSameLocation){ // 所有储位都无此物料的情况下，需要新增一条台账
                JSONObject itemGoods=new JSONObject();
                itemGoods.put("id", IdWorker.ulid());
                itemGoods.put("orgCode",orgCode);
                itemGoods.put("warehouseId",warehouseId);
                itemGoods.put("locationCode",locationCode);
                itemGoods.put("itemCode",itemCode);
                itemGoods.put("batchNo",batchNo);
                itemGoods.put("stockNum",rkNum);
                itemGoods.put("price",newPrice);
                // The new row takes whatever amount was not handed out to existing rows.
                itemGoods.put("amount",unamortizedAmount);
                itemGoods.put("reuse","N");
                itemGoods.put("rkTime",LocalDateTime.now());
                itemGoods.put("createTime",LocalDateTime.now());
                itemGoods.put("updateTime",LocalDateTime.now());

                dao.createJSON(itemGoods,"wms_goods");
            }

            // 最后一步，更新物料汇总库存表
            int updateNum=dao.executeUpdate("update wms_goods_count set stock_num=stock_num+?,available_num=available_num+? where item_code=? and org_code=?",rkNum,rkNum,itemCode,orgCode);
            // With no summary row, one is created holding the negative quantity as both stock and
            // available.
            if(updateNum==0){
                JSONObject goodsSummary=new JSONObject();
                goodsSummary.put("id",IdWorker.ulid());
                goodsSummary.put("itemCode",itemCode);
                goodsSummary.put("stockNum",rkNum);
                goodsSummary.put("availableNum",rkNum);
                goodsSummary.put("lockedNum",0);
                goodsSummary.put("safetyNum",0);
                goodsSummary.put("reuseNum",0);
                goodsSummary.put("orgCode",orgCode);

                dao.createJSON(goodsSummary,"wms_goods_count");
            }
        }
    }
}
