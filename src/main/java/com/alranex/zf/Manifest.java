/*
 * Holds the permission name string for receiving push messages.
 */
package com.alranex.zf;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.lhzs.coffee.bt.permission.JPUSH_MESSAGE";
	}
}
