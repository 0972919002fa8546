/*
 * Converts snake_case column names to camelCase field names.
 */
package cn.net.ixrenex.dbManager.tools;

public class FieldColumnTools {

    /**
     * 列名转属性名：sort_no → sortNo
     */
    public static String columnToField(String column){
        String[] parts=column.split("_");
        StringBuilder field=new StringBuilder(parts[0]);
        for(int i=1;i<parts.length;i++){
            // Skips empty pieces from doubled underscores: "sort__no" gives "sortNo", and "_id"
            // gives "Id".
            if(!parts[i].isEmpty()){
                field.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
            }
        }
        return field.toString();
    }
}
