/*
 * Gives static code access to the Spring context, which Spring stores in a static field by calling
 * setApplicationContext. Every method reads that field, so any call before then throws
 * NullPointerException. Lookups go straight to the context, except getBeanFromCache, which keeps
 * the first bean found per class. The two registerBean overloads add beans at runtime: one as a
 * class definition, one as a ready object.
 */
package com.velreto.rcs.framework.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * spring bean 获取工具类
 */
@Component
public class ApplicationContextHolder implements ApplicationContextAware {

    /**
     * Never cleared. A prototype-scoped class therefore returns the same instance from
     * getBeanFromCache on every call.
     */
    private static final Map<Class<?>, Object> BEAN_CACHE = new ConcurrentHashMap<>();
    private static ApplicationContext context;

    public static ApplicationContext get() {
        return context;
    }

    public static <E> E getBean(Class<E> clazz) {
        // Throws when no bean, or more than one bean, matches the type.
        return context.getBean(clazz);
    }

    public static <E> List<E> getBeans(Class<E> clazz) {
        // Copies the map's values into a new list, which is empty when nothing matches.
        return new ArrayList<>(context.getBeansOfType(clazz).values());
    }

    public static <E> E getBean(String name) {
        return (E) context.getBean(name);
    }

    public static <E> E getBean(String name, Class<E> clazz) {
        // Filters beans of the type by name, giving null rather than an exception when the name is
        // missing or of another type.
        return context.getBeansOfType(clazz).get(name);
    }

    public static <E> E getBeanFromCache(Class<E> clazz) {
        Object bean = BEAN_CACHE.get(clazz);
        if (bean == null) {
            // Double-checked: the second get inside the lock stops two threads both resolving and
            // storing the same class.
            synchronized (BEAN_CACHE) {
                bean = BEAN_CACHE.get(clazz);
                if (bean == null) {
                    bean = getBean(clazz);
                    BEAN_CACHE.put(clazz, bean);
                }
            }
        }
        return (E) bean;
    }

    public static DefaultListableBeanFactory getBeanFactory() {
        // Assumes the autowire factory is a DefaultListableBeanFactory; any other kind throws
        // ClassCastException.
        return (DefaultListableBeanFactory) get().getAutowireCapableBeanFactory();
    }

    public static void registerBean(String beanName, Class<?> beanClass) {
        // Needs a configurable context whose bean factory is also a definition registry. The
        // factory builds the bean from the class when it is first requested.
        ConfigurableApplicationContext configurableApplicationContext = (ConfigurableApplicationContext) context;
        BeanDefinitionRegistry beanDefinitionRegistry = (BeanDefinitionRegistry) configurableApplicationContext.getBeanFactory();
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        beanDefinition.setBeanClass(beanClass);
        beanDefinitionRegistry.registerBeanDefinition(beanName, beanDefinition);
    }

    public static void registerBean(String beanName, Object bean) {
        ConfigurableApplicationContext configurableApplicationContext = (ConfigurableApplicationContext) ApplicationContextHolder.context;
        // Registers an existing object as a singleton. A name already bound makes the factory
        // throw IllegalStateException.
        configurableApplicationContext.getBeanFactory().registerSingleton(beanName, bean);
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        ApplicationContextHolder.context = applicationContext;
    }
}
