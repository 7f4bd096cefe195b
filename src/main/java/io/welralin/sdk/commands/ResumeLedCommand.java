/*
 * Builds a write command from the EnableLed command type alone.
 */
package io.welralin.sdk.commands;

public class ResumeLedCommand extends WriteCommand
{
	public ResumeLedCommand()
	{
		super(CommandType.EnableLed);
	}
}
