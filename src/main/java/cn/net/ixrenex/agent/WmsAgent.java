/*
 * Static entry point for warehouse operations: each public method calls init to resolve the
 * "dataDao" and "dictDao" beans, lazily creates the matching agent with dataDao, and forwards the
 * given id. dictDao is fetched but none of these agents receive it. jhSubmit and jhReject share
 * one MrpAgent, created by whichever runs first.
 */
package cn.net.ixrenex.agent;

import cn.net.ixrenex.agent.wms.InboundAgent;
import cn.net.ixrenex.agent.wms.MrpAgent;
import cn.net.ixrenex.agent.wms.OutboundAgent;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

public class WmsAgent {

    private static Dao dao;
    private static Dao dictDao;

    private static InboundAgent inboundAgent;
    private static MrpAgent mrpAgent;
    private static OutboundAgent outboundAgent;

    private static synchronized void init(){
        if(dao==null||dictDao==null){
            dao= SpringBeanFactory.getBeanByName(Dao.class,"dataDao");
            dictDao=SpringBeanFactory.getBeanByName(Dao.class,"dictDao");
        }
    }

    /**
     * 按移动平均法计算库存数据
     */
    public static void inbound(String rkId){
        // init must come before constructing the agent, because the constructor takes the dao
        // value at that moment and the agent is then cached for all later calls.
        init();
        if(inboundAgent==null){
            inboundAgent=new InboundAgent(dao);
        }
        inboundAgent.movingAvg(rkId);
    }

    /**
     * 按移动平均法计算库存数据
     */
    public static void outbound(String ckId){
        init();
        if(outboundAgent==null){
            outboundAgent=new OutboundAgent(dao);
        }
        outboundAgent.execute(ckId);
    }

    public static void jhSubmit(String jhId){
        init();
        if(mrpAgent==null){
            mrpAgent=new MrpAgent(dao);
        }
        mrpAgent.jhSubmit(jhId);
    }

    public static void jhReject(String jhId){
        init();
        if(mrpAgent==null){
            mrpAgent=new MrpAgent(dao);
        }
        mrpAgent.jhReject(jhId);
    }
}
