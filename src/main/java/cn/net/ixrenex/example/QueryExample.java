/*
 * Runs one query from the command line. args[0] is the table name and args[1] is JSON object text;
 * if either is missing, the program throws.
 */
package cn.net.ixrenex.example;

import cn.net.ixrenex.agent.AgentConfig;
import cn.net.ixrenex.agent.QueryAgent;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：QueryExample 表名 JSON参数，打印 QueryAgent.queryArray 的结果
 */
public class QueryExample {

    public static void main(String[] args){
        // Starting the context first lets SpringBeanFactory receive the container before the
        // query; try-with-resources closes it afterwards.
        try(AnnotationConfigApplicationContext context=new AnnotationConfigApplicationContext(AgentConfig.class)){
            System.out.println(QueryAgent.queryArray(args[0],JSONObject.parseObject(args[1])));
        }
    }
}
