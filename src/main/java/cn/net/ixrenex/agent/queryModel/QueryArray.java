/*
 * Runs the query built by createSwb on the business Dao and returns every matching row. The
 * table's type-41 rules, found by joining ac_table_rules to ac_table on the table name, are then
 * applied through ResultDeal.execute.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.agent.tools.ResultDeal;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class QueryArray extends QueryAbstract {
    private final Dao dao;
    private final Dao dictDao;

    public QueryArray(Dao dao, Dao dictDao) {
        super(dao, dictDao);
        this.dao = dao;
        this.dictDao = dictDao;
    }

    public JSONArray execute(String tableName, JSONObject queryParam) {
        try {
            SqlWrapperBuilder swb = createSwb(tableName, queryParam);
            SqlWrapper sw = swb.sqlWrapper();
            // The parameter list is passed as an array in the same order as the placeholders in
            // the SQL.
            JSONArray array = dao.queryJSONArray(sw.getSql(), sw.getParams().toArray());

            JSONArray rules = dictDao.queryJSONArray("select ac_table_rules.* from ac_table_rules,ac_table where rule_type in (41) and ac_table_rules.table_id=ac_table.id and ac_table.table_name=?", tableName);

            ResultDeal.execute(array, rules);

            return array;
        } catch (Exception e) {
            // Only the message survives, so the original exception type and stack trace are lost
            // to callers.
            throw new RuntimeException(e.getMessage());
        }
    }
}
