/*
 * Tests QueryAgent reads, many of them shaped by rows in ac_table_rules. Before each test, rows()
 * empties the tables and inserts three wms_goods rows whose ids are out of insertion order and
 * whose rk_time values sit at the edges of days. ids turns a result array into its ids in order,
 * so each assertion also checks ordering.
 */
package cn.net.ixrenex.agent;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class QueryAgentTest extends AgentTestSupport {

    @BeforeEach
    void rows(){
        // Only the rule rows of the two tables that tests give rules are cleared.
        sql("delete from wms_goods","delete from wms_jh","delete from wms_jh_goods","delete from agent_test_item","delete from sys_dict_item",
                "delete from ac_table_rules where table_id in ('agent_test_item','wms_jh')",
                "insert into wms_goods(id,org_code,item_code,location_code,rk_time) values ('g2','O1','A1','L2','2026-01-01 23:59:59'),"
                        +"('g1','O1','A1','L1','2026-01-02 10:00:00'),('g3','O1','B1','L1','2026-01-03 00:00:00')");
    }

    static List<String> ids(JSONArray rows){
        List<String> ids=new ArrayList<>();
        for(int i=0;i<rows.size();i++){
            ids.add(rows.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    void queryArrayGivesMatchingRowsOrderedByPrimaryKey(){
        // An array value becomes an in-list, and the result still comes back in id order (g3, g2
        // gives g2, g3). An empty array matches nothing.
        assertEquals(List.of("g1","g2"),ids(QueryAgent.queryArray("wms_goods",JSONObject.of("itemCode","A1"))));
        assertEquals(List.of("g2","g3"),ids(QueryAgent.queryArray("wms_goods",JSONObject.of("id",JSONArray.of("g3","g2")))));
        assertEquals(List.of(),ids(QueryAgent.queryArray("wms_goods",JSONObject.of("id",new JSONArray()))));
    }

    @Test
    void queryArrayOrdersByOrderColumn(){
        sql("insert into agent_test_item(id,name) values ('a','x'),('b','z'),('c','y')");
        // The names are x, z and y, so the b, c, a result is descending name order.
        assertEquals(List.of("b","c","a"),ids(QueryAgent.queryArray("agent_test_item",new JSONObject())));
    }

    @Test
    void queryObjectDropsBlankParamsAndTakesDatePairsAsWholeDays(){
        // A blank itemCode yields an empty object rather than a row.
        assertEquals(new JSONObject(),QueryAgent.queryObject("wms_goods",JSONObject.of("itemCode"," ")));
        assertEquals("g1",QueryAgent.queryObject("wms_goods",JSONObject.of("itemCode","A1","locationCode","L1")).getString("id"));
        // The @now value for rkTime matches none of the stored rows.
        assertTrue(QueryAgent.queryObject("wms_goods",JSONObject.of("itemCode","A1","rkTime","@now")).isEmpty());
        // A two-element date array is read as a range covering both whole days. g2, at the last
        // second of the first day, is included, while g3, at midnight of a later day, is not.
        assertEquals(List.of("g1","g2"),ids(QueryAgent.queryArray("wms_goods",JSONObject.of("rkTime",JSONArray.of("2026-01-01","2026-01-02")))));
    }

    @Test
    void rulesAddDefaultsFuzzyMatchesAndConvertResults(){
        sql("insert into agent_test_item(id,name,code,state,tags,nums,items,attrs,created) values "
                        +"('a','red apple','K1','Y','[\"s\",\"t\"]','[1,2]','[{\"n\":1}]','{\"k\":\"v\"}','2026-01-01'),"
                        +"('b','green pear','apple-2','Y',null,null,null,null,'2026-01-01'),('c','apple pie','K3','N',null,null,null,null,'2026-01-01')",
                "insert into ac_table_rules(table_id,rule_type,field_name,ref_column,default_value,result_type) values "
                        +"('agent_test_item',31,'state',null,'Y',null),('agent_test_item',32,'keyword','[\"name\"]',null,null),"
                        +"('agent_test_item',32,'kw','[\"name\",\"code\"]',null,null),('agent_test_item',41,'tags',null,null,'StrArray'),"
                        +"('agent_test_item',41,'nums',null,null,'IntArray'),('agent_test_item',41,'items',null,null,'JSONArray'),"
                        +"('agent_test_item',41,'attrs',null,null,'JSONObject')");
        // Rule type 31 fills state with its default Y when the caller gives none, so c (state N)
        // is left out.
        assertEquals(List.of("a","b"),ids(QueryAgent.queryArray("agent_test_item",new JSONObject())));
        // An explicit state overrides the default.
        assertEquals(List.of("c"),ids(QueryAgent.queryArray("agent_test_item",JSONObject.of("state","N"))));
        // Rule type 32 turns keyword into a fuzzy match on name. c's name also contains apple, but
        // the default state already excludes it.
        assertEquals(List.of("a"),ids(QueryAgent.queryArray("agent_test_item",JSONObject.of("keyword","apple"))));
        // kw searches both name and code, so b matches through its code apple-2.
        assertEquals(List.of("a","b"),ids(QueryAgent.queryArray("agent_test_item",JSONObject.of("kw","apple"))));

        JSONObject a=QueryAgent.queryObject("agent_test_item",JSONObject.of("id","a"));
        // Rule type 41 converts stored JSON text into the named result type: String[], Integer[],
        // JSONArray or JSONObject.
        assertArrayEquals(new String[]{"s","t"},(String[]) a.get("tags"));
        assertArrayEquals(new Integer[]{1,2},(Integer[]) a.get("nums"));
        assertEquals(JSONArray.of(JSONObject.of("n",1)),a.get("items"));
        assertEquals(JSONObject.of("k","v"),a.get("attrs"));

        // With a default of @now on created, none of the stored created values match, so nothing
        // is returned.
        sql("insert into ac_table_rules(table_id,rule_type,field_name,default_value) values ('agent_test_item',31,'created','@now')");
        assertEquals(List.of(),ids(QueryAgent.queryArray("agent_test_item",new JSONObject())));
    }

    @Test
    void deepQueryGivesThePlanWithItsLines(){
        sql("insert into wms_jh(id,org_code,sources) values ('J1','O1','采购')",
                "insert into wms_jh_goods(id,jh_id,item_code,sort_no) values ('l1','J1','A1',2),('l2','J1','B1',1),('l3','J2','A1',0)");
        // Lines are attached as wmsJhGoods, ordered by sort_no (l2 before l1), and J2's line is
        // left out.
        JSONObject plan=QueryAgent.deepQuery("wms_jh",JSONObject.of("id","J1"));
        assertEquals("O1",plan.getString("orgCode"));
        assertEquals(List.of("l2","l1"),ids(plan.getJSONArray("wmsJhGoods")));
        // A plan that does not exist still gets an empty wmsJhGoods array.
        assertEquals(new JSONArray(),QueryAgent.deepQuery("wms_jh",JSONObject.of("id","none")).getJSONArray("wmsJhGoods"));
    }

    @Test
    void linkQueryJoinsLinesToTheirPlan(){
        sql("insert into wms_jh(id,org_code,sources) values ('J1','O1','采购'),('J2','O2','领用出库')",
                "insert into wms_jh_goods(id,jh_id,item_code,sort_no) values ('l1','J1','A1',0),('l2','J1','B1',1),('l3','J2','A1',0)");
        // Conditions reach fields of both tables: itemCode on the lines and orgCode on the plan.
        // Each result line also carries the plan's sources.
        JSONArray lines=QueryAgent.linkQuery("wms_jh","wms_jh_goods",JSONObject.of("itemCode","A1","orgCode","O2"));
        assertEquals(List.of("l3"),ids(lines));
        assertEquals("领用出库",lines.getJSONObject(0).getString("sources"));
        // 单列的模糊查询规则也要带上表别名，否则 id 列有歧义
        sql("insert into ac_table_rules(table_id,rule_type,field_name,ref_column) values ('wms_jh',32,'jhKw','[\"id\"]')");
        assertEquals(List.of("l3"),ids(QueryAgent.linkQuery("wms_jh","wms_jh_goods",JSONObject.of("jhKw","J2"))));
    }

    @Test
    void undescribedOrUnlinkedTablesAreRefused(){
        // A table with no description is refused, and so is a pair of tables with no relation set.
        assertEquals("数据库表【nope】不存在！",assertThrows(RuntimeException.class,()->QueryAgent.queryArray("nope",new JSONObject())).getMessage());
        assertEquals("没有设置表wms_goods,wms_jh_goods的关联关系，不能进行关联查询",
                assertThrows(RuntimeException.class,()->QueryAgent.linkQuery("wms_goods","wms_jh_goods",new JSONObject())).getMessage());
    }

    @Test
    void childrenIdsGivesAllDescendants(){
        // x's parent o is not a row, and y and z are each other's parents, forming a loop.
        sql("insert into agent_test_item(id,parent_id) values ('r',null),('c1','r'),('c2','r'),('g1','c1'),('gg1','g1'),('x','o'),('y','z'),('z','y')");
        // The result includes the given root itself; x is outside the tree.
        assertEquals(Set.of("r","c1","c2","g1","gg1"),new HashSet<>(QueryAgent.childrenIds("agent_test_item",List.of("r"))));
        // The y/z loop must still end; the preemptive timeout turns an endless walk into a
        // failure.
        assertEquals(Set.of("y","z"),new HashSet<>(assertTimeoutPreemptively(Duration.ofSeconds(10),()->QueryAgent.childrenIds("agent_test_item",List.of("y")))));
        // An empty parent list is rejected with an error.
        assertEquals("查询参数【parentIds】不能为空！",assertThrows(RuntimeException.class,()->QueryAgent.childrenIds("agent_test_item",List.of())).getMessage());
    }

    @Test
    void staticDictGivesEnabledItemsOfTheDictionary(){
        sql("insert into sys_dict_item(dict_code,code,label,enable,sort_no) values ('color','r','红','Y',2),('color','g','绿','Y',1),('color','b','蓝','N',0),('size','l','大','Y',0)");
        // Only enabled items of the color dictionary come back, keyed by code with the label as
        // value. The disabled b and the size item are excluded.
        assertEquals(JSONObject.of("g","绿","r","红"),QueryAgent.staticDict("color"));
    }
}
