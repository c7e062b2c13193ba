/*
 * Entry point: main builds the application and starts it with the command-line arguments. The
 * constructor creates the session before passing it to init, and login delegates to that session.
 */
package app.linkage;

public class MainApp extends BaseApp
	{
		protected Session session;

		public static void main(String[] args) throws Throwable
		{
			(new MainApp()).start(args);
		}

		public MainApp() throws CompileException, BuildException
		{
			super();
			this.setMainClass("a.ji");
			this.session = new Session();
			this.init(Scope.get(), this.session);
		}

		public boolean login(String first, String second, String third) throws CompileException, BuildException
		{
			return this.session.login(first, second, third);
		}
	}
