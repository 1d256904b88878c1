package tenx.common.utils.stm;

/**
 * A state machine over a transition table: transitions[from][to] is 1 where the move is allowed.
 * It starts in state(0).
 */
public class StateTransitionMachine<T>
{
	private final int[][] _transitions;
	private final IState<T> _states;
	private int _current = 0;

	public StateTransitionMachine(int[][] transitions, IState<T> states)
	{
		_transitions = transitions;
		_states = states;
	}

	public synchronized T currentState()
	{
		return _states.state(_current);
	}

	public synchronized boolean isValidTransition(T to)
	{
		return _transitions[_current][_states.value(to)] == 1;
	}

	/**
	 * Moves to the given state; callers check isValidTransition() first where they mean to.
	 */
	public synchronized void transitionTo(T to)
	{
		_current = _states.value(to);
	}

	public synchronized void throwInvalidTransition(T to)
	{
		throw new IllegalStateException("Invalid transition from " + currentState() + " to " + to + "!");
	}
}
