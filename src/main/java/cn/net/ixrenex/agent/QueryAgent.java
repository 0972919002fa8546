/*
 * Static entry point for data queries. Every public method first makes sure the two Dao beans are
 * loaded from Spring, then builds its query object on first use and keeps it in a static field for
 * later calls. Every query object receives the data Dao, and only those that also read table
 * metadata receive the dictionary Dao. Each method passes its arguments straight to that object's
 * execute method and returns the result.
 */
package cn.net.ixrenex.agent;

import cn.net.ixrenex.agent.queryModel.DeepQuery;
import cn.net.ixrenex.agent.queryModel.LinkQueryArray;
import cn.net.ixrenex.agent.queryModel.QueryArray;
import cn.net.ixrenex.agent.queryModel.QueryChildrenIds;
import cn.net.ixrenex.agent.queryModel.QueryObject;
import cn.net.ixrenex.agent.queryModel.StaticDict;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

/**
 * 数据查询的静态入口，处理对象按需创建
 */
public class QueryAgent {

    /**
     * Resolved from the Spring beans named dataDao and dictDao on the first call to any query
     * method.
     */
    private static Dao dao;
    private static Dao dictDao;

    private static QueryChildrenIds queryChildrenIds;
    private static QueryObject queryObject;
    private static QueryArray queryArray;
    private static LinkQueryArray linkQueryArray;
    private static DeepQuery deepQuery;
    private static StaticDict staticDict;

    /**
     * Fetches both beans again if either one is still null, so a partial load is repaired on the
     * next call; once both are set it does nothing.
     */
    private static synchronized void init(){
        if(dao==null||dictDao==null){
            dao=SpringBeanFactory.getBeanByName(Dao.class,"dataDao");
            dictDao=SpringBeanFactory.getBeanByName(Dao.class,"dictDao");
        }
    }

    public static List<String> childrenIds(String tableName,List<String> parentIds){
        init();
        if(queryChildrenIds==null){
            queryChildrenIds=new QueryChildrenIds(dao);
        }
        return queryChildrenIds.execute(tableName,parentIds,null);
    }


    public static JSONObject deepQuery(String mainTable, JSONObject param){
        init();
        if(deepQuery==null){
            deepQuery=new DeepQuery(dao,dictDao);
        }
        return deepQuery.execute(mainTable,param);
    }


    public static JSONObject queryObject(String tableName, JSONObject param){
        init();
        if(queryObject==null){
            queryObject=new QueryObject(dao,dictDao);
        }
        return queryObject.execute(tableName,param);
    }

    public static JSONArray queryArray(String tableName, JSONObject param){
        init();
        if(queryArray==null){
            queryArray=new QueryArray(dao,dictDao);
        }
        return queryArray.execute(tableName,param);
    }

    public static JSONObject staticDict(String dictCode){
        init();
        if(staticDict==null){
            staticDict=new StaticDict(dao);
        }
        return staticDict.execute(dictCode);
    }

    public static JSONArray linkQuery(String mainTable, String linkTable, JSONObject param){
        init();
        if(linkQueryArray==null){
            linkQueryArray=new LinkQueryArray(dao,dictDao);
        }
        return linkQueryArray.execute(mainTable,linkTable,param);
    }


}
