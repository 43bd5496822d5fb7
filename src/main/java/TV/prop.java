package TV;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads "<name>.properties" from the working directory, each file once. Static field initialisers
 * call get, so it declares no checked exception: a missing file or key throws an unchecked one.
 */
public class prop {

	private static HashMap<String, Properties> files = new HashMap<String, Properties>();

	public static String get(String key, String name) {
		Properties properties = files.get(name);
		if (properties == null) {
			properties = new Properties();
			try (FileInputStream in = new FileInputStream(name + ".properties")) {
				properties.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + name + ".properties", e);
			}
			files.put(name, properties);
		}
		String value = properties.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException("No key " + key + " in " + name + ".properties");
		}
		return value.trim();
	}
}
