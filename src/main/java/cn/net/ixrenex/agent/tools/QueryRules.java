/*
 * Turns query rules into conditions on a SqlWrapperBuilder, checking each rule in array order.
 * Rules with ruleType 32 add a fuzzy match of one request value over one or more columns. Rules
 * with ruleType 31 add an equality on a default value when the request lacks that field. Other
 * rule types are ignored, and consumed values are removed from the caller's param object.
 */
package cn.net.ixrenex.agent.tools;

import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDateTime;

public class QueryRules {
    public static void preHandle(JSONArray rules, JSONObject param, SqlWrapperBuilder swb, String tableAlias) {
        int size = rules.size();
        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getIntValue("ruleType") == 32) ruleLike(rule, param, swb, tableAlias);
            if (rule.getIntValue("ruleType") == 31) ruleDefault(rule, param, swb, tableAlias);
        }
    }

    /**
     * refColumn holds a JSON array of column names. Nothing is added and param is left intact when
     * the value is blank or refColumn is absent.
     */
    private static void ruleLike(JSONObject rule, JSONObject param, SqlWrapperBuilder swb, String tableAlias) {
        String fieldName = rule.getString("fieldName");
        String refColumn = rule.getString("refColumn");

        String value = null;
        if (param.containsKey(fieldName)) value = param.getString(fieldName);
        if (value == null || value.isBlank()) return;

        value = value.trim();
        if (refColumn == null || refColumn.isBlank()) return;

        param.remove(fieldName);

        JSONArray columns = JSONArray.parseArray(refColumn);
        if (columns.size() == 1) {
            // A single column goes through swb.like with the trimmed value, prefixed by the alias
            // when one is given.
            swb.like(tableAlias != null && !tableAlias.isBlank() ? tableAlias + "." + columns.getString(0) : columns.getString(0), value);
        } else if (columns.size() > 1) {
            int columnSize = columns.size();
            // Several columns are ORed together, each with its own %value% parameter. For example,
            // alias t, columns [name, code] and value ab give whereSql ' or t.name like ?  or
            // t.code like ? '. substring(4) drops the first ' or ', yielding '(t.name like ?  or
            // t.code like ? )' with params [%ab%, %ab%]. An empty column array adds nothing.
            String whereSql = "";
            Object[] whereParams = new Object[columnSize];
            for (int i = 0; i < columnSize; i++) {
                if (tableAlias != null && !tableAlias.isBlank()) {
                    whereSql += (" or " + tableAlias + "." + columns.getString(i) + " like ? ");
                } else {
                    whereSql += (" or " + columns.getString(i) + " like ? ");
                }
                whereParams[i] = ("%" + value + "%");
            }
            if (whereSql != null && !whereSql.isBlank()) {
                whereSql = "(" + whereSql.substring(4) + ")";
                swb.where(whereSql, whereParams);
            }
        }

    }

    private static void ruleDefault(JSONObject rule, JSONObject param, SqlWrapperBuilder swb, String tableAlias) {
        String columnName = rule.getString("fieldName");
        String defaultValue = rule.getString("defaultValue");

        // The rule's fieldName is a column name: the request is checked under its field-name form,
        // while the condition uses the column name itself.
        String fieldName = FieldColumnTools.columnToField(columnName);
        if (!param.containsKey(fieldName) || param.get(fieldName) == null || param.getString(fieldName) == null || param.getString(fieldName).isBlank()) {
            // Only a default starting with @ (checked before trimming) is a flag. @now or @now()
            // in any letter case binds the current time, and any other @ value is compared as
            // literal text. In both cases the request field stays in param.
            if (defaultValue.startsWith("@")) {
                String lowFlag = defaultValue.trim().toLowerCase();
                if ("@now".equals(lowFlag) || "@now()".equals(lowFlag)) {
                    if (tableAlias != null && !tableAlias.isBlank()) {
                        swb.eq(tableAlias + "." + columnName, LocalDateTime.now());
                    } else {
                        swb.eq(columnName, LocalDateTime.now());
                    }
                } else {
                    if (tableAlias != null && !tableAlias.isBlank()) {
                        swb.eq(tableAlias + "." + columnName, defaultValue);
                    } else {
                        swb.eq(columnName, defaultValue);
                    }
                }
            } else {
                // A plain default is compared as given, and the empty request field is removed
                // from param.
                if (tableAlias != null && !tableAlias.isBlank()) {
                    swb.eq(tableAlias + "." + columnName, defaultValue);
                } else {
                    swb.eq(columnName, defaultValue);
                }
                param.remove(fieldName);
            }
        }
    }
}
