/*
 * Wraps one java.util.logging logger per app and class pair. Each method logs at a fixed level,
 * passing the logger's own name as the source class and the caller's method name as the source
 * method.
 */
package tenx.common.utils.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces a class's work under the logger "appName.className", through java.util.logging.
 */
public class Tracer
{
	private final Logger _logger;

	public Tracer(String appName, String className)
	{
		_logger = Logger.getLogger(appName + "." + className);
	}

	public void debug(String methodName, String message)
	{
		// FINE is below the default INFO threshold, so debug lines are dropped unless the logger
		// or its handlers are set lower.
		_logger.logp(Level.FINE, _logger.getName(), methodName, message);
	}

	public void info(String methodName, String message)
	{
		_logger.logp(Level.INFO, _logger.getName(), methodName, message);
	}

	public void warn(String methodName, String message)
	{
		_logger.logp(Level.WARNING, _logger.getName(), methodName, message);
	}

	public void warn(String methodName, Throwable e)
	{
		// The exception's text becomes the message and the throwable is attached, so handlers can
		// print its stack trace. A null exception logs the text null.
		_logger.logp(Level.WARNING, _logger.getName(), methodName, String.valueOf(e), e);
	}

	public void error(String methodName, String message)
	{
		_logger.logp(Level.SEVERE, _logger.getName(), methodName, message);
	}

	public void error(String methodName, Throwable e)
	{
		_logger.logp(Level.SEVERE, _logger.getName(), methodName, String.valueOf(e), e);
	}
}
