package cn.net.ixrenex.agent;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class QueryAgentTest extends AgentTestSupport {

    @BeforeEach
    void rows(){
        sql("delete from wms_goods",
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
        assertEquals(List.of("g1","g2"),ids(QueryAgent.queryArray("wms_goods",JSONObject.of("itemCode","A1"))));
        assertEquals(List.of("g2","g3"),ids(QueryAgent.queryArray("wms_goods",JSONObject.of("id",JSONArray.of("g3","g2")))));
    }
}
