package net.pridetia.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes bean properties by name through their getters and setters, so the property
 * "url" is read by getUrl() and written by setUrl(...).
 */
public final class BeanProperties {
  private BeanProperties() {
  }

  private static String capitalize(String property) {
    return Character.toUpperCase(property.charAt(0)) + property.substring(1);
  }

  public static Object get(Object bean, String property)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return bean.getClass().getMethod("get" + capitalize(property)).invoke(bean);
  }

  /**
   * Calls the one-argument setter whose parameter type accepts the value, so with setTimeout(long)
   * and setTimeout(String) the String "90000" goes to setTimeout(String).
   */
  public static void set(Object bean, String property, Object value)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    String name = "set" + capitalize(property);

    for (Method method : bean.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      if (method.getName().equals(name) && types.length == 1
          && (value == null ? !types[0].isPrimitive() : types[0].isInstance(value))) {
        method.invoke(bean, value);
        return;
      }
    }

    throw new NoSuchMethodException(bean.getClass().getName() + "." + name);
  }
}
