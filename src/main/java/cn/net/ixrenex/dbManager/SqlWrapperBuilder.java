/*
 * Collects where clauses and their parameters in call order. sqlWrapper and deleteSqlWrapper then
 * join the clauses with " and " into a select or delete on the table. Parameters are appended in
 * the same order as their '?' placeholders, and a collection stays a single parameter for
 * Dao.expand to widen. Both build methods read the same condition lists, so they can be called
 * after all conditions are added.
 */
package cn.net.ixrenex.dbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 拼装单表（或连接表）的查询、删除语句，条件以and连接，参数按顺序排列；
 * 集合参数对应 in (?)，由Dao展开
 */
public class SqlWrapperBuilder {
    private final String table;
    private final List<Object> params=new ArrayList<>();
    private final List<String> conditions=new ArrayList<>();
    private String selectColumn="*";
    private String orderColumn;

    public SqlWrapperBuilder(String table){
        this.table=table;
    }

    public void selectColumn(String selectColumn){
        // Null or blank falls back to "*".
        this.selectColumn=(selectColumn==null||selectColumn.isBlank())?"*":selectColumn;
    }

    public void eq(String column,Object value){
        where(column+"=?",new Object[]{value});
    }

    public void in(String column,Collection<?> values){
        where(column+" in (?)",new Object[]{values});
    }

    public void notIn(String column,Collection<?> values){
        if(values.isEmpty()) return; // 不在空集合中，即不加条件
        where(column+" not in (?)",new Object[]{values});
    }

    /**
     * Wraps the value in % on both sides, so "apple" matches it anywhere in the column.
     */
    public void like(String column,String value){
        where(column+" like ?",new Object[]{"%"+value+"%"});
    }

    public void between(String column,Object start,Object end){
        where(column+" between ? and ?",new Object[]{start,end});
    }

    /**
     * params must hold one entry per '?' in clause, in order, or the placeholders and values go
     * out of step.
     */
    public void where(String clause,Object[] params){
        this.conditions.add(clause);
        this.params.addAll(Arrays.asList(params));
    }

    public void orderBy(String orderColumn){
        this.orderColumn=orderColumn;
    }

    public SqlWrapper sqlWrapper(){
        String sql="select "+selectColumn+" from "+table+whereSql();
        // A null or blank order column adds no order by.
        if(orderColumn!=null&&!orderColumn.isBlank()){
            sql+=" order by "+orderColumn;
        }
        return new SqlWrapper(sql,params);
    }

    public SqlWrapper deleteSqlWrapper(){
        return new SqlWrapper("delete from "+table+whereSql(),params);
    }

    private String whereSql(){
        // Without conditions no where is added, so a delete built from it covers the whole table.
        return conditions.isEmpty()?"":" where "+String.join(" and ",conditions);
    }
}
