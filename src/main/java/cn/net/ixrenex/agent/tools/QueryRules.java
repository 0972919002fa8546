package cn.net.ixrenex.agent.tools;

import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDateTime;

public class QueryRules {
    public static void preHandle(JSONArray rules, JSONObject param, SqlWrapperBuilder swb, String tableAlis) {
        int size = rules.size();
        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getIntValue("ruleType") == 32) ruleLike(rule, param, swb, tableAlis);
            if (rule.getIntValue("ruleType") == 31) ruleDefault(rule, param, swb, tableAlis);
        }
    }

    private static void ruleLike(JSONObject rule, JSONObject param, SqlWrapperBuilder swb, String tableAlis) {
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
            swb.like(tableAlis != null && !tableAlis.isBlank() ? tableAlis + "." + columns.getString(0) : columns.getString(0), value);
        } else if (columns.size() > 1) {
            int columnSize = columns.size();
            String where1 = "";
            Object[] where2 = new Object[columnSize];
            for (int i = 0; i < columnSize; i++) {
                if (tableAlis != null && !tableAlis.isBlank()) {
                    where1 += (" or " + tableAlis + "." + columns.getString(i) + " like ? ");
                } else {
                    where1 += (" or " + columns.getString(i) + " like ? ");
                }
                where2[i] = ("%" + value + "%");
            }
            if (where1 != null && !where1.isBlank()) {
                where1 = "(" + where1.substring(4) + ")";
                swb.where(where1, where2);
            }
        }

    }

    private static void ruleDefault(JSONObject rule, JSONObject param, SqlWrapperBuilder swb, String tableAlis) {
        String columnName = rule.getString("fieldName");
        String defaultValue = rule.getString("defaultValue");

        String fieldName = FieldColumnTools.columnToField(columnName);
        if (!param.containsKey(fieldName) || param.get(fieldName) == null || param.getString(fieldName) == null || param.getString(fieldName).isBlank()) {
            if (defaultValue.startsWith("@")) {
                String lowFlag = defaultValue.trim().toLowerCase();
                if ("@now".equals(lowFlag) || "@now()".equals(lowFlag)) {
                    if (tableAlis != null && !tableAlis.isBlank()) {
                        swb.eq(tableAlis + "." + columnName, LocalDateTime.now());
                    } else {
                        swb.eq(columnName, LocalDateTime.now());
                    }
                } else {
                    if (tableAlis != null && !tableAlis.isBlank()) {
                        swb.eq(tableAlis + "." + columnName, defaultValue);
                    } else {
                        swb.eq(columnName, defaultValue);
                    }
                }
            } else {
                if (tableAlis != null && !tableAlis.isBlank()) {
                    swb.eq(tableAlis + "." + columnName, defaultValue);
                } else {
                    swb.eq(columnName, defaultValue);
                }
                param.remove(fieldName);
            }
        }
    }
}
