package ice.util;

/**
 * Shared definitions and helpers.
 */
public class Defs
{
	/** Returns the class of that name, or null when it is not there. */
	public static Class getClass(String name)
	{
		// Loads and initializes the class; only ClassNotFoundException becomes null.
		try { return Class.forName(name); }
		catch (ClassNotFoundException e) { return null; }
	}
}
