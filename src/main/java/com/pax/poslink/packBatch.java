package com.pax.poslink;

import java.util.ArrayList;

class packBatch 
{
	static BatchRequest m_request = null;
	
	//打包Batch命令
	public static int pack(BatchRequest request, ArrayList<String> packSBuf)
	{
		String items = "";
        ArrayList<String> SItem = new ArrayList<String>();   
        String packBuf = "";
        
        //请求参数
        m_request = request;
        
        //打包交易各子项
        int iRet = packItems(SItem);      
        if(iRet < 0)
           return iRet;  
        
        //打包交易
        for (int i= 0; i<SItem.size(); i++) 
        {
        	items = SItem.get(i);
           
        	items += "\u0003";
           
        	char cl = POSLinkCommon.lrc(items);
        	packBuf = "\u0002" + items + cl;
            packSBuf.add(packBuf);
        }

        return 0; 
	}
	
	//打包整个交易数据
	private static int packItems(ArrayList<String> items)
	{   
        String tmp = "";
        String eachTypes = "";
        String scommand = "";
        String packBuf = "";
        
        Log log = new Log();
        
        //检查用户参数
        if (m_request == null) 
        {
        	log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,request is null");
        	return -998;
        }
        if (m_request.TransType <= 0) 
        {
        	log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,request no set");
        	return -1002;
        }
        
        //交易类型转换为Tgate的交易码
        tmp = getBatchCommand(m_request.TransType);        
        if(tmp.length() == 0)
        {
        	log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,trans type error");
        	return -1000;         	
        }
        
        scommand = tmp;
        packBuf = tmp;
        packBuf += "\u001c" + "1.37";
        
        //根据交易类别打包各子项数据
        eachTypes = pacEachType(scommand);
        packBuf += eachTypes;

        items.add(packBuf);
        
		return 0;
	}

	//获取Batch(TransType)的交易码
	private static String getBatchCommand(int type)
	{
	    String trend = "";
	    
	    for(int i=0; i<POSLinkCommon.BatchMap.length; i++)
	    {
	    	if(Integer.toString(type).compareTo(POSLinkCommon.BatchMap[i][0])==0)
	    	{
	    		trend=POSLinkCommon.BatchMap[i][1];
	    		break;
	    	}
	    }

	    return trend;
	}
	
	//根据交易类别打包各子项数据
	private static String pacEachType(String type)
	{
		String retBuf = "";
						
		if(type.compareTo("B00") == 0)
		{
			retBuf += "\u001c" + m_request.Timestamp; 			//时间戳
		}
		else if(type.compareTo("B02") == 0)
		{
			retBuf += "\u001c" + m_request.Timestamp; 			//时间戳
		}
		else if(type.compareTo("B04") == 0)
		{
			retBuf += "\u001c" + getEDCType();					//设备类型
		}
		else if(type.compareTo("B06") == 0)
		{
			retBuf += "\u001c" + m_request.Timestamp; 			//时间戳
		}
		else if(type.compareTo("B08") == 0)
		{
			retBuf += "\u001c" + m_request.SAFIndicator; 		//SAF指示标志
		}
		else if(type.compareTo("B10") == 0)
		{
			retBuf += "\u001c" + m_request.SAFIndicator; 		//SAF指示标志
		}
		
		return retBuf; 
	}
	
	//获取设备类型
	private static String getEDCType()
	{  
		if(m_request.EDCType < 0 || m_request.EDCType >= POSLinkCommon.slEDCpax2tgate_X.length)   	
			return "";
		
		return POSLinkCommon.slEDCpax2tgate_X[m_request.EDCType];
	}
}
