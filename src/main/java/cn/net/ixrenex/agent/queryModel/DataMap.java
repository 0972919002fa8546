/*
 * Fills one field of every record in the "data" array by lookup: it gathers each record's key
 * field, runs the given SQL once with those keys, and writes the matching value into each record
 * in place.
 */
package cn.net.ixrenex.agent.queryModel;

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


    public JSONObject execute(JSONObject param) {
        String sql = param.getString("sql");
        JSONArray data = param.getJSONArray("data");
        String keyField = param.getString("key");
        String valueField = param.getString("value");

        List<String> keyList = new ArrayList<>();
        // Keys are added as they are, so duplicates and nulls are kept.
        for (int i=0; i < data.size(); i++) {
            String key = data.getJSONObject(i).getString(keyField);
            keyList.add(key);
        }

        // When "data" is empty, the query is skipped and an empty array is returned.
        if (!keyList.isEmpty()) {
            // the query yields a key -> value map for the collected keys
            JSONObject json = dao.queryJsonVT(sql, keyList);
            for (int i = 0; i < data.size(); i++) {
                JSONObject item = data.getJSONObject(i);
                // If a key is not in the result map, the value is null, and null is still written
                // to the record.
                String value = json.getString(item.getString(keyField));
                item.put(valueField, value);
            }
        }

        JSONObject rs = new JSONObject();
        rs.put("data", data);
        return rs;
    }
}
