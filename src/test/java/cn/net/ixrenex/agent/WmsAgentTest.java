/*
 * Tests WmsAgent postings against two tables: wms_goods, with quantity, price and amount per item
 * and location, and wms_goods_count, with stock, available and locked quantities per item. The
 * tests cover inbound and outbound orders and submitting and rejecting plans. clear empties every
 * table involved before each test. goods and count fetch a single row by key through
 * Dao.queryJSON, which returns an empty object when the row is absent.
 */
package cn.net.ixrenex.agent;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

class WmsAgentTest extends AgentTestSupport {

    @BeforeEach
    void clear(){
        sql("delete from wms_inbound_order","delete from wms_inbound_order_goods","delete from wms_outbound","delete from wms_outbound_goods",
                "delete from wms_goods","delete from wms_goods_count","delete from wms_jh","delete from wms_jh_goods");
    }

    static void assertNum(String expected,BigDecimal actual){
        // compareTo ignores scale, so expected "6" equals an actual 6.000000, which equals would
        // reject.
        assertEquals(0,new BigDecimal(expected).compareTo(actual),expected+" <> "+actual);
    }

    static JSONObject goods(String itemCode,String locationCode){
        return dao.queryJSON("select * from wms_goods where item_code=? and location_code=?",itemCode,locationCode);
    }

    static JSONObject count(String itemCode){
        return dao.queryJSON("select * from wms_goods_count where item_code=?",itemCode);
    }

    @Test
    void inboundPostsEachLineAtTheMovingAveragePrice(){
        sql("insert into wms_goods(id,org_code,item_code,location_code,stock_num,price,amount) values ('s1','O1','A1','L1',1,1,1),('s2','O1','A1','L2',1,1,1)",
                "insert into wms_goods_count(id,org_code,item_code,stock_num,available_num,locked_num) values ('c1','O1','A1',2,2,0)",
                "insert into wms_inbound_order(id,org_code,warehouse_id) values ('R1','O1','W1')",
                "insert into wms_inbound_order_goods(id,rk_id,item_code,location_code,rk_num,amount,sort_no) values "
                        +"('r1','R1','A1','L1',1,1.01,0),('r2','R1','A1','L3',3,null,1),('r3','R1','B1','L1',2,7,2)");
        // For A1: 2 units at amount 2, plus r1's 1 unit at 1.01, gives 3 units worth 3.01. r2 has
        // no amount, so its 3 units are valued at 3.01/3 each, adding 3.01.
        WmsAgent.inbound("R1");

        // A1: 1.01 into L1, then 3 into a new L3 valued at the stock price; 6 at 6.02 in all
        assertNum("2",goods("A1","L1").getBigDecimal("stockNum"));
        assertNum("3",goods("A1","L3").getBigDecimal("stockNum"));
        for(String location:new String[]{"L1","L2","L3"}){
            // Every A1 location, including L2 where the quantity never changed, is repriced to
            // 6.02/6, which is 1.003333 to six places.
            assertNum("1.003333",goods("A1",location).getBigDecimal("price"));
        }
        assertNum("6.02",dao.queryValue("select sum(amount) from wms_goods where item_code='A1'",BigDecimal.class));
        assertNum("6",count("A1").getBigDecimal("stockNum"));
        assertNum("6",count("A1").getBigDecimal("availableNum"));
        // B1: a new item gets a ledger row and a count row
        assertNum("3.5",goods("B1","L1").getBigDecimal("price"));
        assertNum("7",goods("B1","L1").getBigDecimal("amount"));
        assertNum("2",count("B1").getBigDecimal("availableNum"));

        // An unknown order id throws instead of posting nothing.
        assertEquals("入库单不存在！",assertThrows(RuntimeException.class,()->WmsAgent.inbound("none")).getMessage());
    }

    @Test
    void outboundTakesStockAwayAtThePrice(){
        sql("insert into wms_goods(id,org_code,item_code,location_code,stock_num,price,amount) values ('s1','O1','A1','L1',10,2,20)",
                "insert into wms_goods_count(id,org_code,item_code,stock_num,available_num,locked_num) values ('c1','O1','A1',10,10,0)",
                "insert into wms_outbound(id,org_code,warehouse_id) values ('C1','O1','W1')",
                "insert into wms_outbound_goods(id,ck_id,item_code,location_code,rk_num,sort_no) values ('o1','C1','A1','L1',4,0)");
        // 4 of 10 units leave at price 2: the quantity drops to 6 and the amount from 20 to 12,
        // while the price stays 2.
        WmsAgent.outbound("C1");
        JSONObject stock=goods("A1","L1");
        assertNum("6",stock.getBigDecimal("stockNum"));
        assertNum("2",stock.getBigDecimal("price"));
        assertNum("12",stock.getBigDecimal("amount"));
        assertNum("6",count("A1").getBigDecimal("stockNum"));
        assertNum("6",count("A1").getBigDecimal("availableNum"));
    }

    @Test
    void jhSubmitSplitsEachLineAndLocksItsQuantity(){
        sql("insert into wms_goods_count(id,org_code,item_code,stock_num,available_num,locked_num) values ('c1','O1','A1',10,10,0),('c2','O1','B1',2,2,0),('c3','O1','D1',2,2,0)",
                "insert into wms_jh(id,org_code,sources) values ('J1','O1','采购'),('J2','O1','领用出库')",
                "insert into wms_jh_goods(id,jh_id,item_code,req_num,sort_no) values ('j1','J1','A1',4,0),('j2','J1','B1',3,1),('j3','J1','C1',5,2),('j4','J2','D1',3,0)");
        WmsAgent.jhSubmit("J1");
        // Each row is id, ck_num, qg_num. A1 has 10 available and needs 4, so all 4 come from
        // stock. B1 has 2 available and needs 3, so 2 come from stock and 1 is left over. C1 has
        // no count row, so all 5 are left over.
        String[][] split={{"j1","4","0"},{"j2","2","1"},{"j3","0","5"}};
        for(String[] line:split){
            JSONObject item=dao.queryJSON("select * from wms_jh_goods where id=?",line[0]);
            assertNum(line[1],item.getBigDecimal("ckNum"));
            assertNum(line[2],item.getBigDecimal("qgNum"));
        }
        // The full req_num is locked whatever the split, so available can go negative: B1 2-3=-1,
        // and C1 gets a new count row with 0-5=-5.
        assertNum("4",count("A1").getBigDecimal("lockedNum"));
        assertNum("6",count("A1").getBigDecimal("availableNum"));
        assertNum("-1",count("B1").getBigDecimal("availableNum"));
        assertNum("5",count("C1").getBigDecimal("lockedNum"));
        assertNum("-5",count("C1").getBigDecimal("availableNum"));

        // J2 has a different sources value, and D1's shortfall (2 available, 3 required) makes it
        // throw instead of splitting.
        RuntimeException e=assertThrows(RuntimeException.class,()->WmsAgent.jhSubmit("J2"));
        assertTrue(e.getMessage().startsWith("【D1】可申请数量<"),e.getMessage());
        // The failed submit leaves nothing locked.
        assertNum("0",count("D1").getBigDecimal("lockedNum"));
    }

    @Test
    void jhRejectUnlocksTheQuantity(){
        sql("insert into wms_goods_count(id,org_code,item_code,stock_num,available_num,locked_num) values ('c1','O1','A1',10,6,4)",
                "insert into wms_jh(id,org_code,sources) values ('J1','O1','采购')",
                "insert into wms_jh_goods(id,jh_id,item_code,req_num,ck_num,qg_num,sort_no) values ('j1','J1','A1',4,4,0,0)");
        // Rejecting sets ck_num back to null and releases the 4 locked units, bringing available
        // from 6 back to 10.
        WmsAgent.jhReject("J1");
        assertNull(dao.queryValue("select ck_num from wms_jh_goods where id='j1'",BigDecimal.class));
        assertNum("0",count("A1").getBigDecimal("lockedNum"));
        assertNum("10",count("A1").getBigDecimal("availableNum"));
    }
}
