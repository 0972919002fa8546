/*
 * Static entry point for saving data: each public method first calls init to fetch the "dataDao"
 * and "dictDao" beans from the Spring factory, then creates its helper on first use and reuses
 * that one instance afterwards.
 */
package cn.net.ixrenex.agent;

import cn.net.ixrenex.agent.dataSaveModel.DataMap;
import cn.net.ixrenex.agent.dataSaveModel.DeepSave;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * 数据保存的静态入口，处理对象按需创建
 */
public class DataSaveAgent {

    private static Dao dao;
    private static Dao dictDao;
    private static DeepSave deepSave;
    private static DataMap dataMap;

    /**
     * Looks up both beans again whenever either is still null; synchronized so concurrent first
     * calls do not interleave the lookups.
     */
    private static synchronized void init(){
        if(dao==null||dictDao==null){
            dao= SpringBeanFactory.getBeanByName(Dao.class,"dataDao");
            dictDao=SpringBeanFactory.getBeanByName(Dao.class,"dictDao");
        }
    }

    public static void deepSave(String mainTable, JSONObject data){
        init();
        if(deepSave==null){
            deepSave=new DeepSave(dao,dictDao);
        }
        deepSave.execute(mainTable,data);
    }

    public static void dataMap(JSONArray dataArray,String dictSql,String keyField,String labelField){
        init();
        if(dataMap==null){
            dataMap=new DataMap(dao);
        }
        dataMap.execute(dataArray,dictSql,keyField,labelField);
    }

}
