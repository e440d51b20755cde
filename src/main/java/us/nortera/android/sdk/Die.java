/*
 * Represents one die, identified by its Bluetooth MAC address. It holds the BluetoothDevice, the
 * socket streams once a socket is set, and properties reported by the die, which stay null until
 * their setters run. equals and hashCode use only the address, so Sets and Map keys treat two Die
 * objects for the same die as one; BluetoothManipulator's foundDice set depends on this.
 */
package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/** 
 * Object containing all crucial information about individual Die.
 */
public class Die {
	/**
	 * Assigned only by the constructor, so it is the reading taken when this Die was made; dice
	 * from getBondedDice carry Short.MIN_VALUE.
	 */
	private short rssi; // signal strength
	
	/** Gets last known value of the received strength indication in dBm. */
	public short getRSSI() {
		return rssi;
	}

	/** Checks if Die was authenticated by application. */
	@Deprecated
	public boolean isAuthenticated() {
		return authenticated;
	}

	@Deprecated
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	private boolean authenticated = false; // if we are authenticated to this Die
	
	private BluetoothDevice device;
	private BluetoothSocket socket;
	
	private static final String TAG = Die.class.getSimpleName();
	
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private Integer faceCount = null;
	private Integer ledCount = null;
	private SoftwareVersion softwareVersion = null;
	private HardwareVersion hardwareVersion = null;
	private Integer animFps = null;
	private Integer status = null; 
	private Long modelNumber = null;
	
	private String uid = null;

	private boolean disconnecting = false; // set while a disconnect is under way

	/**
	 * This class never writes to the map; because the field is public and final, callers fill and
	 * read the map itself.
	 */
	public final Map<Integer, PStorageRecordDescription> valueDescriptions = new HashMap<Integer, PStorageRecordDescription>(); // value types

	@Deprecated
	Die(BluetoothDevice bluetoothDev, short rssi) {
		device = bluetoothDev;
		this.rssi = rssi;
	}
	
	public String getAddress() {
		return device.getAddress();
	}
	
	@Deprecated
	public BluetoothDevice getBluetoothDevice() {
		return device;
	}
	
	@Deprecated
	public void setSocket(BluetoothSocket socket) {
		// A null socket is ignored, leaving any earlier socket and streams in place.
		if (socket == null) {
			return;
		}
		
		try {
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
		}
		
		this.socket = socket;
	}
	
	@Deprecated
	public BluetoothSocket getSocket() {
		return socket;
	}

	@Override
	public String toString() {
		return device.getAddress();
	}
	
	/**
	 * Two objects are equal if their MAC addresses do.
	 */
	@Override
	public boolean equals(Object o) {
		
		// instanceof is false for null, so null and non-Die objects both return false here.
		if ((o instanceof Die) == false) {
			return false;
		}
		
		if (o == null) {
			return false;
		}
		
		// Cast o, compare addresses
		Die comparingDie = (Die) o;
		// Compares the MAC strings exactly, which matches hashCode below, since it hashes the same
		// string.
		return this.getAddress().equals(comparingDie.getAddress());
	}
	
	@Override
	public int hashCode() {
		return this.getAddress() != null ? this.getAddress().hashCode() : 0;
	}
	
	@Deprecated
	public void setBluetoothDevice(BluetoothDevice device) {
		this.device = device;
	}
	
	@Deprecated
	public void setDisconnecting(boolean disconnecting) {
		this.disconnecting = disconnecting;
	}

	@Deprecated
	public InputStream getInputStream() {
		return inputStream;
	}
	
	@Deprecated
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	public Integer getFaceCount() {
		return faceCount;
	}
	
	@Deprecated
	public void setFaceCount(Integer faceCount) {
		this.faceCount = faceCount;
	}
	
	public Integer getAnimFps() {
		return animFps;
	}
	
	@Deprecated
	public void setAnimFps(Integer animFps) {
		this.animFps = animFps;
	}
	
	public Integer getStatus() {
		return status;
	}
	
	@Deprecated
	public void setStatus(Integer status) {
		this.status = status;
	}
	
	public String getUID() {
		return uid;
	}
	
	@Deprecated
	public void setUID(int[] uid) {
		
			// Needs at least three entries. Each is printed as eight lowercase hex digits, with
			// negatives shown as their 32-bit pattern: {1, 0xABC, -1} gives
			// "00000001-00000abc-ffffffff".
			this.uid = String.format("%08x-%08x-%08x", uid[0], uid[1], uid[2]);
		
	}

	public Integer getLedCount() {
		return ledCount;
	}
	
	@Deprecated
	public void setLedCount(Integer ledCount) {
		this.ledCount = ledCount;
	}

	public SoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}

	@Deprecated
	public void setSoftwareVersion(SoftwareVersion softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}
	
	@Deprecated
	public void setHardwareVersion(HardwareVersion hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public Long getModelNumber() {
		return modelNumber;
	}
	
	@Deprecated
	public void setModelNumber(Long modelNumber) {
		this.modelNumber = modelNumber;
	}
}
