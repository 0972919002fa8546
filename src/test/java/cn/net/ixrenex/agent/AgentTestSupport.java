/*
 * Gives the agent tests one shared Dao. Before the bean is fetched, it loads schema.sql and
 * test-data.sql into the database named by the dataDao.* properties. The static dao and the null
 * check mean the container starts and the scripts run only once per JVM, even though @BeforeAll
 * runs for each test class. sql runs each statement through Dao.executeUpdate with no arguments.
 */
package cn.net.ixrenex.agent;

import cn.net.ixrenex.dbManager.Dao;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 按项目配置启动容器，载入 schema.sql 与测试表
 */
abstract class AgentTestSupport {
    static Dao dao;

    @BeforeAll
    static void start(){
        if(dao==null){
            AnnotationConfigApplicationContext context=new AnnotationConfigApplicationContext(AgentConfig.class);
            Environment env=context.getEnvironment();
            // The scripts run on a separate DriverManagerDataSource built from the same url,
            // username and password, so they fill the database the dataDao bean reads.
            new ResourceDatabasePopulator(new ClassPathResource("schema.sql"),new ClassPathResource("test-data.sql"))
                    .execute(new DriverManagerDataSource(env.getProperty("dataDao.url"),env.getProperty("dataDao.username"),env.getProperty("dataDao.password")));
            dao=context.getBean("dataDao",Dao.class);
        }
    }

    static void sql(String... statements){
        for(String statement:statements){
            dao.executeUpdate(statement);
        }
    }
}
