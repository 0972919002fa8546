/*
 * Reads and writes the database as fastjson2 JSON through Spring's JdbcTemplate. Every query
 * passes its SQL and arguments through expand first, which turns each collection argument into one
 * placeholder per element and flattens all arguments into one ordered list. Each result row is
 * then built by jsonMapper under field names made from the lowercased column labels by
 * FieldColumnTools.columnToField. queryJSON, queryMapVT and queryJsonVT all build on
 * queryJSONArray. createJSON and updateJSON first read the table's column list, then write only
 * the JSON fields that match a column.
 */
package cn.net.ixrenex.dbManager;

import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

import javax.sql.DataSource;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 以JSON读写数据库：结果列名转为驼峰属性名，集合参数展开 in (?)
 */
public class Dao {
    private final JdbcTemplate jdbcTemplate;

    /**
     * Uses the column label rather than the name, so an alias such as "code value" yields the key
     * "value" that queryMapVT reads. The label is lowercased before conversion, so the driver's
     * letter case does not change the key.
     */
    private final RowMapper<JSONObject> jsonMapper=(rs,rowNum)->{
        ResultSetMetaData md=rs.getMetaData();
        JSONObject json=new JSONObject();
        for(int i=1;i<=md.getColumnCount();i++){
            json.put(FieldColumnTools.columnToField(md.getColumnLabel(i).toLowerCase()),JdbcUtils.getResultSetValue(rs,i));
        }
        return json;
    };

    public Dao(DataSource dataSource){
        this.jdbcTemplate=new JdbcTemplate(dataSource);
    }

    public JSONObject queryJSON(String sql,Object... args){
        JSONArray array=queryJSONArray(sql,args);
        // No rows gives an empty object, never null. With several rows only the first is kept,
        // though all are fetched.
        return array.isEmpty()?new JSONObject():array.getJSONObject(0);
    }

    public JSONArray queryJSONArray(String sql,Object... args){
        List<Object> params=new ArrayList<>();
        // expand runs before params.toArray() because Java evaluates arguments left to right, so
        // params is already filled. Example: "id in (?)" with a list of g3 and g2 becomes "id in
        // (?,?)" with params [g3, g2].
        return new JSONArray(jdbcTemplate.query(expand(sql,args,params),jsonMapper,params.toArray()));
    }

    /**
     * value列为键，text列为值
     */
    public JSONObject queryJsonVT(String sql,Object... args){
        return new JSONObject(queryMapVT(sql,args));
    }

    public Map<String,Object> queryMapVT(String sql,Object... args){
        Map<String,Object> map=new LinkedHashMap<>();
        JSONArray array=queryJSONArray(sql,args);
        // LinkedHashMap keeps row order. A repeated value overwrites the earlier text, and a
        // numeric value column becomes a string key.
        for(int i=0;i<array.size();i++){
            JSONObject row=array.getJSONObject(i);
            map.put(row.getString("value"),row.get("text"));
        }
        return map;
    }

    public <T> T queryValue(String sql,Class<T> clazz,Object... args){
        List<Object> params=new ArrayList<>();
        List<T> values=jdbcTemplate.queryForList(expand(sql,args,params),clazz,params.toArray());
        // Returns null when no row matches. Only the first row's value is returned.
        return values.isEmpty()?null:values.get(0);
    }

    public int executeUpdate(String sql,Object... args){
        List<Object> params=new ArrayList<>();
        // Returns the number of rows the statement affected.
        return jdbcTemplate.update(expand(sql,args,params),params.toArray());
    }

    /**
     * 按表的列插入一行，非本表列的属性不写入
     */
    public void createJSON(JSONObject json,String table){
        List<String> columns=new ArrayList<>();
        List<Object> params=new ArrayList<>();
        // Columns come in table order, so the insert lists them that way. JSON fields with no
        // matching column are dropped, and columns missing from the JSON are left out of the
        // insert.
        for(String column:columns(table)){
            String field=FieldColumnTools.columnToField(column);
            if(json.containsKey(field)){
                columns.add(column);
                params.add(json.get(field));
            }
        }
        String sql="insert into "+table+"("+String.join(",",columns)+") values ("+String.join(",",Collections.nCopies(columns.size(),"?"))+")";
        jdbcTemplate.update(sql,params.toArray());
    }

    public void createJSONArray(JSONArray array,String table){
        for(int i=0;i<array.size();i++){
            // Each element is a separate insert, and each one re-reads the table's columns.
            createJSON(array.getJSONObject(i),table);
        }
    }

    /**
     * 按id更新该行中json带有的列
     */
    public void updateJSON(JSONObject json,String table){
        List<String> sets=new ArrayList<>();
        List<Object> params=new ArrayList<>();
        for(String column:columns(table)){
            String field=FieldColumnTools.columnToField(column);
            // id is never set; it is used only to pick the row in the where clause.
            if(!"id".equals(column)&&json.containsKey(field)){
                sets.add(column+"=?");
                params.add(json.get(field));
            }
        }
        // Nothing is executed when the JSON has no column besides id.
        if(sets.isEmpty()) return;
        params.add(json.getString("id"));
        jdbcTemplate.update("update "+table+" set "+String.join(",",sets)+" where id=?",params.toArray());
    }

    private List<String> columns(String table){
        // "where 1=0" returns no rows but still carries the result set metadata, so the column
        // list is read without fetching data.
        return jdbcTemplate.query("select * from "+table+" where 1=0",rs->{
            ResultSetMetaData md=rs.getMetaData();
            List<String> columns=new ArrayList<>();
            for(int i=1;i<=md.getColumnCount();i++){
                columns.add(md.getColumnName(i).toLowerCase());
            }
            return columns;
        });
    }

    /**
     * 集合参数的 ? 展开为每个元素一个 ?，空集合展开为 null
     */
    private String expand(String sql,Object[] args,List<Object> params){
        StringBuilder sb=new StringBuilder();
        int index=0;
        for(char c:sql.toCharArray()){
            // Each '?' takes the next argument while any remain. A '?' beyond the last argument is
            // copied as is, and extra arguments are ignored.
            if(c=='?'&&index<args.length){
                Object arg=args[index++];
                if(arg instanceof Collection<?> values){
                    // Example: "x in (?) and y=?" with a list of a and b, then 5, becomes "x in
                    // (?,?) and y=?" with params [a, b, 5]. An empty collection writes "null" and
                    // adds no parameter, so "x in (null)" matches no row.
                    sb.append(values.isEmpty()?"null":String.join(",",Collections.nCopies(values.size(),"?")));
                    params.addAll(values);
                    // Skips appending the original '?', because the placeholders have already been
                    // written.
                    continue;
                }
                params.add(arg);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
