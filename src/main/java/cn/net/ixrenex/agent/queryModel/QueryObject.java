/*
 * Fetches one row for a table through the query built by createSwb. It first removes blank
 * criteria, so that a request with nothing to filter on returns an empty object and no SQL runs.
 * Type-41 rules are applied to the row through ResultDeal.execute only when a row was found.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.agent.tools.ResultDeal;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class QueryObject extends QueryAbstract {
    private final Dao dao;
    private final Dao dictDao;

    public QueryObject(Dao dao, Dao dictDao) {
        super(dao, dictDao);
        this.dao = dao;
        this.dictDao = dictDao;
    }

    public JSONObject execute(String tableName, JSONObject queryParam) {
        try {
            if (queryParam == null) return new JSONObject();

            // 去除空值property属性
            Set<String> keys = new HashSet<>(queryParam.keySet());
            for (String key : keys) {
                // getString turns non-string values into text, so any value whose text is blank is
                // dropped. The caller's queryParam is changed in place.
                String paramValue = queryParam.getString(key);
                if (paramValue == null || paramValue.isBlank()) queryParam.remove(key);
            }

            if (queryParam.isEmpty()) return new JSONObject();

            SqlWrapperBuilder swb = createSwb(tableName, queryParam);
            SqlWrapper sw = swb.sqlWrapper();
            JSONObject result = dao.queryJSON(sw.getSql(), sw.getParams().toArray());
            // ResultDeal.execute takes an array, so the row is wrapped in a one-element array.
            // Because the array holds the same object that is returned, changes ResultDeal makes
            // to the element reach the result.
            if (!result.isEmpty()) {
                JSONArray rules = dictDao.queryJSONArray("select ac_table_rules.* from ac_table_rules,ac_table where rule_type in (41) and ac_table_rules.table_id=ac_table.id and ac_table.table_name=?", tableName);

                JSONArray array = new JSONArray();
                array.add(result);
                ResultDeal.execute(array, rules);
            }

            return result;
        } catch (Exception e) {
            // Only the message is kept, so the original exception type and stack trace are lost to
            // callers.
            throw new RuntimeException(e.getMessage());
        }
    }

}
