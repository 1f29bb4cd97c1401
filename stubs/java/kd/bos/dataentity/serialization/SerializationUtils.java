// Stand-in for the Kingdee Cosmic platform: JSON serialization (on fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
	}

	public static <T> T fromJsonString(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
