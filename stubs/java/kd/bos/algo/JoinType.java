// Stand-in for the Kingdee Cosmic platform: kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL
}
