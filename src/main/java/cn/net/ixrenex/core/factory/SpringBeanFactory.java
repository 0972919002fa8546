/*
 * Gives static code access to Spring beans: the container hands itself over once at startup, and
 * lookups then go through the stored context.
 */
package cn.net.ixrenex.core.factory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring容器，供静态入口按名称取得Bean
 */
public class SpringBeanFactory implements ApplicationContextAware {

    /**
     * Stays null until the container starts, so lookups made earlier fail.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context=applicationContext;
    }

    public static <T> T getBeanByName(Class<T> clazz,String name){
        return context.getBean(name,clazz);
    }
}
