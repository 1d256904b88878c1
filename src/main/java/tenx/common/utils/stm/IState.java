package tenx.common.utils.stm;

/**
 * Maps the states of a StateTransitionMachine to the row and column numbers of its transition table.
 */
public interface IState<T>
{
	int value(T state);

	T state(int value);
}
