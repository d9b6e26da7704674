package com.wellatix.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a model object's public fields from the JSON values of the same name.
 */
public class JSONParser {

	/** The format in which the app stores and sends its dates. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Creates an object of the given class and sets each public field that the JSON object
	 * holds: strings, dates, enums by their name and nested model objects. Fields that are
	 * missing or null keep their default value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object populateObjectFromJSON(Class<?> objectClass, JSONObject json) throws JSONException {
		Object object;
		try {
			object = objectClass.newInstance();
			for (Field field : objectClass.getFields()) {
				String name = field.getName();
				if (Modifier.isStatic(field.getModifiers()) || json.isNull(name)) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(object, json.getString(name));
				} else if (type == java.util.Date.class) {
					field.set(object, new SimpleDateFormat(DATE_FORMAT).parse(json.getString(name)));
				} else if (type.isEnum()) {
					field.set(object, Enum.valueOf((Class<Enum>) type, json.getString(name)));
				} else {
					field.set(object, populateObjectFromJSON(type, json.getJSONObject(name)));
				}
			}
		} catch (ParseException e) {
			throw new JSONException("Date could not be parsed: " + e.getMessage());
		} catch (ReflectiveOperationException e) {
			throw new JSONException(objectClass.getName() + " could not be filled: " + e.getMessage());
		}
		return object;
	}
}
