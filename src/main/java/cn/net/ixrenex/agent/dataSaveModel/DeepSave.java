/*
 * Saves a main record together with its child rows in one call. It reads the main table's child
 * tables and key pairs from ac_table_ref and picks out the child arrays present in the data. It
 * then either inserts the main record with all its children, or updates the main record and syncs
 * each submitted child table by inserting, updating and deleting rows. Child rows get their
 * foreign-key values copied from the main record and a sortNo equal to their position in the
 * array.
 */
package cn.net.ixrenex.agent.dataSaveModel;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 保存主子结构的数据，子表关联关系取自表定义
 */
public class DeepSave {


    private final Dao dao;
    private final Dao dictDao;

    public DeepSave(Dao dao,Dao dictDao) {
        this.dao = dao;
        this.dictDao=dictDao;
    }

    public void execute(String mainTable, JSONObject data){
        String sql="select t2.pk_field,fk_table,fk_field from ac_table t1,ac_table_ref t2 where t1.id=t2.table_id and t1.table_name=?";
        JSONArray refTablesField = this.dictDao.queryJSONArray(sql, mainTable);
        // Maps each lower-cased child table to its pk_field→fk_field pairs; a child table linked
        // by several keys collects all of them in one inner object.
        JSONObject refTableJson=new JSONObject();
        for(int i=0;i<refTablesField.size();i++){
            JSONObject refField = refTablesField.getJSONObject(i);
            String fkTable=refField.getString("fkTable").toLowerCase();
            String pkField=refField.getString("pkField").toLowerCase();
            String fkField=refField.getString("fkField").toLowerCase();
            if(refTableJson.containsKey(fkTable)){
                refTableJson.getJSONObject(fkTable).put(pkField,fkField);
            }else{
                JSONObject fkFieldJson=new JSONObject();
                fkFieldJson.put(pkField,fkField);
                refTableJson.put(fkTable,fkFieldJson);
            }
        }
        JSONObject refData=new JSONObject();
        Set<String> keys = refTableJson.keySet();
        for (String refTable : keys) {
            String refField = FieldColumnTools.columnToField(refTable);
            // Only child tables whose field-form key appears in data are touched, and a null value
            // there becomes an empty array, so that table counts as submitted with no rows.
            if(data.containsKey(refField)){
                JSONArray refArray = data.getJSONArray(refField);
                refData.put(refTable, Objects.requireNonNullElseGet(refArray, JSONArray::new));
            }
        }
        String id = data.getString("id");
        if(id==null||id.isBlank()){
            data.put("id",IdWorker.ulid());
        }
        // id still holds the value read before the new ULID was assigned, so a missing or blank id
        // selects the insert branch even though data now carries an id.
        if(id==null||id.isBlank()){
            this.dao.createJSON(data,mainTable);
            Set<String> refTables = refData.keySet();
            for (String refTable : refTables) {
                JSONArray refArray = refData.getJSONArray(refTable);
                JSONObject refFieldJson = refTableJson.getJSONObject(refTable);
                final Map<String,String> refValues=new HashMap<>();
                // Builds the child's foreign-key values from the main record, e.g. pk_field id and
                // fk_field order_id give orderId = data.id; the main id is already set at this
                // point, so a newly generated ULID flows into the children.
                refFieldJson.forEach((k,v)->{
                    String paramKey=FieldColumnTools.columnToField(v.toString());
                    String paramValue =data.getString(FieldColumnTools.columnToField(k));
                    refValues.put(paramKey,paramValue);
                });
                if(refArray==null||refArray.isEmpty()){
                    continue;
                }
                for(int i=0;i<refArray.size();i++){
                    JSONObject item = refArray.getJSONObject(i);
                    item.putAll(refValues);
                    // Any id sent with a child is replaced, since every child of a new main record
                    // is inserted.
                    item.put("id",IdWorker.ulid());
                    item.put("sortNo",i);
                }
                this.dao.createJSONArray(refArray,refTable);
            }
        }else{
            this.dao.updateJSON(data,mainTable);
            Set<String> refTables = refData.keySet();
            for (String refTable : refTables) {
                JSONArray refArray = refData.getJSONArray(refTable);
                JSONObject refFieldJson = refTableJson.getJSONObject(refTable);
                final Map<String,String> refValues=new HashMap<>();
                // 按关联字段限定子表数据，用于删除未提交的旧数据
                SqlWrapperBuilder swb=new SqlWrapperBuilder(refTable);
                refFieldJson.forEach((k,v)->{
                    String paramKey=FieldColumnTools.columnToField(v.toString());
                    String paramValue =data.getString(FieldColumnTools.columnToField(k));
                    refValues.put(paramKey,paramValue);
                    // Every key pair also narrows the delete below to rows that belong to this
                    // main record.
                    swb.eq(v.toString(),paramValue);
                });
                if(refArray==null){
                    continue;
                }
                List<String> childrenIds=new ArrayList<>();
                for(int i=0;i<refArray.size();i++){
                    JSONObject item = refArray.getJSONObject(i);
                    item.putAll(refValues);
                    item.put("sortNo",i);
                    String childrenId=item.getString("id");
                    if(childrenId==null||childrenId.isBlank()){
                        childrenId=IdWorker.ulid();
                        item.put("id",childrenId);
                        this.dao.createJSON(item,refTable);
                    }else{
                        this.dao.updateJSON(item,refTable);
                    }
                    childrenIds.add(childrenId);
                }
                // After the loop childrenIds holds every submitted child id, including newly
                // generated ones, so the delete removes only rows of this main record that were
                // left out of the submission.
                swb.notIn("id",childrenIds);
                SqlWrapper delWrapper = swb.deleteSqlWrapper();
                this.dao.executeUpdate(delWrapper.getSql(),delWrapper.getParams().toArray());
            }
        }
    }

}
