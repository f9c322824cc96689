/*
 * Reads and writes MIFARE-style card blocks through a card reader reached as a Modbus RTU slave on
 * a serial port. Each public operation connects, writes one request into a register window (0x1000
 * for reads, 0x2000 for writes), then polls the same window until the slave echoes the request
 * number with a final status, and finally disconnects. Requests are tagged with mRequestNumber,
 * which is incremented after every exchange so the next request carries a fresh number. Register
 * bytes are swapped on the wire, which getRegisterValue and setRegisterValue handle.
 */
package fr.dorlalix.nativenfcreader;

import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFCModbus {
	/**
	 * Pause between status polls while the slave reports STATUS_IN_PROGRESS.
	 */
	public static final int WAIT_RETRY_MS = 5;
	public static final int READ_ADDRESS = 4096; //0x1000
	public static final int WRITE_ADDRESS = 8192; //0x2000
	public static final int STATUS_INIT = -1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_IN_PROGRESS = 1;
	public static final int STATUS_OK = 0;
	
	/**
	 * One card block addressed by sector and block number, carrying exactly 16 data bytes.
	 */
	static class Block {
		private final int mSector;
		private final int mBlock;
		private final byte[] mData = new byte[16];
		
		/**
		 * when using for write data is not nul
		 * @param sector
		 * @param block
		 * @param data
		 * @throws Exception 
		 */
		public Block(int sector, int block, byte[] data) throws Exception {
			this.mSector = sector;
			this.mBlock = block;
			// A null data array leaves the 16 bytes at zero, so they can be filled by a read; any
			// other length than 16 is rejected.
			if (data != null) {
				if (data.length != mData.length) throw new Exception("wrong data size");
				for (int i = 0; i < mData.length; i++) {
					this.mData[i] = data[i];
				}
			}
		}
		
		public Block(int sector, int block) throws Exception {
			this(sector, block, null);
		}
	}
	
	/**
	 * Shared state for one exchange: the number echoed back by the slave, the last polled status
	 * and a 6-byte key copied into the request.
	 */
	static class NFCRequest {
		private final int mRequestNumber;	
		private int mStatus = STATUS_INIT;
		private byte[] mKey = new byte[6];
		private final List<Block> mBlocks = new ArrayList<>();
		
		public NFCRequest(int requestNumber, byte[] key) {
			this.mRequestNumber = requestNumber;
			// The key is copied byte by byte and must be exactly 6 bytes, since it fills three
			// registers of the request.
			if (key == null || key.length != mKey.length) throw new InvalidParameterException();
			for (int i = 0; i < mKey.length; i++) {
				this.mKey[i] = key[i];
			}
		}
	}
	
	private int mTimeoutMs = 4000;	
	private int mBaudrate = 19200;
	private int mSlaveID = 1;
	private ModbusSerialMaster mMaster;
	/**
	 * Number of the next request; each exchange increments it in a finally block, even when the
	 * exchange fails.
	 */
	private int mRequestNumber = 333;
	private String mPortName;
	
	/**
	 * A null or blank port name is rejected here, before any connection is attempted.
	 */
	public NFCModbus(String portName) throws PluginException {
		if (portName == null || portName.trim().isEmpty()) {
			throw new PluginException(PluginException.PLUGIN_STATUS_NO_COM_SELECTED_ERROR, "Aucune com sélectionnée");
		}
		
		this.mPortName = portName;
	}
	
	public void connect() throws Exception {
		String osName = System.getProperty("os.name");
		// On systems other than Windows the port is a device path, so it must exist and be
		// writable before the serial master opens it.
		if (! osName.toLowerCase().startsWith("win")) {
			File file = new File(mPortName);
			if (! file.exists()) {
				throw new PluginException(PluginException.PLUGIN_STATUS_PORT_NOT_FOUND_ERROR,"Ce port com n'existe pas : " + mPortName);
			}
			
			if (! file.canWrite()) {
				throw new PluginException(PluginException.PLUGIN_STATUS_PORT_WRITE_RIGHT_ERROR,"Ce port com n'a pas les droits en écriture : " + mPortName);
			}
		}
		
		System.err.println("Connect...");
		System.err.println("Port : " + mPortName + " Baudrate : " + mBaudrate + " id slave : " + mSlaveID + " timeout : " + mTimeoutMs + " ms");
		// 8 data bits and 1 stop bit; the zero arguments are the flow-control and parity codes.
		SerialParameters inParameters = new SerialParameters(mPortName, mBaudrate, 0, 0, 8, 1, 0, false);
		inParameters.setEncoding("rtu");
		mMaster = new ModbusSerialMaster(inParameters);
		mMaster.connect();
		System.err.println("Connected");
	}
	
	/**
	 * Request layout is request number, block count, three key registers, then one sector/block
	 * register per block, so 3 blocks take 5 + 3 = 8 registers. The answer holds request number,
	 * status, then 8 registers (16 bytes) per block; with the 125-register read cap at most 15
	 * blocks fit in one call.
	 */
	private void readNfc(NFCRequest request) throws Exception {
		try {
			System.err.println("try to read : ");
			for (Block block : request.mBlocks) {
				System.err.println("Sector : " +  block.mSector + " Block : " + block.mBlock);
			}
			Register registers[] =  new SimpleRegister[5 + request.mBlocks.size()];
			
			for (int i = 0; i < registers.length; i++) {
				registers[i] = new SimpleRegister((byte) 0, (byte) 0);
			}
			
			int i = 0;
			setRegisterValue(registers[i], request.mRequestNumber); //req number
			i++;
			setRegisterValue(registers[i], request.mBlocks.size()); //nb 
			i++;
			for (int d = 0; d < request.mKey.length / 2; d++) {
				registers[i] = new SimpleRegister(request.mKey[d * 2], request.mKey[d * 2 + 1]);
				i++;
			}
			for (Block block : request.mBlocks) {
				// Sector and block numbers are cast to bytes, so only their low 8 bits reach the
				// slave.
				registers[i] = new SimpleRegister((byte) block.mSector, (byte) block.mBlock);
				i++;
			}

			//send request
			sendWriteRequest(READ_ADDRESS, registers);
			
			//get result
			long timeLimitMs = System.currentTimeMillis() + mTimeoutMs;
			Register[] receivedRegisters = null;
			System.err.println("while");
			// Polling stops on a final status or when the timeout passes; a timeout with status
			// still -1 or 1 ends in the failure branch below.
			while ((request.mStatus == STATUS_INIT || request.mStatus == STATUS_IN_PROGRESS) && System.currentTimeMillis() < timeLimitMs)
			{
				//On lit que les données utiles
				receivedRegisters = sendReadRequest(READ_ADDRESS, 2 + request.mBlocks.size() * 8);
				
				i = 0;
				int requestNb = getRegisterValue(receivedRegisters[i]);
				i++;
				// The slave must answer with the number just written; any other number ends the
				// exchange at once.
				if (requestNb != request.mRequestNumber) {
					System.err.println("wrong request number " + requestNb);
					throw new Exception("wrong request number " + requestNb);
				}
				request.mStatus = getRegisterValue(receivedRegisters[i]);
				i++;
				if (request.mStatus == STATUS_IN_PROGRESS) {
					Thread.sleep(WAIT_RETRY_MS);
				}
			}

			if (request.mStatus != STATUS_OK) {
				System.err.println("read failed, status : " + request.mStatus);
				throw new PluginException(Integer.toString(request.mStatus), "read failed, status : " + request.mStatus);
			}

			//utilse que si read ok
			for(Block block : request.mBlocks) {
				for (int d = 0; d < 8; d++) {
					byte[] bytes = receivedRegisters[i].toBytes();
					i++;
					block.mData[d*2] = bytes[0];
					block.mData[d*2+1] = bytes[1];
				}
			}
			
			System.err.println("Readed values : ");
			for (Block block : request.mBlocks) {
				System.err.print("Sector : " +  block.mSector + " Block : " + block.mBlock + " data :");
				for (byte b : block.mData){
					System.err.print(" " + String.format("%x", b));
				}
				System.err.println();				
			}
		} finally {
			mRequestNumber++;
		}
	}
	
	/**
	 * Reads 64 blocks in 8 batches of 8, each batch needing 2 + 8 * 8 = 66 registers, and returns
	 * 64 * 16 = 1024 bytes in block order.
	 */
	public byte[] readAll(byte[] key) throws Exception{
		try {
			connect();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			NFCRequest request = new NFCRequest(mRequestNumber, key);
			
			for (int loop = 0; loop < 64; loop++) {
				// Block numbers run 0 to 63 across the card while the sector is loop / 4, so block
				// 9 is sent as sector 2.
				request.mBlocks.add(new Block(loop / 4, loop));
				if (loop % 8 == 7) {
					//process
					readNfc(request);
					if (request.mStatus == STATUS_OK) {
						for (Block b: request.mBlocks) {
							baos.write(b.mData);
						}
					} else {
						throw new Exception("status : " + request.mStatus);
					}
					
					// readNfc has already incremented mRequestNumber, so the next batch is built
					// with the new number.
					request = new NFCRequest(mRequestNumber, key);
				}							
			}
			return baos.toByteArray(); 
		} finally {
			disconnect();
		}
	}
	
	/**
	 * Reads the blocks listed in the request's sectors array in one exchange and writes them back
	 * as sectors holding hex-encoded 16-byte data.
	 */
	public void readPart(JSONObject json_request, byte[] key, JSONObject json_response) throws Exception {
		try {
			connect();
			NFCRequest request_read = new NFCRequest(mRequestNumber, key);
			
			JSONArray sectors = json_request.getJSONArray("sectors");
			for (int cmpt_sector = 0; cmpt_sector < sectors.length(); cmpt_sector++) {
				JSONObject sector = sectors.getJSONObject(cmpt_sector);
				int sector_num = sector.getInt("num");
				JSONArray blocks = sector.getJSONArray("blocks");
				for(int cmpt_block = 0; cmpt_block < blocks.length(); cmpt_block++) {
					JSONObject block = blocks.getJSONObject(cmpt_block);
					int block_num = block.getInt("num");					
					request_read.mBlocks.add(new Block(sector_num, block_num));
				}				
			}
			
			//traitement
			readNfc(request_read);
			
			//reponse
			JSONArray result_sectors = new JSONArray();
			int previousSector = -1;
			JSONObject result_sector = null;
			JSONArray result_blocks = null;
			
			for (Block b : request_read.mBlocks) {
				JSONObject result_block = new JSONObject();
				result_block.put("num", b.mBlock);
				result_block.put("data", DatatypeConverter.printHexBinary(b.mData));
				//new result_sector
				if (previousSector != b.mSector) {
					result_sector = new JSONObject();
					result_blocks = new JSONArray();
					result_sector.put("blocks", result_blocks);
					result_sector.put("num", b.mSector);
				}
				result_blocks.put(result_block);
				
				if (previousSector != b.mSector) {
					result_sectors.put(result_sector);					
				}
				
				previousSector = b.mSector;
			}

			json_response.put("sectors", result_sectors);
		} finally {
			disconnect();
		}
	}
	
	// the two bytes of a register are swapped
	public int getRegisterValue(Register  reg) {
		byte b0 = (byte) ((reg.getValue() & 0x00FF) >> 0);
		byte b1 = (byte) ((reg.getValue() & 0xFF00) >> 8);
		return (b0 << 8) + (b1 & 0xFF);
	}
	
	/**
	 * Puts the low byte first in the array, mirroring getRegisterValue: 333 = 0x014D is stored as
	 * {0x4D, 0x01}.
	 */
	public void setRegisterValue(Register reg, int value) {
		byte b0 = (byte)((value & 0x00ff) >> 0);
		byte b1 = (byte)((value & 0xff00) >> 8);
		reg.setValue(new byte[]{b0, b1});
	}
	
	/**
	 * Writes every listed block in one exchange; each block takes one sector/block register plus 8
	 * data registers, so n blocks need 5 + 9n registers.
	 */
	public void writeNfc(JSONObject jsonObject, byte[] key) throws Exception{
		try {
			connect();
			NFCRequest request = new NFCRequest(mRequestNumber, key);

			JSONArray sectors = jsonObject.getJSONArray("sectors");
			for (int cmpt_sector = 0; cmpt_sector < sectors.length(); cmpt_sector++) {
				JSONObject sector = sectors.getJSONObject(cmpt_sector);
				int sector_num = sector.getInt("num");
				JSONArray blocks = sector.getJSONArray("blocks");
				for(int cmpt_block = 0; cmpt_block < blocks.length(); cmpt_block++) {
					JSONObject block = blocks.getJSONObject(cmpt_block);
					int block_num = block.getInt("num");
					// Each data string must decode to exactly 16 bytes, or the Block constructor
					// throws.
					byte[] data = DatatypeConverter.parseHexBinary(block.getString("data"));					
					request.mBlocks.add(new Block(sector_num, block_num, data));
				}				
			}

			System.err.println("try to write : ");
			for (Block block : request.mBlocks) {
				System.err.print("Sector : " +  block.mSector + " Block : " + block.mBlock + " data :");
				for (byte b : block.mData){
					System.err.print(" " + String.format("%x", b));
				}
				System.err.println();				
			}

			Register registers[] =  new SimpleRegister[5 + request.mBlocks.size() * 9];
			for (int i = 0; i < registers.length; i++) {
				registers[i] = new SimpleRegister((byte) 0, (byte) 0);
			}

			int i = 0;
			setRegisterValue(registers[i], request.mRequestNumber); //req number
			i++;
			setRegisterValue(registers[i], request.mBlocks.size()); //nb 
			i++;
			for (int d = 0; d < request.mKey.length / 2; d++) {
				registers[i] = new SimpleRegister(request.mKey[d * 2], request.mKey[d * 2 + 1]);
				i++;
			}

			for(Block block : request.mBlocks) {
				registers[i] = new SimpleRegister((byte) block.mSector, (byte) block.mBlock);
				i++;
				for (int d = 0; d < block.mData.length; d+=2) {
					registers[i] = new SimpleRegister(block.mData[d], block.mData[d + 1]);
					i++;
				}
			}

			sendWriteRequest(WRITE_ADDRESS, registers);

			//get result
			long timeLimitMs = System.currentTimeMillis() + mTimeoutMs;
			Register[] receivedRegisters = null;
			while ((request.mStatus == STATUS_INIT || request.mStatus == STATUS_IN_PROGRESS) && System.currentTimeMillis() < timeLimitMs)
			{
				//On lit que les données utiles
				receivedRegisters = sendReadRequest(WRITE_ADDRESS, 2);

				i = 0;
				int requestNb = getRegisterValue(receivedRegisters[i]);
				i++;
				if (requestNb != request.mRequestNumber) {
					System.err.println(requestNb);
					throw new Exception("wrong request number");
				}
				request.mStatus = getRegisterValue(receivedRegisters[i]);
				i++;
				if (request.mStatus == STATUS_IN_PROGRESS) {
					Thread.sleep(WAIT_RETRY_MS);
				}
			}

			if (request.mStatus != STATUS_OK) {
				throw new Exception("write failed, status : " + request.mStatus);
			}

			System.err.println("wrote");
		} finally {
			mRequestNumber++;
			disconnect();
		}
	}
	
	public void disconnect() throws Exception {
		System.err.println("Disconnect...");
		// Does nothing to the master when connect never created one.
		if (mMaster != null) {
			mMaster.disconnect();
		}
		System.err.println("Disconnected");
	}
	
	public Register[] sendReadRequest(int address, int nb) throws Exception {
		if (address < 0) throw new Exception("invalid address");
		// Caps a read at 125 registers, bounding the blocks readNfc can handle per call.
		if (nb > 125) throw new Exception("to much data to read");
		return mMaster.readMultipleRegisters(mSlaveID, address, nb);
	}
	
	public void sendWriteRequest(int address, Register[] registers) throws Exception {
		if (address < 0) throw new Exception("invalid address");
		mMaster.writeMultipleRegisters(mSlaveID, address, registers);
	}
}
