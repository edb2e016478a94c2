/*
 * Holds one app-wide static value, chat_point, starting at 150 and writable by any code.
 */
package com.multiplatform.helper;

public class Constant {
	public static int chat_point = 150;
}
