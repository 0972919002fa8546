/*
 * Fills a label field on each object of a JSON array from a single dictionary query keyed by the
 * objects' key values.
 */
package cn.net.ixrenex.agent.dataSaveModel;

import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DataMap {

    private final Dao dao;


    public DataMap(Dao dao) {
        this.dao = dao;
    }

    /**
     * Collects every item's keyField value as query parameters, reads the returned object as a
     * key-to-label map, and sets labelField to null where a key has no entry; an empty array skips
     * the query.
     */
    public void execute(JSONArray data,String dictSql,String keyField,String labelField){
        List<String> keyList=new ArrayList<>();
        for(int i=0;i<data.size();i++){
            String key=data.getJSONObject(i).getString(keyField);
            keyList.add(key);
        }
        if(!keyList.isEmpty()){
            JSONObject json = this.dao.queryJsonVT(dictSql, keyList);
            for(int i=0;i<data.size();i++){
                JSONObject item=data.getJSONObject(i);
                String value=json.getString(item.getString(keyField));
                item.put(labelField,value);
            }
        }
    }


}
