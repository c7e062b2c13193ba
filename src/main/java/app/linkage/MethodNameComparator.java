/*
 * Orders name-keyed Method map entries by key with String.compareTo.
 */
package app.linkage;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;

class MethodNameComparator implements Comparator<Map.Entry<String, Method>> {
  @Override
  public int compare(Map.Entry<String, Method> left, Map.Entry<String, Method> right) {
    return left.getKey().compareTo(right.getKey());
  }
}
