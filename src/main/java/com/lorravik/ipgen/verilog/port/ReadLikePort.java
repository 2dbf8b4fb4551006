package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.verilog.base.Argument;

/**
 * A read view of a port. Optional signals such as the valid, error and error address ports may
 * return null.
 */
public interface ReadLikePort extends Addressible { 
	
	/**
	 * @return read enable port
	 */
	Argument getRenPort();
	/**
	 * @return read data port
	 */
	Argument getDoutPort();
	/**
	 * @return read single bit error
	 */
	Argument getSerrPort();
	/**
	 * @return double bit read error
	 */
	Argument getDerrPort();
	/**
	 * @return read data valid port 
	 */
	Argument getValidPort();
	/**
	 * @return read error address
	 */
    Argument getPaddrPort();
	
    /**
     * Set the dout port
     * @param dout replacement data out port
     */
	void setDoutPort(Argument dout);
}
