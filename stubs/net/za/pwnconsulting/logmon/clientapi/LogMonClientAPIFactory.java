/*
 * STAND-IN for the outside LogMon client library (see LogMonClientAPI). Each record is one line of
 * text: LEVEL|systemid|nodeid|component|message|detail (PERF records carry name=value counters).
 * The UDP client sends each record as one datagram; the CCI client hands records to the
 * LogMonClientAPI bound under a JNDI name.
 */
package net.za.pwnconsulting.logmon.clientapi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class LogMonClientAPIFactory {

	/** The UDP port when none is given */
	public static final int DEFAULT_UDP_PORT = 5140;

	private LogMonClientAPIFactory() {}

	public static LogMonClientAPI getUDPLogMonAPI(String pUDPIP) {
		return getUDPLogMonAPI(pUDPIP, DEFAULT_UDP_PORT);
	}

	/** Sends each record as one UDP datagram to pUDPIP:pUDPPort */
	public static LogMonClientAPI getUDPLogMonAPI(final String pUDPIP, final int pUDPPort) {
		return new RecordSender() {
			protected void send(String pRecord) {
				byte[] vData = pRecord.getBytes(java.nio.charset.StandardCharsets.UTF_8);
				try {
					DatagramSocket vSocket = new DatagramSocket();
					try {
						vSocket.send(new DatagramPacket(vData, vData.length, InetAddress.getByName(pUDPIP), pUDPPort));
					} finally {
						vSocket.close();
					}
				} catch (IOException e) {
					System.err.println("LogMon UDP send to [" + pUDPIP + ":" + pUDPPort + "] failed (" + e.getMessage() + "): " + pRecord);
				}
			}
		};
	}

	/**
	 * Hands records to the LogMonClientAPI bound under pJNDIName. When the lookup fails, pAlertOnFail
	 * makes this throw; otherwise records go to standard error.
	 */
	public static LogMonClientAPI getCCILogMonAPI(String pJNDIName, boolean pAlertOnFail) {
		try {
			return (LogMonClientAPI)new InitialContext().lookup(pJNDIName);
		} catch (NamingException e) {
			if (pAlertOnFail) {
				throw new IllegalStateException("No LogMon client is bound at [" + pJNDIName + "]: " + e.getMessage(), e);
			}
			return new RecordSender() {
				protected void send(String pRecord) {
					System.err.println(pRecord);
				}
			};
		}
	}

	/** Formats records and hands each to send */
	private abstract static class RecordSender implements LogMonClientAPI {

		protected abstract void send(String pRecord);

		public void logInfo(LogMonOwner pOwner, String pMessage, String pDetail) {
			send("INFO|" + pOwner + "|" + pMessage + "|" + pDetail);
		}

		public void logWarning(LogMonOwner pOwner, String pMessage, String pDetail) {
			send("WARNING|" + pOwner + "|" + pMessage + "|" + pDetail);
		}

		public void logError(LogMonOwner pOwner, String pMessage, String pDetail) {
			send("ERROR|" + pOwner + "|" + pMessage + "|" + pDetail);
		}

		public void logDebug(LogMonOwner pOwner, String pMessage, String pDetail) {
			send("DEBUG|" + pOwner + "|" + pMessage + "|" + pDetail);
		}

		public void logPerformance(LogMonOwner pOwner, LogMonPerfCounter[] pCounters) {
			send("PERF|" + pOwner + "|" + Arrays.asList(pCounters));
		}
	}
}
