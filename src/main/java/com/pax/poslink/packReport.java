package com.pax.poslink;

import java.util.ArrayList;

class packReport 
{
	private static ReportRequest m_request;
	
	//打包Report命令
	public static int pack(ReportRequest request, ArrayList<String> packSBuf)
	{
		String items = "";
        ArrayList<String> SItem = new ArrayList<String>();   
        String packBuf = "";
        
        m_request = request;	//请求参数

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
        	log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,request is null");
        	return -998;
        }
        if (m_request.TransType <= 0) 
        {
        	log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,request no set");
        	return -1002;
        }
        
        //交易类型转换为Tgate的交易码
        tmp = getReportCommand(m_request.TransType);
        
        if(tmp.length() == 0)
        {
        	log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,trans type error");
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
	
	//获取ReportType的交易码
	private static String getReportCommand(int type)
	{
	    String trend = "";
	    
	    for(int i=0; i<POSLinkCommon.ReportMap.length; i++)
	    {
	    	if(Integer.toString(type).compareTo(POSLinkCommon.ReportMap[i][0])==0)
	    	{
	    		trend=POSLinkCommon.ReportMap[i][1];
	    		break;
	    	}
	    }

	    return trend;
	}
	
	//根据交易类别打包各子项数据
	private static String pacEachType(String type)
	{
		String retBuf = "";
							
		if("R00".equals(type))
		{
			retBuf += "\u001c" + getEDCType();	//设备类型
			retBuf += "\u001c" + getCardType(); //卡类型过滤标志
		}
		else if("R02".equals(type))
		{
			retBuf += "\u001c" + getEDCType();	//设备类型
			retBuf += "\u001c" + POSLinkCommon.getPayType(m_request.PaymentType);	//支付类型
			retBuf += "\u001c" + getCardType(); //卡类型过滤标志
			retBuf += "\u001c" + m_request.RecordNum; 	//交易笔数
			retBuf += "\u001c" + m_request.RefNum; 		//参考号
			retBuf += "\u001c" + m_request.AuthCode; 	//授权号
			retBuf += "\u001c" + m_request.ECRRefNum; 	//ECR交易参考号
		}
		else if("R04".equals(type)) //无附加字段
		{

		}
		else if("R06".equals(type)) //无附加字段
		{

		}	
		else if("R08".equals(type)) //无附加字段
		{

		}	
		else if("R10".equals(type))
		{
			retBuf += "\u001c" + m_request.SAFIndicator; 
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
	
	//获取Card类型
	private static String getCardType()
	{  
		if(m_request.CardType <= 0 || (m_request.CardType - 1) >= POSLinkCommon.cardTypeCodes.length)   	
			return "";
		
		return POSLinkCommon.cardTypeCodes[m_request.CardType - 1];
	}	
}
