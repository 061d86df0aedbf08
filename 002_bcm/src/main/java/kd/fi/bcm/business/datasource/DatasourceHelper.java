/*
 * Maintains bcm_datasourceedit records. Two methods set or clear a record's quote flag by id.
 * updateDataSource registers or refreshes the records for an OLAP server address and port. Before
 * it writes anything, it normalises the password into an encrypted, prefixed form and checks that
 * the server answers with those credentials.
 */
package kd.fi.bcm.business.datasource;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

public class DatasourceHelper {

	
	/**
	 * Loads the record by id and sets quote to "1". The save is skipped when the flag is already
	 * "1", so repeated calls write nothing extra.
	 */
	public static void CreatedataSourceQuote(long datasource) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasource,"bcm_datasourceedit");
		String quote = obj.getString("quote");
		if(!"1".equals(quote)) {
			obj.set("quote", "1");//标记数据源已被引用
			SaveServiceHelper.save(new DynamicObject[] {obj});
		}
	}
	/**
	 * Unless the stored quote is "0", writes a single space into quote and saves. A record holding
	 * "0" is left as it is.
	 */
	public static void deletedataSourceQuote(long datasource) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasource,"bcm_datasourceedit");
		String quote = obj.getString("quote");
		if(!"0".equals(quote)) {
			obj.set("quote", " ");//引用状态置空
			SaveServiceHelper.save(new DynamicObject[] {obj});
		}
	}
	
	
	public static void updateDataSource(String serverAddress,String port,String username,String password) {
		            
	            String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap"; 
	            QFilter filter = new QFilter("serveraddress", "=", serverAddress);
	            // The port is parsed as an integer for the filter, so a non-numeric port throws
	            // NumberFormatException before anything is loaded or saved. The new record below
	            // stores the raw string.
	            filter.and(new QFilter("port", "=", Integer.parseInt(port)));
	            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datasourceedit", "id,dataconnect,username,password,serveraddress,port,modifytime,modifier,discription", filter.toArray());
	            Date time = TimeServiceHelper.now();
	            long userId =  RequestContext.get().getCurrUserId();
	            String  pwd;
            // The password may arrive encrypted or plain. A successful AES decrypt yields the
            // plain text, and any exception falls back to the input as it is. Either way the
            // result is re-encrypted and prefixed with OlapPwd_, and the online check and the
            // saved records both use that prefixed value.
            try {
				pwd = EncrypterFactory.getAesEncrypter().decrypt(password);
	        } catch (Exception ex) {
	        	pwd = password;
	        }
            password = "OlapPwd_" + EncrypterFactory.getAesEncrypter().encrypt(pwd);
	            //检查MC服务是否在线
                if(!OlapServiceHelper.checkIsOnline(dataConnect, username, password))
                	return;
	            // This point is reached only if the online check passed; otherwise the method
	            // returns silently. With no match, a record named and numbered address:port is
	            // created with quote 0.
	            if(dys.length==0) {
	                DynamicObject  newSource =  BusinessDataServiceHelper.newDynamicObject("bcm_datasourceedit");
	                newSource.set("number", serverAddress+":"+port);
	                newSource.set("name", serverAddress+":"+port);
	                newSource.set("serveraddress", serverAddress);
	                newSource.set("port", port);
	                newSource.set("username", username);
	                newSource.set("password", password);
	                newSource.set("dataconnect", dataConnect);
	                newSource.set("quote", 0);
	                newSource.set("modifier", userId);
	                newSource.set("creator", userId);
	                newSource.set("createtime", time);
	                newSource.set("modifytime", time);
	                newSource.set("accountid",  RequestContext.get().getAccountId());
	                newSource.set("discription",  ResManager.loadKDString("MC推送新增", "DatasourceHelper_1", "fi-bcm-business", new Object[0]));
	                SaveServiceHelper.save(new DynamicObject[] {newSource});
	            }else {
	                // Every record matching the address and port gets the same credentials,
	                // modifier, time and description, and all are written in one update call.
	                for (DynamicObject dy : dys) {
	                    dy.set("username", username);
	                    dy.set("password", password);
	                    dy.set("modifytime", time);
	                    dy.set("discription", ResManager.loadKDString("MC推送修改", "DatasourceHelper_2", "fi-bcm-business", new Object[0]));
	                    dy.set("modifier", userId);
	                }
	                SaveServiceHelper.update(dys);
	            }
	}
	
}
