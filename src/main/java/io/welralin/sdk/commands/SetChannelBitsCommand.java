package io.welralin.sdk.commands;

public class SetChannelBitsCommand extends WriteCommand
{
	/**
	 * Builds a write command carrying the caller's payload for channel 0 or 1; any other value
	 * selects Channel2.
	 */
	public SetChannelBitsCommand(short channel, byte[] payload)
	{
		super(channel == 0 ? CommandType.Channel0 : channel == 1 ? CommandType.Channel1 : CommandType.Channel2,
			payload);
	}
}
