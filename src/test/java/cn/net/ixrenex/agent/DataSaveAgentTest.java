/*
 * Tests DataSaveAgent on the shared database: saving a plan together with its nested wmsJhGoods
 * lines into wms_jh and wms_jh_goods, and dataMap, which fills a label field on each item from a
 * value/text query.
 */
package cn.net.ixrenex.agent;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DataSaveAgentTest extends AgentTestSupport {

    @Test
    void deepSaveCreatesThenUpdatesAPlanWithItsLines(){
        JSONObject plan=JSONObject.of("orgCode","O1","sources","采购","wmsJhGoods",
                JSONArray.of(JSONObject.of("itemCode","A1","reqNum",1),JSONObject.of("itemCode","B1","reqNum",2)));
        // deepSave writes the generated id back into the plan object, and the test reads it from
        // there.
        DataSaveAgent.deepSave("wms_jh",plan);
        String id=plan.getString("id");
        assertEquals(26,id.length());
        JSONArray lines=dao.queryJSONArray("select * from wms_jh_goods where jh_id=? order by sort_no",id);
        assertEquals("A1",lines.getJSONObject(0).getString("itemCode"));
        assertEquals("B1",lines.getJSONObject(1).getString("itemCode"));
        // The second line gets sortNo 1, so sort numbers follow array position starting at 0.
        assertEquals(1,lines.getJSONObject(1).getIntValue("sortNo"));
        String a1=lines.getJSONObject(0).getString("id");
        assertEquals(26,a1.length());

        // A plan with an id is updated. The line carrying a1 is updated in place and the line
        // without an id is inserted. B1 is left out of the array, which is why only two lines
        // remain afterwards.
        DataSaveAgent.deepSave("wms_jh",JSONObject.of("id",id,"orgCode","O2","sources","采购","wmsJhGoods",
                JSONArray.of(JSONObject.of("id",a1,"itemCode","A1","reqNum",5),JSONObject.of("itemCode","C1","reqNum",3))));
        assertEquals("O2",dao.queryValue("select org_code from wms_jh where id=?",String.class,id));
        lines=dao.queryJSONArray("select * from wms_jh_goods where jh_id=? order by sort_no",id);
        assertEquals(2,lines.size());
        assertEquals(a1,lines.getJSONObject(0).getString("id"));
        assertEquals(5,lines.getJSONObject(0).getIntValue("reqNum"));
        assertEquals("C1",lines.getJSONObject(1).getString("itemCode"));

        // An empty line array removes every line of the plan.
        DataSaveAgent.deepSave("wms_jh",JSONObject.of("id",id,"wmsJhGoods",new JSONArray()));
        assertEquals(0,dao.queryJSONArray("select * from wms_jh_goods where jh_id=?",id).size());
    }

    @Test
    void dataMapGivesEachItemItsLabel(){
        sql("delete from sys_dict_item","insert into sys_dict_item(dict_code,code,label,enable,sort_no) values ('unit','kg','千克','Y',0),('unit','m','米','Y',1)");
        JSONArray items=JSONArray.of(JSONObject.of("unit","kg"),JSONObject.of("unit","m"),JSONObject.of("unit","x"));
        // The "in (?)" receives the items' unit values. Matching labels are written to unitName,
        // and "x", which has no dictionary row, gets null.
        DataSaveAgent.dataMap(items,"select code value,label text from sys_dict_item where dict_code='unit' and code in (?)","unit","unitName");
        assertEquals("千克",items.getJSONObject(0).getString("unitName"));
        assertEquals("米",items.getJSONObject(1).getString("unitName"));
        assertNull(items.getJSONObject(2).getString("unitName"));
    }
}
