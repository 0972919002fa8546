/*
 * Runs a joined query of a child table with its main table, both described by metadata read
 * through the dictionary Dao. createSwb looks up both tables, their key links, columns, sort
 * settings and filter rules, and turns queryParam into conditions on a SqlWrapperBuilder. execute
 * then runs the built SQL on the data Dao and post-processes the rows with the main table's result
 * rules. Child columns are aliased t1 and main columns t2.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.agent.tools.QueryRules;
import cn.net.ixrenex.agent.tools.ResultDeal;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkQueryArray {

    private final Dao dao;
    private final Dao dictDao;

    public LinkQueryArray(Dao dao,Dao dictDao) {
        this.dao = dao;
        this.dictDao=dictDao;
    }


    public JSONArray execute(String mainTable, String linkTable, JSONObject queryParam){
        try{
            SqlWrapperBuilder swb = createSwb(mainTable, linkTable, queryParam);
            SqlWrapper sw = swb.sqlWrapper();
            JSONArray array = this.dao.queryJSONArray(sw.getSql(), sw.getParams().toArray());
            // Result rules of type 41 are loaded for the main table only and applied to the joined
            // rows in place by ResultDeal.
            JSONArray rules = this.dictDao.queryJSONArray("select ac_table_rules.* from ac_table_rules,ac_table where rule_type in (41) and ac_table_rules.table_id=ac_table.id and ac_table.table_name=?",mainTable);
            ResultDeal.execute(array,rules);
            return array;
        }catch (Exception e){
            // Any failure, including the missing-table and missing-link errors from createSwb,
            // reaches the caller as a RuntimeException carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    private SqlWrapperBuilder createSwb(String mainTableName, String refTableName, JSONObject queryParam){
        JSONObject mainTable = this.dictDao.queryJSON("select * from ac_table where table_name=?", mainTableName);
        if (mainTable==null||mainTable.isEmpty()){
            throw new RuntimeException("数据库表【"+mainTableName+"】不存在！");
        }
        JSONObject refTable = this.dictDao.queryJSON("select * from ac_table where table_name=?", refTableName);
        if (refTable==null||refTable.isEmpty()){
            throw new RuntimeException("数据库表【"+refTableName+"】不存在！");
        }
        // Keys are main-table columns and values child columns, as stored in ac_table_ref for this
        // exact pair of tables.
        Map<String, String> refs = queryTableRefs(mainTable.getString("id"), refTableName);
        if(refs.isEmpty()){
            throw new RuntimeException("没有设置表"+mainTableName+","+refTableName+"的关联关系，不能进行关联查询");
        }
        // Each link becomes t1.child = t2.main, joined with and; e.g. refs {id=order_id} for main
        // orders and child order_item yield order_item t1 join orders t2 on t1.order_id=t2.id.
        String tableName=refTableName+" t1 join "+mainTableName+" t2 on ";
        StringBuilder joinBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : refs.entrySet()) {
            if(joinBuilder.isEmpty()){
                joinBuilder.append("t1.").append(entry.getValue()).append("=").append("t2.").append(entry.getKey());
            }else{
                joinBuilder.append(" and ").append("t1.").append(entry.getValue()).append("=").append("t2.").append(entry.getKey());
            }
        }
        tableName+=joinBuilder;
        StringBuilder selectColumn=new StringBuilder("t1.*");
        List<String> refColumnsList = columnsList(refTable.getString("id"));
        List<String> mainColumnsList = columnsList(mainTable.getString("id"));
        // All child columns come through t1.*, and a main column is added only when the child has
        // no column of the same lower-cased name, so shared names such as id keep the child's
        // value.
        for (String column : mainColumnsList) {
            if(!refColumnsList.contains(column)){
                selectColumn.append(",t2.").append(column);
            }
        }
        StringBuilder orderColumn=new StringBuilder();
        // 主表的排序信息单独处理
        String mainOrderColumn = mainTable.getString("orderColumn");
        if(mainOrderColumn!=null&&!mainOrderColumn.isBlank()){
            // Column names are split on commas without trimming and prefixed as written;
            // main-table sort columns always come before child-table ones.
            String[]columns=mainOrderColumn.split(",");
            for (String column : columns) {
                if(orderColumn.isEmpty()){
                    orderColumn.append("t2.").append(column);
                }else{
                    orderColumn.append(",t2.").append(column);
                }
            }
        }
        String refOrderColumn = refTable.getString("orderColumn");
        if(refOrderColumn!=null&&!refOrderColumn.isBlank()){
            String[]columns=refOrderColumn.split(",");
            for (String column : columns) {
                if(orderColumn.isEmpty()){
                    orderColumn.append("t1.").append(column);
                }else {
                    orderColumn.append(",t1.").append(column);
                }
            }
        }

        SqlWrapperBuilder swb=new SqlWrapperBuilder(tableName);
        swb.selectColumn(selectColumn.toString());
        JSONArray refRules = this.dictDao.queryJSONArray("select * from ac_table_rules where rule_type = 32 and table_id=?", refTable.getString("id"));
        // Type-32 rules for each table are applied with that table's alias before its plain column
        // filters.
        QueryRules.preHandle(refRules,queryParam,swb,"t1");
        JSONArray refColumnsArray = columnsMsg(refTable.getString("id"));
        int refSize = refColumnsArray.size();
        for(int i=0;i<refSize;i++){
            JSONObject column = refColumnsArray.getJSONObject(i);
            String fieldName=column.getString("fieldName");
            String columnName=column.getString("columnName");
            // Used only when neither table has orderColumn set; because child columns are scanned
            // first, t1.sort_no wins over t2.sort_no when both tables have one.
            if(orderColumn.isEmpty()&&columnName.equals("sort_no")){
                orderColumn.append("t1.sort_no");
            }
            Object value=null;
            if(queryParam.containsKey(fieldName)){
                value=queryParam.get(fieldName);
                // Removing the matched key mutates the caller's queryParam and keeps a field
                // shared by both tables from being filtered a second time on the main table.
                queryParam.remove(fieldName);
            }
            if(value==null||value.equals("")){
                continue;
            }
            // A List becomes an IN condition. A String is trimmed and matched by equality, and
            // @now or @now() in any letter case is replaced by the current LocalDateTime. Any
            // other type is matched as is, and null or an empty string adds no condition.
            if(value instanceof List<?> valueList){
                swb.in("t1."+columnName,valueList);
            }else if(value instanceof String strValue){
                if("@now".equalsIgnoreCase(strValue.trim())||"@now()".equalsIgnoreCase(strValue.trim())){
                    swb.eq("t1."+columnName,LocalDateTime.now());
                }else{
                    swb.eq("t1."+columnName,strValue.trim());
                }
            }else {
                swb.eq("t1."+columnName,value);
            }
        }
        JSONArray mainRules = this.dictDao.queryJSONArray("select * from ac_table_rules where rule_type = 32 and table_id=?", mainTable.getString("id"));
        // Called after the child loop, so the main table's rules are handed queryParam without the
        // keys the child columns consumed.
        QueryRules.preHandle(mainRules,queryParam,swb,"t2");
        JSONArray mainColumnsArray = columnsMsg(mainTable.getString("id"));
        int mainSize = mainColumnsArray.size();
        for(int i=0;i<mainSize;i++){
            JSONObject column = mainColumnsArray.getJSONObject(i);
            String fieldName=column.getString("fieldName");
            String columnName=column.getString("columnName");
            if(orderColumn.isEmpty()&&columnName.equals("sort_no")){
                orderColumn.append("t2.sort_no");
            }
            Object value=null;
            if(queryParam.containsKey(fieldName)){
                value=queryParam.get(fieldName);
                queryParam.remove(fieldName);
            }
            if(value==null||value.equals("")){
                continue;
            }
            if(value instanceof List<?> valueList){
                swb.in("t2."+columnName,valueList);
            }else if(value instanceof String strValue){
                if("@now".equalsIgnoreCase(strValue.trim())||"@now()".equalsIgnoreCase(strValue.trim())){
                    swb.eq("t2."+columnName,LocalDateTime.now());
                }else{
                    swb.eq("t2."+columnName,strValue.trim());
                }
            }else {
                swb.eq("t2."+columnName,value);
            }
        }
        swb.orderBy(orderColumn.toString());
        return swb;
    }


    /**
     * 查询对应子表的关联条件 返回的值 key为主表属性，value为子表属性
     */
    private Map<String,String> queryTableRefs(String tableId, String childrenTable){
        // When two rows share a pkField, the later one replaces the earlier in the map.
        JSONArray childrenTables = this.dictDao.queryJSONArray("select * from ac_table_ref where table_id=? and fk_table=?", tableId,childrenTable);
        Map<String, String> refs = new HashMap<>();
        int size = childrenTables.size();
        for(int i=0;i<size;i++){
            JSONObject refTable = childrenTables.getJSONObject(i);
            refs.put(refTable.getString("pkField"),refTable.getString("fkField"));
        }
        return refs;
    }

    private JSONArray columnsMsg(String tableId){
        String selectSql="select * from ac_table_fields where table_id=?";
        JSONArray columns = this.dictDao.queryJSONArray(selectSql,tableId);
        int cols = columns.size();
        for(int col=0;col<cols;col++){
            JSONObject json = columns.getJSONObject(col);
            // Adds the lower-cased columnName and its field form fieldName to each row, which
            // createSwb uses to match queryParam keys.
            String columnName = json.getString("name").toLowerCase();
            String fieldName = FieldColumnTools.columnToField(columnName);
            json.put("columnName",columnName);
            json.put("fieldName",fieldName);
        }
        return columns;
    }

    private List<String> columnsList(String tableId){
        String selectSql="select name from ac_table_fields where table_id=?";
        JSONArray columns = this.dictDao.queryJSONArray(selectSql,tableId);
        List<String>columnList=new ArrayList<>();
        int cols = columns.size();
        for(int col=0;col<cols;col++){
            JSONObject json = columns.getJSONObject(col);
            String columnName = json.getString("name").toLowerCase().trim();
            columnList.add(columnName);
        }
        return columnList;
    }




}
