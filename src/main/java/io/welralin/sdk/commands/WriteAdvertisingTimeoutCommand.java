package io.welralin.sdk.commands;

/**
 * Builds a SystemConfiguration write command with function byte 0x02 and the caller's payload.
 */
public class WriteAdvertisingTimeoutCommand extends WriteCommand
{
	public WriteAdvertisingTimeoutCommand(byte[] payload)
	{
		super(CommandType.SystemConfiguration, (byte) 0x02, payload);
	}
}
