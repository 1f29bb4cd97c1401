// Stand-in for the Kingdee Cosmic platform: the design-metadata JSON serializer ("_Type_" then the bean's properties, multi-language texts by language)
package kd.bos.dataentity.serialization;

import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.LocaleString;

public class DcJsonSerializer {
	private static final ValueFilter LOCALE = (obj, name, value) -> value instanceof LocaleString
			? Collections.singletonMap(LocaleString.DEFAULT_LANG, ((LocaleString) value).getLocaleValue_zh_CN()) : value;

	private final ListDcxmlBinder binder;

	public DcJsonSerializer(ListDcxmlBinder binder) {
		this.binder = binder;
	}

	/** The object as JSON; baseEntity (the object it differs from) is not used by the stand-in. */
	public String serializeToString(Object dataEntity, Object baseEntity) {
		JSONObject json = new JSONObject(true);
		json.put("_Type_", dataEntity.getClass().getSimpleName());
		json.putAll(JSON.parseObject(JSON.toJSONString(dataEntity, LOCALE, SerializerFeature.DisableCircularReferenceDetect)));
		return json.toJSONString();
	}
}
