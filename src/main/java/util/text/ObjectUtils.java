/*
 * Returns the object, or the fallback when the object is null.
 */
package util.text;

public class ObjectUtils {

	public static <T> T firstNonNull(final T object, final T defaultObject) {
		return (object == null) ? defaultObject : object;
	}

}
