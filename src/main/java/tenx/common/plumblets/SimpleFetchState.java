/*
 * Maps each SimpleFetchStates value to its ordinal and back, giving the state machine integer
 * indices into its transition table.
 */
package tenx.common.plumblets;

import tenx.common.utils.stm.IState;

public class SimpleFetchState implements IState<SimpleFetchStates> {
	@Override
	public int value(SimpleFetchStates state) {
		return state.ordinal();
	}

	public String name(int value) {
		return this.state(value).name();
	}

	@Override
	public SimpleFetchStates state(int value) {
		// Values outside 0 to 2 throw.
		switch (value) {
		case 0:
			return SimpleFetchStates.INITIALIZED;
		case 1:
			return SimpleFetchStates.NEW_REQUEST;
		case 2:
			return SimpleFetchStates.EXECUTED;
		default:
			throw new IllegalArgumentException("Invalid value !!");
		}
	}
}
