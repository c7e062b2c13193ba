/*
 * Resolves a type within a scope and a loader cache, either with the default loader or with a
 * given class loader.
 */
package app.linkage;

public abstract interface ClassResolver
{
  public abstract ResolvedType resolve(Scope scope, LoaderCache cache);

  public abstract ResolvedType resolve(ClassLoader loader, Scope scope, LoaderCache cache);
}
