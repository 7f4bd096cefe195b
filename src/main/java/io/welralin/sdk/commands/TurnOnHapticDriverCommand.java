package io.welralin.sdk.commands;

/**
 * Builds a HapticDriverTurnMotorOn write command that carries the caller's payload.
 */
public class TurnOnHapticDriverCommand extends WriteCommand
{
	public TurnOnHapticDriverCommand(byte[] payload)
	{
		super(CommandType.HapticDriverTurnMotorOn, payload);
	}
}
