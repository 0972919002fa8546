/*
 * Loads the enabled items of one dictionary code from sys_dict_item in sort_no order, with code as
 * value and label as text.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONObject;

public class StaticDict {
    private final Dao dao;

    public StaticDict(Dao dao) {
        this.dao = dao;
    }


    public JSONObject execute(String dictCode) {
        String sql = "select code value,label text from sys_dict_item where dict_code=? and enable='Y' order by sort_no";
        return dao.queryJsonVT(sql, dictCode);
    }

}
