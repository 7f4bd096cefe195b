package io.welralin.sdk.commands;

/**
 * Writes a channel's settings with function byte 0x02 and the payload. Channels other than 0 and 1
 * select Channel2.
 */
public class WriteChannelSettingsCommand extends WriteCommand
{
	public WriteChannelSettingsCommand(short channel, byte[] payload)
	{
		super(channel == 0 ? CommandType.Channel0 : channel == 1 ? CommandType.Channel1 : CommandType.Channel2,
			(byte) 0x02, payload);
	}
}
