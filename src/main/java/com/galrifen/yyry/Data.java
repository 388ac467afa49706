package com.galrifen.yyry;

/**
 * 数据交换的静态类
 * 
 */
public class Data {
	/**
	 * 关闭启动屏
	 */
	static public boolean closeSplash = false;
}
