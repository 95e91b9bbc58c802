/*
 * Loads and saves communication settings (connection type, timeout, serial port, IP address and
 * TCP port) in the COMMUNICATE section of commsetting.ini inside a given folder. The constructor
 * works out the file path, reads all five values into public fields, and keeps the folder and path
 * for SaveCommSettingFile, which writes the fields back one key at a time.
 */
package com.pax.poslink;

import java.io.File;
import java.io.IOException;

public class CommSetting {

	private String m_sFile = "";
	private String m_sFolder = "";
	
	public String CommType;
	public String TimeOut;
	
	public String SerialPort;
	public String DestIP;//TCP connect: IP Address
	public String DestPort;//TCP connect: TCP port
	
	private int m_comFlag,m_timeoutFlag,m_spFlag,m_ipFlag,m_portFlag;
	
	public CommSetting(String absoluteDir){
		CommType = new String("");
		TimeOut = new String("");
		SerialPort = new String("");
		DestIP = new String("");
		DestPort = new String("");
		
		String sComm = new String("CommType");
		String deft = new String("");
	
		String sIp = new String("IP");
		String sPortnum = new String("SERIALPORT");
		String sPort = new String("PORT");
		String sTimeout = new String("TIMEOUT");
		
		m_sFolder = absoluteDir;
		// Adds a separator only when needed: "/data" gives "/data/commsetting.ini", "/data/" gives
		// "/data/commsetting.ini", and "" gives "commsetting.ini" in the working directory.
		if (absoluteDir.endsWith("/")||absoluteDir.endsWith("\\")||absoluteDir.length()<=0){
			m_sFile = absoluteDir + "commsetting.ini";
		}
		else{
			m_sFile = absoluteDir + "/commsetting.ini";
		}
		IniFile ini = new IniFile(m_sFile);
		try{
			// Starts chmod 644 on the file as a separate process; exec does not wait for it to
			// finish.
			String[] command = {"chmod", "644", m_sFile};
            Runtime runtime = Runtime.getRuntime();  
            runtime.exec(command);   
		}
		catch(IOException e){
			System.out.println("chmod 644 failed!");
		}
		finally {
			System.out.println("chmod 644 sucess");
		}
	    ini.setSection("COMMUNICATE");
	    
		TimeOut = ini.read(sTimeout, deft);  
		CommType = ini.read(sComm, deft);  
	
		SerialPort = ini.read(sPortnum, deft);  
		DestIP = ini.read(sIp, deft);  
		DestPort = ini.read(sPort, deft); 
	}

	/**
	 * Returns -2 if the folder is missing, -1 if any write throws, 0 on success; writes before a
	 * failure stay in the file and the rest are skipped.
	 */
	public int SaveCommSettingFile(){
		String sComm = "CommType";

		String sIp = "IP";
		String sPortnum = "SERIALPORT";
		String sPort = "PORT";
		String sTimeout = "TIMEOUT";
		
		File tmpFolder = new File(m_sFolder);
		if (!tmpFolder.exists()){
			return -2;  //folder does not exist
		}
		
		IniFileCli ini = new IniFileCli(m_sFile);
		ini.Section = "COMMUNICATE";
		
		try {
			// A length is never negative, so every field is written, including empty ones.
			if ((CommType.length()) >= 0){
				ini.Write(sComm, CommType);
				m_comFlag=0;
			}
			if ((TimeOut.length() >= 0) ) {  
				ini.Write(sTimeout, TimeOut);  
				m_timeoutFlag=0;  
			}

			if ((SerialPort.length() >= 0) ){  
				ini.Write(sPortnum, SerialPort);  
				m_spFlag=0;  
			}
			if ((DestIP.length() >= 0)) {  
				ini.Write(sIp, DestIP);  
				m_ipFlag=0;  
			}
			if ((DestPort.length() >= 0) ){  
				ini.Write(sPort, DestPort);  
				m_portFlag=0;  
			}
		}
		catch (Exception e) {
			return -1;			
		}
		return 0;
	}
}
