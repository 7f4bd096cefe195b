/*
 * Builds a write command for one channel's command type with function byte 0x03. Channels 0 and 1
 * map directly, and any other value, including negatives, selects Channel2.
 */
package io.welralin.sdk.commands;

public class RestoreDefaultChannelSettingsCommand extends WriteCommand
{
	public RestoreDefaultChannelSettingsCommand(short channel)
	{
		super(channel == 0 ? CommandType.Channel0 : channel == 1 ? CommandType.Channel1 : CommandType.Channel2,
			(byte) 0x03);
	}
}
