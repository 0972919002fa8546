/*
 * Converts string values in query result rows into typed values, in place, following a list of
 * rules. For each row and rule, the rule's column name is mapped to its field name. If the row
 * holds a String there, it is trimmed and replaced according to resultType: StrArray, IntArray,
 * JSONArray or JSONObject. Missing keys, non-string values and any other resultType, matched
 * case-sensitively, leave the row unchanged.
 */
package cn.net.ixrenex.agent.tools;

import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class ResultDeal {

    public static void execute(JSONArray results, JSONArray rules) {
        int size = results.size();
        int ruleSize = rules.size();
        for (int i = 0; i < size; i++) {
            JSONObject result = results.getJSONObject(i);
            for (int j = 0; j < ruleSize; j++) {
                JSONObject rule = rules.getJSONObject(j);
                String key = FieldColumnTools.columnToField(rule.getString("fieldName"));
                String resultType = rule.getString("resultType");
                if (result.containsKey(key)) {
                    Object value = result.get(key);
                    if (value instanceof String) {
                        String strValue = value.toString().trim();
                        if ("StrArray".equals(resultType)) {
                            // Surrounding brackets are optional, and commas split elements
                            // regardless of quotes. For example, '["a", b]' splits into '"a"' and
                            // ' b', which become [a, b] after trimming and stripping one pair of
                            // double quotes. A blank value gives a one-element array holding an
                            // empty string.
                            if (strValue.startsWith("[") && strValue.endsWith("]")) strValue = strValue.substring(1, strValue.length() - 1);
                            String[] strArray = strValue.split(",");
                            String[] newArray = new String[strArray.length];
                            for (int index = 0; index < strArray.length; index++) {
                                if (strArray[index] != null) {
                                    String indexValue = strArray[index].trim();
                                    if (indexValue.startsWith("\"") && indexValue.endsWith("\""))
                                        newArray[index] = (indexValue.substring(1, indexValue.length() - 1));
                                    else newArray[index] = indexValue;
                                }
                            }
                            result.put(key, newArray);
                        } else if ("IntArray".equals(resultType)) {
                            if (strValue.startsWith("[") && strValue.endsWith("]")) strValue = strValue.substring(1, strValue.length() - 1);
                            String[] strArray = strValue.split(",");
                            Integer[] newArray = new Integer[strArray.length];
                            for (int index = 0; index < strArray.length; index++) {
                                if (strArray[index] != null) {
                                    try {
                                        // Elements that are not integers become 0, so '[1, x,3]'
                                        // gives [1, 0, 3] and a blank value gives [0].
                                        newArray[index] = Integer.parseInt(strArray[index].trim());
                                    } catch (NumberFormatException ignore) {
                                        newArray[index] = 0;
                                    }
                                }
                            }
                            result.put(key, newArray);
                        }else if("JSONArray".equals(resultType)){
                            try {
                                // A blank value becomes an empty JSONArray. A parse failure is
                                // rethrown unchecked, stopping processing with earlier rows and
                                // rules already converted.
                                if(strValue == null || strValue.isBlank()) result.put(key,new JSONArray());
                                else{
                                    JSONArray newArray = JSONArray.parseArray(strValue);
                                    result.put(key,newArray);
                                }
                            } catch (Exception e){
                                throw new RuntimeException(e);
                            }
                        }else if("JSONObject".equals(resultType)){
                            try {
                                // Same handling as the JSONArray case, but for a single JSON
                                // object.
                                if(strValue == null || strValue.isBlank()) result.put(key,new JSONObject());
                                else {
                                    JSONObject newObject = JSONObject.parseObject(strValue);
                                    result.put(key, newObject);
                                }
                            }catch (Exception e){
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }
    }

}
