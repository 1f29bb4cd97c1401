// Stand-in for the Kingdee Cosmic platform: a property (field, entry) of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	DynamicObjectType getParent();
}
