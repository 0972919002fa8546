/*
 * Builds the Spring beans the agent relies on: a static context holder and two Dao objects, each
 * over its own data source. Connection settings for each Dao are read from properties prefixed
 * with the bean's name.
 */
package cn.net.ixrenex.agent;

import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 智能体的Spring配置：数据库连接取自 ixrenex-agent.properties，同名JVM系统属性优先
 */
@Configuration
@PropertySource("classpath:ixrenex-agent.properties")
public class AgentConfig {

    /**
     * Declared static so Spring can create this bean without first instantiating AgentConfig.
     */
    @Bean
    public static SpringBeanFactory springBeanFactory(){
        return new SpringBeanFactory();
    }

    @Bean
    public Dao dataDao(Environment env){
        // A missing property yields null here; DriverManagerDataSource opens a new, unpooled
        // connection on every request.
        return new Dao(new DriverManagerDataSource(env.getProperty("dataDao.url"),env.getProperty("dataDao.username"),env.getProperty("dataDao.password")));
    }

    @Bean
    public Dao dictDao(Environment env){
        // Two Dao beans share one type, so callers must pick by name, e.g.
        // getBeanByName(Dao.class,"dictDao").
        return new Dao(new DriverManagerDataSource(env.getProperty("dictDao.url"),env.getProperty("dictDao.username"),env.getProperty("dictDao.password")));
    }
}
