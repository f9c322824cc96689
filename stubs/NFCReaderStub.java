/*
 * Stand-in for the NFC card reader device, which this machine lacks; not the real reader. A Modbus
 * RTU slave, unit 1, 19200 baud 8N1, holding one card of 64 blocks of 16 bytes (all zero at start)
 * and one 6-byte key, that serves the register exchange of NFCModbus at READ_ADDRESS and
 * WRITE_ADDRESS. Run: java -cp target/nativenfcreader.jar stubs/NFCReaderStub.java PORT [KEY_HEX]
 */
package stubs;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import fr.dorlalix.nativenfcreader.NFCModbus;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class NFCReaderStub {
	private static final int AREA_SIZE = 1024;
	private final byte[][] mCard = new byte[64][16];
	private final byte[] mKey;
	private final ModbusSlave mSlave;

	public static void main(String[] args) throws Exception {
		new NFCReaderStub(args[0], DatatypeConverter.parseHexBinary(args.length > 1 ? args[1] : "FFFFFFFFFFFF"));
		System.err.println("NFC reader stand-in listening on " + args[0]);
	}

	public NFCReaderStub(String portName, byte[] key) throws Exception {
		this.mKey = key;
		SimpleProcessImage image = new SimpleProcessImage(1);
		new Area(image, NFCModbus.READ_ADDRESS, false);
		new Area(image, NFCModbus.WRITE_ADDRESS, true);
		SerialParameters parameters = new SerialParameters(portName, 19200, 0, 0, 8, 1, 0, false);
		parameters.setEncoding("rtu");
		mSlave = ModbusSlaveFactory.createSerialSlave(parameters);
		mSlave.addProcessImage(1, image);
		mSlave.open();
	}

	public void close() {
		mSlave.close();
	}

	/**
	 * The registers at one address: a request written there is answered in the same registers,
	 * request number then status, with the final status (and a read's data) held back until the
	 * first poll, which sees STATUS_IN_PROGRESS.
	 */
	private class Area {
		private final AreaRegister[] mRegisters = new AreaRegister[AREA_SIZE];
		private final boolean mWrite;
		private int[] mPendingReply;

		Area(SimpleProcessImage image, int address, boolean write) {
			this.mWrite = write;
			for (int i = 0; i < AREA_SIZE; i++) {
				mRegisters[i] = new AreaRegister(this, i);
				image.addRegister(address + i, mRegisters[i]);
			}
		}

		/** Request number and status are stored low byte first. */
		private int swapped(int index) {
			int value = mRegisters[index].getValue();
			return ((value & 0xFF) << 8) | (value >> 8);
		}

		private void put(int index, int value, boolean swap) {
			mRegisters[index].setValue(swap ? new byte[]{(byte) value, (byte) (value >> 8)} : new byte[]{(byte) (value >> 8), (byte) value});
		}

		private int lastIndex() {
			return 4 + swapped(1) * (mWrite ? 9 : 1);
		}

		private void process() {
			int count = swapped(1);
			int stride = mWrite ? 9 : 1;
			byte[] key = new byte[6];
			for (int d = 0; d < 3; d++) {
				key[d * 2] = (byte) (mRegisters[2 + d].getValue() >> 8);
				key[d * 2 + 1] = (byte) mRegisters[2 + d].getValue();
			}
			boolean ok = Arrays.equals(key, mKey);
			for (int n = 0; n < count; n++) {
				ok &= (mRegisters[5 + n * stride].getValue() & 0xFF) < mCard.length;
			}
			int[] reply = new int[mWrite || ! ok ? 2 : 2 + count * 8];
			reply[1] = ok ? NFCModbus.STATUS_OK : NFCModbus.STATUS_ERROR;
			for (int n = 0; ok && n < count; n++) {
				byte[] block = mCard[mRegisters[5 + n * stride].getValue() & 0xFF];
				for (int d = 0; d < 8; d++) {
					if (mWrite) {
						int value = mRegisters[6 + n * stride + d].getValue();
						block[d * 2] = (byte) (value >> 8);
						block[d * 2 + 1] = (byte) value;
					} else {
						reply[2 + n * 8 + d] = ((block[d * 2] & 0xFF) << 8) | (block[d * 2 + 1] & 0xFF);
					}
				}
			}
			System.err.println((mWrite ? "write" : "read") + " of " + count + " blocks, status " + reply[1]);
			put(1, NFCModbus.STATUS_IN_PROGRESS, true);
			mPendingReply = reply;
		}

		private void polled() {
			if (mPendingReply != null) {
				put(1, mPendingReply[1], true);
				for (int i = 2; i < mPendingReply.length; i++) {
					put(i, mPendingReply[i], false);
				}
				mPendingReply = null;
			}
		}
	}

	/**
	 * j2mod's slave stores each register of a write through setValue(int), in order, so the last
	 * register of a request tells when it has all come in; the reply goes out through toBytes.
	 */
	private static class AreaRegister extends SimpleRegister {
		private final Area mArea;
		private final int mIndex;

		AreaRegister(Area area, int index) {
			super((byte) 0, (byte) 0);
			this.mArea = area;
			this.mIndex = index;
		}

		@Override
		public synchronized void setValue(int value) {
			super.setValue(value);
			if (mIndex >= 4 && mIndex == mArea.lastIndex()) {
				mArea.process();
			}
		}

		@Override
		public synchronized byte[] toBytes() {
			byte[] bytes = super.toBytes();
			if (mIndex == 1) {
				mArea.polled();
			}
			return bytes;
		}
	}
}
