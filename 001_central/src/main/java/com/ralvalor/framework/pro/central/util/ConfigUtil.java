package com.ralvalor.framework.pro.central.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 配置工具类 （支持中心化配置）
 */
public class ConfigUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtil.class);
  /**
   * Has to be set before any getter runs, because every lookup goes through it.
   */
  public static Environment evn;

  /**
   * <p>
   * 获取 是否 属性值
   * </p>
   *
   * @param key 配置名
   * @return 属性
   */
  public static boolean getFlag(String key) {
    /*
     * "true"忽略大小比较，这样就不会存在大小写的困扰
     */
    return "true".equalsIgnoreCase(getString(key));
  }

  /**
   * <p>
   * 获取开关 属性值
   * </p>
   *
   * @param key 配置名
   * @return 属性
   */
  public static boolean getSwitch(String key) {
    /*
     * "on"忽略大小比较，这样就不会存在大小写的困扰
     */
    return "on".equalsIgnoreCase(getString(key));
  }

  /**
   * <p>
   * 获取double 属性值
   * </p>
   *
   * @param key 配置名
   * @return 属性值
   */
  public static double getDoubleValue(String key) {
    Number number = getNumber(key);
    // A missing key makes getProperty return null, so this call throws NullPointerException.
    return number.doubleValue();
  }

  /**
   * <p>
   * 获取int 属性值
   * </p>
   *
   * @param key 配置名
   * @return 属性值
   */
  public static int getIntValue(String key) {
    Number number = getNumber(key);
    // Fractions are truncated, so 2.9 gives 2.
    return number.intValue();
  }

  /**
   * <p>
   * 获取 String 属性值
   * </p>
   *
   * @param key 配置名
   * @return 属性值
   */
  public static String getString(String key) {
    // Never null. A missing key gives "", so getFlag and getSwitch return false.
    return getStringSafe(key, null);
  }

  /**
   * <p>
   * 获取 Number 属性值
   * </p>
   *
   * @param key 配置名
   * @return 属性值
   */
  private static Number getNumber(String key) {
    try {
      return evn.getProperty(key, Number.class);
    } catch (Exception e) {
      LOGGER.error("获取 number 类型配置[{}]异常", key);
      // Conversion failures are logged with the key and rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * 获取 String 属性值，没有值时返回 defaultVale，defaultVale 为 null 时返回空串
   *
   * @param key 配置名
   * @param defaultVale 默认值
   * @return 属性值
   */
  public static String getStringSafe(String key, String defaultVale) {
    // The default is used only when the key is absent. A key that is present but empty also
    // returns "".
    return evn.getProperty(key, (defaultVale == null ? "" : defaultVale));
  }

}
