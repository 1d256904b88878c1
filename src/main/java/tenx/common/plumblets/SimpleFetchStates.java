/*
 * The three states of a fetch run, in the order of their integer codes.
 */
package tenx.common.plumblets;

public enum SimpleFetchStates {
	INITIALIZED, NEW_REQUEST, EXECUTED;
}
