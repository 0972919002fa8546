/*
 * Routes a query request to one of six query handlers chosen by the QueryAgent value, passing the
 * JSON parameter through and returning the handler's JSON result. Two Dao beans are looked up by
 * name from Spring and shared by the handlers. Each handler is built on the first request for it,
 * kept in a static field and reused afterwards.
 */
package cn.net.ixrenex.agent;

import cn.net.ixrenex.agent.queryModel.DataMap;
import cn.net.ixrenex.agent.queryModel.DeepQuery;
import cn.net.ixrenex.agent.queryModel.LinkQueryArray;
import cn.net.ixrenex.agent.queryModel.QueryArray;
import cn.net.ixrenex.agent.queryModel.QueryChildrenIds;
import cn.net.ixrenex.agent.queryModel.QueryObject;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONObject;

public class AgentFactory {
    /**
     * Bean named "dataDao"; every handler receives it.
     */
    private static Dao dao;
    /**
     * Bean named "dictDao"; only DeepQuery, QueryObject, QueryArray and LinkQueryArray receive it.
     */
    private static Dao dictDao;

    private static QueryChildrenIds queryChildrenIds;
    private static QueryObject queryObject;
    private static QueryArray queryArray;
    private static LinkQueryArray linkQueryArray;
    private static DeepQuery deepQuery;
    private static DataMap dataMap;

    /**
     * Looks up both beans while either is still null, under the class lock; once both are set,
     * later calls only run the check.
     */
    private static synchronized void init() {
        if (dao == null || dictDao == null) {
            dao = SpringBeanFactory.getBeanByName(Dao.class, "dataDao");
            dictDao = SpringBeanFactory.getBeanByName(Dao.class, "dictDao");
        }
    }


    public static JSONObject query(QueryAgent queryAgent, JSONObject param) {
        // Must run before any handler is constructed, or that handler would keep null Daos for
        // good.
        init();
        switch (queryAgent){
            case CHILDREN_IDS:
                // Built once with the current Daos, then reused by later calls.
                if(queryChildrenIds == null) {
                    queryChildrenIds = new QueryChildrenIds(dao);
                }
                return queryChildrenIds.execute(param);
            case DEEP_QUERY:
                if(deepQuery == null) {
                    deepQuery = new DeepQuery(dao, dictDao);
                }
                return deepQuery.execute(param);
            case QUERY_OBJECT:
                if(queryObject == null) {
                    queryObject = new QueryObject(dao, dictDao);
                }
                return queryObject.execute(param);
            case QUERY_ARRAY:
                if(queryArray == null) {
                    queryArray = new QueryArray(dao, dictDao);
                }
                return queryArray.execute(param);
            case LINK_QUERY:
                if(linkQueryArray == null) {
                    linkQueryArray = new LinkQueryArray(dao, dictDao);
                }
                return linkQueryArray.execute(param);
            case DATA_MAP:
                if(dataMap == null) {
                    dataMap = new DataMap(dao);
                }
                return dataMap.execute(param);
            // Reached by any enum constant without a case above; a null queryAgent instead fails
            // at the switch with a NullPointerException.
            default:
                throw new RuntimeException("查询智能体【"+queryAgent.getCode()+"】未定义实现方法！");
        }
    }


}
