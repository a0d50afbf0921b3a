package com.hi.fish.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings read once from config.properties on the classpath: the base url and the path of
 * each action.
 */
public class ConfigUtil {
	private static Properties properties = new Properties();

	static {
		try {
			InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream("config.properties");
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key is absent from config.properties.
	 */
	public static String getString(String param) {
		return properties.getProperty(param);
	}
}
