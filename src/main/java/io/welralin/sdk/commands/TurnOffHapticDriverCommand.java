package io.welralin.sdk.commands;

/**
 * Builds a write command of type HapticDriverTurnMotorOff with no payload.
 */
public class TurnOffHapticDriverCommand extends WriteCommand
{
	public TurnOffHapticDriverCommand()
	{
		super(CommandType.HapticDriverTurnMotorOff);
	}
}
