/*
 * Routes synchronous events to handler methods found by reflection, and passes asynchronous events
 * straight to Spring's publisher. init scans beans marked SyncEventListenerComponent, and keys
 * each EventListener method by its single parameter type in handlersByEventType. publishSync looks
 * up the event's runtime class, fetches the declaring bean and invokes the first method listed.
 * init must have run before publishSync finds anything. It is called both by
 * MessageComponentInitializer and on ApplicationReadyEvent, and each run appends the methods
 * again.
 */
package com.velreto.rcs.framework.message;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class EventDispatcher {
    /**
     * Keys are exact parameter classes, and lookup uses event.getClass(). A handler declared for a
     * parent event type is therefore not found for a subclass event.
     */
    private final Map<Class<?>, List<Method>> handlersByEventType = new ConcurrentHashMap<>();

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private ApplicationEventPublisher eventPublisher;

    /**
     * 在 Spring 上下文初始化完成后执行的方法
     * 扫描所有带有 @SyncEventListenerComponent 注解的 bean
     * 并查找其中的 @EventListener 注解方法进行注册
     */
    @EventListener(ApplicationReadyEvent.class)
    public void init() {
        log.info("EventDispatcher 初始化：扫描 @EventListener 方法开始");

        // 查找所有带有 @SyncEventListenerComponent 注解的 bean
        Collection<Object> beans = applicationContext
                .getBeansWithAnnotation(SyncEventListenerComponent.class)
                .values();

        for (Object bean : beans) {
            Class<?> clazz = bean.getClass();
            // Only methods declared on the bean's runtime class are scanned; inherited methods are
            // not.
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventListener.class)) {
                    // Throws before parameter index 0 is read, so one handler with the wrong
                    // parameter count aborts the whole scan.
                    validateMethodSignature(method);
                    // The event type comes from the parameter, not from the EventListener
                    // annotation's attributes.
                    Class<?> eventType = method.getParameterTypes()[0];
                    handlersByEventType
                            .computeIfAbsent(eventType, key -> Collections.synchronizedList(new ArrayList<>()))
                            .add(method);
                    log.info("注册事件处理方法：{} -> {}.{}", eventType.getSimpleName(),
                            clazz.getSimpleName(), method.getName());
                }
            }
        }

        log.info("EventDispatcher 初始化完成，共注册 {} 个事件类型", handlersByEventType.size());
    }

    /**
     * 异步事件发布方法（用于实现异步事件分发，事件处理方法由自动触发）
     *
     * @param event 要发布的异步事件
     */
    public void publishAsync(AsyncEvent event) {
        // Bypasses handlersByEventType entirely. Delivery is left to Spring's own EventListener
        // handling.
        eventPublisher.publishEvent(event);
    }

    /**
     * 同步事件发布方法（用于实现同步事件分发，事件处理方法需自行编写逻辑）
     *
     * @param event 要发布的同步事件
     * @param <T>   事件类型
     * @return 事件处理结果
     */
    public <T extends SyncEvent, R extends SyncEventResponse> R publishSync(T event) {
        // 获取事件类型对应的处理方法
        List<Method> handlers = handlersByEventType.getOrDefault(
                event.getClass(),
                Collections.emptyList()
        );

        // No registered handler means an exception naming the event class; null is never returned.
        if (handlers.isEmpty()) {
            throw new EventDispatchException(
                    "未找到同步事件处理器: " + event.getClass().getSimpleName()
            );
        }

        // 执行首个处理器
        Method handler = handlers.get(0);
        try {
            // The bean is fetched by type on every call, so a class with two beans makes getBean
            // throw. That error is wrapped below.
            Object bean = applicationContext.getBean(handler.getDeclaringClass());
            // The cast to R is unchecked. A wrong return type fails at the caller's assignment,
            // and handler exceptions arrive here wrapped in InvocationTargetException.
            return (R) handler.invoke(bean, event);
        } catch (Exception e) {
            throw new EventDispatchException(
                    "执行事件处理失败: " + handler.getName(), e
            );
        }
    }

    /**
     * 校验被 @EventListener 标注的方法签名：
     * 1. 必须且仅能有一个参数
     */
    private void validateMethodSignature(Method method) {
        Parameter[] params = method.getParameters();

        // Only the parameter count is checked; the parameter type is not compared with SyncEvent.
        if (params.length != 1) {
            throw new IllegalArgumentException(
                    String.format("方法 %s.%s 必须且仅能有一个参数",
                            method.getDeclaringClass().getSimpleName(),
                            method.getName())
            );
        }
    }

    /**
     * 自定义事件分发异常
     */
    public static class EventDispatchException extends RuntimeException {
        public EventDispatchException(String msg) {
            super(msg);
        }

        public EventDispatchException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

}
