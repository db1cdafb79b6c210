/*
 * Holds a fixed table of share targets, each pairing a lookup key with a package-name fragment and
 * a display name. getConfig scans the table for an exact, case-sensitive key match and returns
 * null when no entry matches.
 */
package org.evderel;

public class ShareAppConfig {

	private static final ShareAppConfig[] configs = new ShareAppConfig[] {
			new ShareAppConfig("QQ", "tencent.mobileqq", "手机QQ"),
			new ShareAppConfig("QZone", "com.qzone", "QQ空间"),
			new ShareAppConfig("WeChat", "com.tencent.mm", "微信"),
			new ShareAppConfig("Weibo", "com.sina.weibo", "新浪微博") };

	public static ShareAppConfig getConfig(String name) {
		for (ShareAppConfig config : configs) {
			if (config.name.equals(name)) {
				return config;
			}
		}
		return null;
	}

	public final String name;
	public final String packageName;
	public final String cnName;

	private ShareAppConfig(String name, String packageName, String cnName) {
		this.name = name;
		this.packageName = packageName;
		this.cnName = cnName;
	}
}
