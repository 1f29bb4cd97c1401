// Stand-in for the Kingdee Cosmic platform: the design-time metadata of an entity (its items: the entity, entries, fields)
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
	private final List<EntityItem<?>> items = new ArrayList<>();

	/** The header first, then each level's fields, entries and sub-entries in the metadata's order. */
	public List<EntityItem<?>> getItems() {
		return items;
	}
}
