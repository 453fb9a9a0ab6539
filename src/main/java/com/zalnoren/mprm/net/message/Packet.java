package com.zalnoren.mprm.net.message;

/**
 * Packet of a message.
 * 
 */
public interface Packet {
}
