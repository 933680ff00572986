/*
 * Pairs an int configuration id with a fixed 600-byte buffer as a CStruct record whose member
 * order getDeclaredMemberNames gives.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

public class EMVConfig extends CStruct {

	private int configId;
	private byte[] configData = new byte[600];

	public int getConfigId() {
		return configId;
	}

	public void setConfigId(int configId) {
		this.configId = configId;
	}

	public byte[] getConfigData() {
		return configData;
	}

	/**
	 * Hands the caller's array to the inherited setBytes with the existing buffer as target; the
	 * field reference is never reassigned.
	 */
	public void setConfigData(byte[] configData) {
		setBytes(this.configData , configData);
	}
	
	

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "configId", "configData" };
	}

}
