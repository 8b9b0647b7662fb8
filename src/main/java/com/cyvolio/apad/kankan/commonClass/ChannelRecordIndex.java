/*
 * Holds five integer indexes for a channel record, each starting at zero; reset() sets all five
 * back to zero.
 */
package com.cyvolio.apad.kankan.commonClass;

public class ChannelRecordIndex {
	public int iChannel =0;
	public int iOrder =0;
	public	int iCategory =0;
	public	int iYear = 0;
	public	int iArea =0;

	public void reset() {
		iChannel =0;
		iOrder =0;
		iCategory =0;
		iYear = 0;
		iArea =0;
	}
	
}
