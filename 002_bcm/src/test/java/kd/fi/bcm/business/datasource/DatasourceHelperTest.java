package kd.fi.bcm.business.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The cube server pushes its data source; models mark the data sources they use. */
class DatasourceHelperTest {

    @Test
    void dataSourcesAreRegisteredUpdatedAndQuoted() throws Exception {
        // accountId acc1 is what the registered source is expected to carry.
        Start.boot("{\"context\":{\"userId\":\"1001\",\"accountId\":\"acc1\"}}");
        // a server the cube does not answer at is not online and is not registered
        DatasourceHelper.updateDataSource("mc-host", "8080", "olap", "secret");
        assertEquals(0, QueryServiceHelper.query("bcm_datasourceedit", "id", null).size());
        // a new server is registered with its encrypted password
        DatasourceHelper.updateDataSource("localhost", "8080", "olap", "secret");
        // The number is host:port, and the connection address is built from the same host and
        // port.
        DynamicObjectCollection sources = QueryServiceHelper.query("bcm_datasourceedit", "id,number,dataconnect,username,password,quote,accountid", null);
        assertEquals(1, sources.size());
        DynamicObject source = sources.get(0);
        assertEquals("localhost:8080", source.getString("number"));
        assertEquals("http://localhost:8080/bos-olap-webserver/services/httpolap", source.getString("dataconnect"));
        assertEquals("acc1", source.getString("accountid"));
        // The stored password is "OlapPwd_" followed by the AES ciphertext of the plain password.
        assertTrue(source.getString("password").startsWith("OlapPwd_"));
        assertEquals("secret", EncrypterFactory.getAesEncrypter().decrypt(source.getString("password").substring("OlapPwd_".length())));

        // pushed again with an encrypted password: the same record takes the new account
        DatasourceHelper.updateDataSource("localhost", "8080", "olap2", EncrypterFactory.getAesEncrypter().encrypt("other"));
        sources = QueryServiceHelper.query("bcm_datasourceedit", "id,username,password", null);
        assertEquals(1, sources.size());
        assertEquals("olap2", sources.get(0).getString("username"));
        assertEquals("other", EncrypterFactory.getAesEncrypter().decrypt(sources.get(0).getString("password").substring("OlapPwd_".length())));

        // a model takes the data source into use and gives it up
        long id = source.getLong("id");
        // Taking the source into use sets quote to "1".
        DatasourceHelper.CreatedataSourceQuote(id);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(id, "bcm_datasourceedit").getString("quote"));
        // Giving it up sets quote to a single space, not to an empty string.
        DatasourceHelper.deletedataSourceQuote(id);
        assertEquals(" ", BusinessDataServiceHelper.loadSingle(id, "bcm_datasourceedit").getString("quote"));
    }
}
