// Stand-in for the Kingdee Cosmic platform: the kinds of design-time metadata
package kd.bos.metadata.dao;

public enum MetaCategory {
	Entity
}
