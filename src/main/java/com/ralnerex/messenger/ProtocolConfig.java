/*
 * Per-network protocol settings held by MessagingNetwork (getProtocolConfig/setProtocolConfig);
 * no caller reads any member of it.
 */
package com.ralnerex.messenger;

public final class ProtocolConfig {
}
