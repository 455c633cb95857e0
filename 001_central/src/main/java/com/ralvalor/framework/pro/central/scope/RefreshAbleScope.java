/*
 * Provides a Spring scope that keeps one lazily built instance per bean name until it is removed.
 * As a bean factory post processor it registers itself under its own name. get stores or reuses a
 * wrapper in a concurrent cache, and the wrapper calls the ObjectFactory on first use; remove
 * drops the wrapper so the next get builds anew, and destroy empties the cache, clearing each
 * instance under that name's write lock.
 */
package com.ralvalor.framework.pro.central.scope;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * refresh-able
 */
public class RefreshAbleScope implements Scope, BeanFactoryPostProcessor, DisposableBean {

  private static final Logger LOGGER = LoggerFactory.getLogger(RefreshAbleScope.class);

  private String name = "RefreshAbleScope";
  private MyScopeCache scopeCache = new MyScopeCache();

  /**
   * 每一个 bean 有一个读写锁
   */
  private ConcurrentHashMap<String, ReadWriteLock> locks = new ConcurrentHashMap<>();

  @Override
  public Object get(String name, ObjectFactory<?> objectFactory) {
    // A lock exists for every name before it reaches the cache, so destroy can look one up for
    // each cached wrapper.
    locks.putIfAbsent(name, new ReentrantReadWriteLock());
    // A wrapper is built per call but stored only if the name has none, so racing first calls
    // share one wrapper and one factory call.
    BeanWrapper wrapper = scopeCache.put(name, new BeanWrapper(name, objectFactory));
    try {
      return wrapper.getBean();
    } catch (RuntimeException e) {
      // With debug on only the message is logged, otherwise the stack trace; the exception is
      // rethrown either way.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.error("获取bean [{}]异常:{}", name, e.getMessage());
      } else {
        LOGGER.error("获取bean [{}]异常", name, e);
      }
      throw e;
    }

  }

  @Override
  public Object remove(String name) {
    // Only drops the wrapper; its instance is not cleared, and the next get caches a new wrapper
    // and calls the factory again.
    return scopeCache.remove(name);
  }

  @Override
  public void registerDestructionCallback(String s, Runnable runnable) {
    LOGGER.debug("=== registerDestructionCallback ===");
  }

  @Override
  public Object resolveContextualObject(String s) {
    LOGGER.debug("=== resolveContextualObject ===" + s);
    return null;
  }

  @Override
  public String getConversationId() {
    LOGGER.debug("=== getConversationId ===");
    return name;
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
    // Without this registration, beans naming this scope cannot be created.
    configurableListableBeanFactory.registerScope(name, this);
  }

  @Override
  public void destroy() throws Exception {
    // Emptying the cache first means a later get builds a fresh wrapper instead of reusing one
    // being cleared.
    Collection<BeanWrapper> wrappers = scopeCache.clear();
    try {
      for (BeanWrapper w : wrappers) {
        Lock lock = locks.get(w.getName()).writeLock();
        lock.lock();
        try {
          w.destroy();
        } finally {
          lock.unlock();
        }
      }
    } catch (Exception e) {
      throw new Exception("destroy error ..", e);
    }
  }

  /**
   * refresh-able bean 包装
   */
  private static class BeanWrapper {

    private final String name;
    private ObjectFactory<?> objectFactory;
    private volatile Object bean;

    BeanWrapper(String name, ObjectFactory<?> objectFactory) {
      this.name = name;
      this.objectFactory = objectFactory;
    }

    Object getBean() {
      if (bean == null) {
        // Double-checked on the volatile field and locked on the name, so concurrent first calls
        // make one factory call.
        synchronized (name) {
          if (bean == null) {
            this.bean = this.objectFactory.getObject();
          }
        }
      }
      return bean;
    }

    void destroy() {
      if (bean != null) {
        synchronized (name) {
          bean = null;
        }
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      BeanWrapper that = (BeanWrapper) o;
      // Equality and the hash use only the name, so the set built in clear holds one wrapper per
      // name.
      return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + ((name == null) ? 0 : name.hashCode());
      return result;
    }

    String getName() {
      return name;
    }
  }

  /**
   * cache
   */
  private static class MyScopeCache {

    private ConcurrentHashMap<String, BeanWrapper> cache = new ConcurrentHashMap<>();

    BeanWrapper remove(String name) {
      return cache.remove(name);
    }

    Collection<BeanWrapper> clear() {
      Collection<BeanWrapper> values = cache.values();
      // Copies the values into an insertion-ordered set before clearing, since the live values
      // view would empty with the map.
      Collection<BeanWrapper> wrappers = new LinkedHashSet<>(values);
      cache.clear();
      return wrappers;
    }

    BeanWrapper put(String name, BeanWrapper beanWrapper) {
      BeanWrapper result = cache.putIfAbsent(name, beanWrapper);
      return result == null ? beanWrapper : result;
    }
  }
}
