package ice.util;

import java.io.IOException;

/**
 * An I/O failure named by its module, group and code.
 */
public class ICEException extends IOException
{
	/** Creates the exception for a module, group and code. */
	public ICEException(int module, int group, int code)
	{
		// Module 1, group 2 and code 3 give "ICE error 1.2.3".
		super("ICE error " + module + "." + group + "." + code);
	}
}
