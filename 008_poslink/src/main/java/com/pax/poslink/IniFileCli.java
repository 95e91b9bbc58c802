/*
 * Wraps IniFile so each read or write opens the file anew and applies the current Section first;
 * Section must be set before any call.
 */
package com.pax.poslink;

class IniFileCli {
	public String Section;

	private String m_fileName;

	public IniFileCli(String fileName) {
		m_fileName = fileName;
	}
	
	/**
	 * Throws when IniFile reports the write failed, turning its boolean result into an exception
	 * for callers like SaveCommSettingFile.
	 */
	public void Write(String key, String strVlaue ) throws Exception{
		IniFile ini = new IniFile(m_fileName);
		ini.setSection(Section);
		if (!ini.write(key, strVlaue)) {
			throw new Exception(String.format("Write {0}={1} to ini file fail", key, strVlaue));
		}		
	}
	
	public void Write(String key, int intValue) throws Exception{
		IniFile ini = new IniFile(m_fileName);
		ini.setSection(Section);
		if (!ini.write(key, intValue)) {
			throw new Exception(String.format("Write {0}={1} to ini file fail", key, intValue));
		}		
	}
	
	public String Read(String key, String defaultStrValue){
		IniFile ini = new IniFile(m_fileName);
		ini.setSection(Section);
		return ini.read(key, defaultStrValue); 
	}
	
	public int Read(String key, int defaultIntValue){
		IniFile ini = new IniFile(m_fileName);
		ini.setSection(Section);
		return ini.read(key, defaultIntValue); 
	}
}
