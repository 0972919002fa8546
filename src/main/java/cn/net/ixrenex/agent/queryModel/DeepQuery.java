/*
 * Loads one record of a table together with its child tables. The main row comes from QueryObject,
 * the parent-child column links from ac_table and ac_table_ref through dictDao, and each child
 * list from QueryArray filtered by the main row's values. Each list is stored on the main object
 * under the child table name converted by columnToField.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Set;

/**
 * 查询主子结构的数据
 */
public class DeepQuery {


    private final QueryObject queryObject;
    private final QueryArray queryArray;
    private final Dao dictDao;

    public DeepQuery(Dao dao,Dao dictDao) {
        this.dictDao=dictDao;
        this.queryObject = new QueryObject(dao,dictDao);
        this.queryArray = new QueryArray(dao,dictDao);
    }


    public JSONObject execute(String tableName, JSONObject queryParam){
        JSONObject mainJson =queryObject.execute(tableName,queryParam);
        // Link rows are grouped into refTableJson as child table to {main column: child column};
        // for example rows (id, order_item, order_id) and (code, order_item, order_code) give
        // {"order_item":{"id":"order_id","code":"order_code"}}.
        String sql="select t2.pk_field,fk_table,fk_field from ac_table t1,ac_table_ref t2 where t1.id=t2.table_id and t1.table_name=?";
        JSONArray refTablesField = this.dictDao.queryJSONArray(sql, tableName);
        JSONObject refTableJson=new JSONObject();
        for(int i=0;i<refTablesField.size();i++){
            JSONObject refField = refTablesField.getJSONObject(i);
            String fkTable=refField.getString("fkTable").toLowerCase();
            String pkField=refField.getString("pkField").toLowerCase();
            String fkField=refField.getString("fkField").toLowerCase();
            if(refTableJson.containsKey(fkTable)){
                refTableJson.getJSONObject(fkTable).put(pkField,fkField);
            }else{
                JSONObject fkFieldJson=new JSONObject();
                fkFieldJson.put(pkField,fkField);
                refTableJson.put(fkTable,fkFieldJson);
            }
        }
        // With no main row, every child key still gets an empty array, so the result has the same
        // keys as a found record.
        if (mainJson.isEmpty()){
            Set<String> keys=refTableJson.keySet();
            for (String key : keys) {
                String refField = FieldColumnTools.columnToField(key);
                mainJson.put(refField, new JSONArray());
            }
        }else{
            Set<String> keys=refTableJson.keySet();
            for (String refTable : keys) {
                JSONObject refQueryParam=new JSONObject();
                JSONObject refFieldJson = refTableJson.getJSONObject(refTable);
                // Each link becomes one filter: the child column in field form takes the main
                // row's value of the linked column, or null if that value is absent.
                refFieldJson.forEach((k,v)->{
                    String paramKey=FieldColumnTools.columnToField(v.toString());
                    String paramValue =mainJson.getString(FieldColumnTools.columnToField(k));
                    refQueryParam.put(paramKey,paramValue);
                });
                JSONArray refArray = queryArray.execute(refTable, refQueryParam);
                String refField = FieldColumnTools.columnToField(refTable);
                mainJson.put(refField, refArray);
            }
        }
        return mainJson;
    }


}
