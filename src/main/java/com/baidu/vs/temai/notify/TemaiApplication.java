/*
 * Application class that only defers startup to the FrontiaApplication base.
 */
package com.baidu.vs.temai.notify;

import com.baidu.frontia.FrontiaApplication;

public class TemaiApplication extends FrontiaApplication{
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
