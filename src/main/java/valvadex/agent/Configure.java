package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from the file named by -Dvalvadex.config (default valvadex.conf in the working
 * directory). With no file every setting has its default.
 */
public class Configure extends Properties {

	private static Configure instance;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			try (InputStream in = new FileInputStream(System.getProperty("valvadex.config", "valvadex.conf"))) {
				instance.load(in);
			} catch (IOException e) {
			}
		}
		return instance;
	}

	public String getValue(String key, String def) {
		return getProperty(key, def).trim();
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, Boolean.toString(def)));
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
