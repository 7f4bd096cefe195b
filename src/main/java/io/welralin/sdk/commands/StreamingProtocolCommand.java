/*
 * Base for decoders of 20-byte streaming packets. readDataPoint reads packets from the
 * characteristic whose 16-bit UUID is 0x0003, hands each valid one with a wall-clock timestamp to
 * the subclass's analyze, and reports problems through the DataPointEvent kept in the inherited
 * value field. Subclasses fill dataPoint, call setTicksLost to count dropped packets and measure
 * the rate, convert raw readings with the range-indexed helpers, and publish through
 * didUpdateData. The tick and rate counters live on the instance and readDataPoint does not reset
 * them, so one instance serves one stream.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.utils.BluetoothUtils;

import java.util.Locale;

public abstract class StreamingProtocolCommand extends Command 
{

	/**
	 * The three-argument form carries a detail value, here the bad packet length. The two-argument
	 * form carries an error with null data, and the one-argument form carries a decoded point.
	 */
	public interface DataPointEvent
	{
		void onReceiveDataPoint(DataPoint dataPoint, SdkError error, Object param);

		void onReceiveDataPoint(DataPoint dataPoint, SdkError error);

		void onReceiveDataPoint(DataPoint dataPoint);
	}

	/**
	 * Receives only packets of exactly 20 bytes, with System.currentTimeMillis() taken at receipt.
	 */
	abstract void analyze(byte[] data, long timestamp);

	abstract void setCommandLog(String s);

	StreamingProtocolCommand(DataPointEvent dataPointEvent, short samplingPeriod)
	{
		super(CommandType.GeneralStreamingProtocol.getNumVal(), dataPointEvent);
		// Uses integer division: a 3 ms period gives 333, and a period above 1000 gives 0. A
		// period of 0 throws ArithmeticException.
		nominalSamplingFrequency = 1000 / samplingPeriod;
	}

	protected DataPoint dataPoint = null;
	protected int gRangeIndex = 0;
	protected int dpsRangeIndex = 0;
	protected int gaussRangeIndex = 0;
	/**
	 * Holds the packet count of the last window that ran longer than one second.
	 */
	private int actualSamplingFrequency = 0;
	private int oneSecondPacketCount = 0;
	private long oneSecondStartMillis = 0;
	private int nominalSamplingFrequency = 0;
	/**
	 * Zero means no packet has been seen yet, so the first packet counts no losses.
	 */
	private int lastTick = 0;

	public void readDataPoint()
	{
		terminated = false;
		// Runs until a null read reports ERROR_STOP or an interrupt. Timeouts are retried silently,
		// and other errors are reported without ending the loop.
		do
		{
			BluetoothGattCharacteristic characteristic = waitForCharacteristic(false);
			// A null result with any error other than stop or interrupt is not reported, and the
			// loop waits again.
			if (characteristic != null)
			{
				if (!isInternalError())
				{
					byte[] data = characteristic.getValue();

					// A packet of any other length is not analyzed, and its length is passed as
					// the detail value.
					if (data.length != 20)
					{
						((DataPointEvent) value).onReceiveDataPoint(null, SdkError.ERROR_UNEXPECTED_PROTOCOL_LENGTH,
							data.length);
					}
					else
					{
						analyze(data, System.currentTimeMillis());
					}
				}
				else
				{
					if (getLastError() != SdkError.ERROR_TIMEOUT)
					{
						((DataPointEvent) value).onReceiveDataPoint(null, getLastError());
					}
				}
			}
			else if (getLastError() == SdkError.ERROR_STOP || getLastError() == SdkError.ERROR_INTERRUPTED_EXCEPTION)
			{
				break;
			}

		} while (true);
		// Runs only after the loop breaks on ERROR_STOP or an interrupt.
		stopped();
	}

	protected int getAccelerometerRangeIndex(byte[] data)
	{
		// Reads bits 2-3 of byte 1. For example, 0x2C gives 3. The mask discards the sign bits
		// that the byte-to-int widening copies in.
		return (data[1] >>> 2) & 0x03;
	}

	protected int getGyroscopeRangeIndex(byte[] data)
	{
		// Reads bits 4-5 of byte 1, so 0x2C gives 2.
		return (data[1] >>> 4) & 0x03;
	}

	protected int getMagnetometerRangeIndex(byte[] data)
	{
		// Reads bits 6-7 of byte 1. The mask keeps the result at 0-3 even for negative bytes: 0xC0
		// gives 3.
		return (data[1] >>> 6) & 0x03;
	}

	protected void setTicksLost()
	{
		if (lastTick != 0)
		{
			// With lastTick 10 and a current tick of 14, 3 packets are lost. A repeated or smaller
			// tick gives zero or less, which counts as no loss.
			int deltaTick = dataPoint.tick - lastTick - 1;
			if (deltaTick > 0)
				setCommandLog(String.format(Locale.US, "Packets lost: %d (Last tick: %d, current tick: %d)",
					deltaTick, lastTick, dataPoint.tick));
			// Adds to whatever packetsLost dataPoint already held.
			dataPoint.packetsLost += Math.max(deltaTick, 0);
		}

		lastTick = dataPoint.tick;

		// Once more than 1000 ms have passed since the window start, the finished window's count
		// becomes the actual frequency and a new window starts. On the first packet the start is
		// 0, so the rate reads 0 for about the first second.
		if (dataPoint.timestamp - oneSecondStartMillis > 1000)
		{
			oneSecondStartMillis = dataPoint.timestamp;
			actualSamplingFrequency = oneSecondPacketCount;
			oneSecondPacketCount = 0;
		}

		dataPoint.actualSamplingFrequency = actualSamplingFrequency;
		dataPoint.nominalSamplingFrequency = nominalSamplingFrequency;
		// Counted after the window check, so the packet that opens a window is counted in it.
		oneSecondPacketCount++;
	}

	protected float accel10BitsToFloat(int rangeIndex, short rawValue)
	{
		// Valid only for rangeIndex 0-3, which the range getters always produce.
		float[] lookup = new float[] { 0.003906253f, 0.007812480f, 0.015625024f, 0.031249983f };
		float conversion = lookup[rangeIndex];
		// Sign-extends a 10-bit value: 1023 becomes -1 and 512 becomes -512. With range 0, a raw
		// value of 256 gives about 1.0.
		return conversion * (rawValue < 512 ? rawValue : -(1024 - rawValue));
	}

	protected float accel16BitsToFloat(int rangeIndex, short rawValue)
	{
		float[] lookup = new float[] { 0.0000610352f, 0.0001220700f, 0.0002441410f, 0.0004882810f };
		float conversion = lookup[rangeIndex];
		// The short is already signed. With range 1, a raw value of 8192 gives about 1.0.
		return conversion * rawValue;
	}

	protected float gyro10BitsToFloat(int rangeIndex, short rawValue)
	{
		float[] lookup = new float[] { 0.5600f, 1.1200f, 2.2400f, 4.4800f };
		float conversion = lookup[rangeIndex];
		// Same 10-bit sign handling as the accelerometer. With range 0, a raw value of 1020
		// becomes -4 and gives -2.24.
		return conversion * (rawValue < 512 ? rawValue : -(1024 - rawValue));
	}

	protected float gyro16BitsToFloat(int rangeIndex, short rawValue)
	{
		float[] lookup = new float[] { 0.008750f, 0.017500f, 0.035000f, 0.070000f };
		float conversion = lookup[rangeIndex];
		// The short is already signed. With range 0, a raw value of 1000 gives 8.75.
		return conversion * rawValue;
	}

	protected float magnet10BitsToFloat(int rangeIndex, short rawValue)
	{
		float[] lookup = new float[] { 0.009344f, 0.018688f, 0.028032f, 0.037376f };
		float conversion = lookup[rangeIndex];
		// Same 10-bit sign handling. With range 1, a raw value of 100 gives about 1.87.
		return conversion * (rawValue < 512 ? rawValue : -(1024 - rawValue));
	}

	/**
	 * Publishes the current dataPoint instance through the callback.
	 */
	protected void didUpdateData()
	{
		((DataPointEvent) value).onReceiveDataPoint(dataPoint);
	}
	
	/**
	 * Compared with the 16-bit part of each incoming UUID.
	 */
	protected final short myCharacteristic = (short) 0x0003;
	@Override
	protected boolean isMyCharacteristic(GattCharacteristic characteristic)
	{
		Long uuid16 = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
		return myCharacteristic ==  uuid16.shortValue();
	}
}
