// Stand-in for the Kingdee Cosmic platform: fills the stand-in database from JSON (shared by the example and the tests).
package kd.bos.testdata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.MetaRegistry;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Store;
import kd.bos.orm.impl.Values;

/**
 * Data files: <code>{ "&lt;entity&gt;": [ { "&lt;field&gt;": value, "&lt;entryKey&gt;": [ { ..., "&lt;subEntryKey&gt;": [ ... ] } ] } ] }</code>.
 * "id" (also of entry rows) may be given, else ids are generated; basedata fields take the referenced id (the number
 * for entities with a text pk); dates are "yyyy-MM-dd[ HH:mm:ss]"; entities are saved in the order of the file.
 */
public final class DataLoader {

	private DataLoader() {
	}

	/** Saves the objects of a JSON text; returns the saved headers by entity, in file order. */
	public static Map<String, List<DynamicObject>> load(String json) {
		JSONObject root = JSON.parseObject(json, Feature.OrderedField);
		Map<String, List<DynamicObject>> saved = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : root.entrySet()) {
			MainEntityType type = MetaRegistry.require(e.getKey());
			List<DynamicObject> objs = new ArrayList<>();
			Object v = e.getValue();
			JSONArray arr = v instanceof JSONArray ? (JSONArray) v : new JSONArray(java.util.Collections.singletonList(v));
			for (Object item : arr) {
				DynamicObject o = new DynamicObject(type);
				fill(o, type, (JSONObject) item);
				objs.add(o);
			}
			ObjectStore.save(objs.toArray(new DynamicObject[0]));
			saved.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(objs);
		}
		return saved;
	}

	/** Saves the objects of a JSON classpath resource (e.g. "example/data.json"). */
	public static Map<String, List<DynamicObject>> loadResource(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = DataLoader.class.getClassLoader();
		}
		try (InputStream in = cl.getResourceAsStream(p)) {
			if (in == null) {
				throw new IllegalArgumentException("stand-in: no classpath resource " + path);
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return load(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + path, e);
		}
	}

	/** Empties every table of the stand-in database. */
	public static void reset() {
		Store.ensureReady();
		Store.truncateAll();
	}

	private static void fill(DynamicObject o, DynamicObjectType type, JSONObject data) {
		for (Map.Entry<String, Object> f : data.entrySet()) {
			String key = f.getKey();
			Object v = f.getValue();
			DynamicProperty p = type.getProperty(key);
			if (p == null) {
				throw new IllegalArgumentException("stand-in data: " + type.getName() + " has no field '" + key + "'");
			}
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
				DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
				if (v instanceof JSONArray) {
					for (Object r : (JSONArray) v) {
						DynamicObject row = rows.addNew();
						fill(row, it, (JSONObject) r);
					}
				}
				continue;
			}
			if ("seq".equals(p.getFieldType())) {
				continue;
			}
			if (v instanceof JSONObject && p instanceof BasedataProp) {
				v = ((JSONObject) v).get("id");
			}
			if ("localestring".equals(p.getFieldType())) {
				o.set(p.getName(), v == null ? null : new LocaleString(v.toString()));
			} else if ("date".equals(p.getFieldType()) && v instanceof String) {
				o.set(p.getName(), Values.parseDate((String) v));
			} else {
				o.set(p.getName(), v);
			}
		}
	}
}
