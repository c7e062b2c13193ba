/*
 * Something run against a Scope, either plainly or under a given name.
 */
package app.linkage;

public interface Action {
  void execute(Scope exec) throws BuildException, CompileError;

  void executeWith(Scope exec, String name) throws BuildException, CompileError;
}
