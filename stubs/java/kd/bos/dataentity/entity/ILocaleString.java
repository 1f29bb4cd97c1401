// Stand-in for the Kingdee Cosmic platform: a multi-language text (only the current, zh_CN, value is kept apart).
package kd.bos.dataentity.entity;

public interface ILocaleString {

	String getLocaleValue();
}
