// Stand-in for the Kingdee Cosmic platform: the base of the platform's operations
package kd.bos.form.operate;

public abstract class AbstractOperate extends FormOperate {
}
