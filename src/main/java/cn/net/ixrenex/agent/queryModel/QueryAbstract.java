/*
 * Builds a SqlWrapperBuilder for one table from configuration rows read through dictDao. The
 * ac_table row supplies the select and order columns, and ac_table_rules rows of type 31 and 32 go
 * to QueryRules.preHandle. The ac_table_fields rows decide which queryParam keys become WHERE
 * conditions. Subclasses call createSwb, take its sqlWrapper() and run that SQL on their own
 * business Dao.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.agent.tools.QueryRules;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class QueryAbstract {
    private final Dao dao;
    private final Dao dictDao;

    public QueryAbstract(Dao dao, Dao dictDao) {
        this.dao = dao;
        this.dictDao = dictDao;
    }

    protected SqlWrapperBuilder createSwb(String tableName, JSONObject queryParam) {
        // 获取后台配置表信息
        JSONObject tableJson = dictDao.queryJSON("select * from ac_table where table_name=?", tableName);
        if (tableJson == null || tableJson.isEmpty()) throw new RuntimeException("数据库表【" + tableName + "】不存在！");

        /*
        - 查询时：31、默认值规则 32、模糊查询数据列规则
         */
        JSONArray rules = dictDao.queryJSONArray("select * from ac_table_rules where rule_type in (31,32) and table_id=?", tableJson.getString("id"));

        String orderColumn = null;
        String selectColumn = "*";
        if (!tableJson.isEmpty()) {
            orderColumn = tableJson.getString("orderColumn");
            selectColumn = tableJson.getString("selectColumn");
        }

        // 构建基础SWB语句
        SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
        swb.selectColumn(selectColumn);

        // 默认规则、模糊匹配规则处理
        QueryRules.preHandle(rules, queryParam, swb, null);

        // 获取数据列信息；并构建查询条件
        JSONArray columnsArray = columnsMsg(tableJson.getString("id"));
        int size = columnsArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject column = columnsArray.getJSONObject(i);
            String fieldName = column.getString("fieldName");
            String columnName = column.getString("columnName");
            // This runs before the empty-value skip, so a sort_no column becomes the default order
            // even when it has no query value, but only when the table configuration set no order
            // column.
            if (columnName.toLowerCase().trim().equals("sort_no") && (orderColumn == null || orderColumn.isBlank()))
                orderColumn = "sort_no";

            // 处理查询参数信息 加入查询条件
            Object value = null;
            if (queryParam.containsKey(fieldName)) {
                value = queryParam.get(fieldName);
            }
            // A missing key, a null and an empty string all add no condition for this column.
            if (value == null || "".equals(value)) {
                continue;
            }


            if (value instanceof List<?> listValue) {
                String columnType = column.getString("type");
                // Two strings of 10 characters in yyyy-MM-dd form become an inclusive range from
                // the first day at 00:00:00.000 to the second day at 23:59:59.999. A pair of any
                // other length goes to IN with the raw values, and so does any non-DATETIME list
                // or any list whose size is not 2.
                if ("DATETIME".equals(columnType) && listValue.size() == 2) {
                    String startStrValue = listValue.get(0).toString();
                    String endStrValue = listValue.get(1).toString();
                    if (startStrValue.length() == 10 && endStrValue.length() == 10) {
                        // 定义日期时间格式
                        LocalDateTime startTime = LocalDate.parse(startStrValue, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay(); // 当天 00:00:00.000
                        // The start of the following day minus 1,000,000 nanoseconds (1 ms) gives
                        // the last millisecond of the end day.
                        LocalDateTime endTime = LocalDate.parse(endStrValue, DateTimeFormatter.ofPattern("yyyy-MM-dd")).plusDays(1).atStartOfDay().minusNanos(1000000); // 当天 23:59:59.999

                        swb.between(columnName, startTime, endTime);
                    } else {
                        swb.in(columnName, listValue);
                    }
                } else {
                    swb.in(columnName, listValue);
                }
            } else if (value instanceof String strValue) {
                // Matching is case-insensitive after trimming, so " @NOW() " also compares the
                // column with the time at which the query is built.
                if ("@now".equalsIgnoreCase(strValue.trim()) || "@now()".equalsIgnoreCase(strValue.trim())) {
                    swb.eq(columnName, LocalDateTime.now());
                } else {
                    swb.eq(columnName, strValue.trim());
                }
            } else {
                swb.eq(columnName, value);
            }
        }

        // With no configured order and no sort_no, every column whose primaryKey is "Y" is joined
        // in field-row order, for example "id,code" for keys id and code.
        if (orderColumn == null || orderColumn.isBlank()) {
            for (int i = 0; i < size; i++) {
                JSONObject column = columnsArray.getJSONObject(i);
                String primaryKey = column.getString("primaryKey");
                String columnName = column.getString("columnName");
                if ("Y".equals(primaryKey)) {
                    if (orderColumn == null || orderColumn.isBlank()) {
                        orderColumn = columnName;
                    } else {
                        orderColumn += ("," + columnName);
                    }
                }
            }

            swb.orderBy(orderColumn);
        } else {
            swb.orderBy(orderColumn);
        }

        return swb;
    }

    /**
     * Loads the field rows for the table id. It adds lowercase columnName and its
     * FieldColumnTools.columnToField form as fieldName to each row in place, and createSwb reads
     * those keys.
     */
    private JSONArray columnsMsg(String tableId) {
        String selectSql = "select * from ac_table_fields where table_id=?";
        JSONArray columns = dictDao.queryJSONArray(selectSql, tableId);
        int cols = columns.size();
        for (int col = 0; col < cols; col++) {
            JSONObject json = columns.getJSONObject(col);
            String columnName = json.getString("name").toLowerCase();
            String fieldName = FieldColumnTools.columnToField(columnName);

            json.put("columnName", columnName);
            json.put("fieldName", fieldName);
        }
        return columns;
    }

}
