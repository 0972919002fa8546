/*
 * Pairs a SQL string with its parameter values, bound in list order; it keeps the list as given
 * rather than copying it.
 */
package cn.net.ixrenex.dbManager;

import java.util.List;

public class SqlWrapper {
    private final String sql;
    private final List<Object> params;

    public SqlWrapper(String sql,List<Object> params){
        this.sql=sql;
        this.params=params;
    }

    public String getSql(){
        return sql;
    }

    public List<Object> getParams(){
        return params;
    }
}
