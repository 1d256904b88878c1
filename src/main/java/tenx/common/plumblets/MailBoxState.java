/*
 * Converts mailbox states to integer indexes and back, so a state machine can look states up in
 * its transition table.
 */
package tenx.common.plumblets;

import tenx.common.utils.stm.IState;

/**
 *
 * @Purpose Implementation for IState interface.
 */
public class MailBoxState implements IState<MailBoxStates> 
{

	@Override
	public int value(MailBoxStates state) 
	{
		return state.ordinal();
	}

	public String name(int value) 
	{
		return state(value).name();
	}

	@Override
	public MailBoxStates state(int value) 
	{
		// Cases follow the enum's declaration order, so state(value(s)) returns s; any value
		// outside 0 to 3 throws.
		switch ( value )
		{
			case 0 : return MailBoxStates.INITIALIZED;
			case 1 : return MailBoxStates.NEW_CONNECTION;
			case 2 : return MailBoxStates.CONNECTED;
			case 3 : return MailBoxStates.CLOSED;
			default :
				throw new IllegalArgumentException("Invalid value !!");
		}
	}

	
	
}
