/*
 * Supplies the ClassLoader to use for a given Context2.
 */
package app.linkage;

public interface LoaderProvider2 {
  ClassLoader loaderFor(Context2 env);
}
