package com.ixledex.io.log;

/**
 * Messages go to standard output, stack traces to standard error.
 */
public final class Log
{
	private Log()
	{
	}
	
	public static void print(final String message)
	{
		System.out.print(message);
	}
	
	public static void println(final String message)
	{
		System.out.println(message);
	}
	
	public static void printf(final String format, final Object... args)
	{
		System.out.printf(format, args);
	}
	
	public static void printStack(final Throwable throwable)
	{
		throwable.printStackTrace();
	}
	
	/**
	 * The context line is printed just before the trace.
	 */
	public static void printStack(final Throwable throwable, final String context)
	{
		synchronized(System.err)
		{
			System.err.println(context);
			throwable.printStackTrace();
		}
	}
}
