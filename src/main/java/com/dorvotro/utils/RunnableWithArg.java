/*
 * Like Runnable, but run takes one argument of type T_Arg and returns nothing.
 */
package com.dorvotro.utils;

public interface RunnableWithArg<T_Arg>
{
	void run(T_Arg arg);
}
