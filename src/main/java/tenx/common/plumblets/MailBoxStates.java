/*
 * The declaration order sets each ordinal, which gives the state's row and column in the
 * transition table.
 */
package tenx.common.plumblets;

public enum MailBoxStates
{
	 INITIALIZED,
	 NEW_CONNECTION,
	 CONNECTED,
	 CLOSED
}
