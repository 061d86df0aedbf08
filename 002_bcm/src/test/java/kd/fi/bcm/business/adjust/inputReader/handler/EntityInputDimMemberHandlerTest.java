/*
 * Checks that EntityInputDimMemberHandler.searchDimMemberByName finds an entity by its name, both
 * with a context holding only the model and with one that also holds scenario, year and period.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * An organisation entered by its name (D, named Delta) is found, whether or not the year, period
 * and scenario are known.
 */
class EntityInputDimMemberHandlerTest {

    /**
     * Entity 1005 sits under 1001 with number D but name Delta, so a match can only come from the
     * name.
     */
    static final String DATA = AdjTestData.model()
            .add("bcm_entitymembertree", "{\"id\":1005,\"number\":\"D\",\"name\":\"Delta\",\"model\":1,\"dimension\":100,\"parent\":1001,"
                    + "\"longnumber\":\"Entity!Group!D\",\"level\":3,\"isleaf\":true,\"dseq\":1005,\"storagetype\":\"1\",\"currency\":4001}")
            .json();

    @Test
    void anOrganisationIsFoundByItsName() {
        Start.boot(DATA);
        // Both contexts have to return exactly the one id 1005.
        assertEquals(Collections.singleton(1005L), new EntityInputDimMemberHandler(new AdjustOperationContext(1L)).searchDimMemberByName("Delta"));
        assertEquals(Collections.singleton(1005L),
                new EntityInputDimMemberHandler(new AdjustOperationContext(1L, 7001L, 5001L, 6001L)).searchDimMemberByName("Delta"));
    }
}
