package ice.debug;

/**
 * Debug output.
 */
public class Debug
{
	/** Reports an exception. */
	public static void ex(Throwable e)
	{
		// Only prints the stack trace to standard error; nothing is rethrown.
		e.printStackTrace();
	}
}
