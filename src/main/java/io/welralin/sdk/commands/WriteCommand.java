/*
 * Base for one-reply write commands. The constructors pass the command type, optional function
 * byte, chunk length and payload on to Command. execute waits for a reply and returns true only
 * when one arrived that is neither a nack nor an error.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;

public class WriteCommand extends Command
{

	WriteCommand(CommandType commandType, byte[] chunk)
	{
		super(commandType, chunk);
	}

	WriteCommand(CommandType commandType, byte function, byte chunkLength)
	{
		super(commandType, function, chunkLength);
	}

	WriteCommand(CommandType commandType, byte function)
	{
		super(commandType, function);
	}

	WriteCommand(CommandType commandType)
	{
		super(commandType);
	}

	WriteCommand(CommandType commandType, byte function, byte[] chunk)
	{
		super(commandType, function, chunk);
	}

	WriteCommand(CommandType commandType, byte function, byte chunkLength, byte[] chunk)
	{
		super(commandType, function, chunkLength, chunk);
	}

	public boolean execute()
	{
		GattCharacteristic characteristic = waitForCharacteristic();
		if (characteristic == null)
			return false;

		if (isNack(characteristic))
			return false;

		// Subclasses override isError to set a more specific SdkError before this returns false.
		if (isError(characteristic))
			return false;

		return true;
	}
}
