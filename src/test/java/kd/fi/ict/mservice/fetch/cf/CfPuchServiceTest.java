package kd.fi.ict.mservice.fetch.cf;

import static kd.fi.ict.mservice.CfAmtServiceTest.rows;
import static kd.fi.ict.mservice.CfAmtServiceTest.set;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.db.DB;
import kd.fi.ict.mservice.ServiceFactory;
import kd.fi.ict.service.fetch.CfPuchService;

/** getPuchData on the example data: ORG01=101, BT01=201, CF101=1101, C001=801; no counter-org filter. */
public class CfPuchServiceTest {

    private static String call(String selectors, String f0001) {
        return ((CfPuchService) ServiceFactory.getService("CfPuchService")).getPuchData("{\"orgId\":101,\"bookTypeId\":201,"
                + "\"periodId\":202403,\"oriSelectors\":[" + selectors + "],\"oriGroupBys\":[\"cfitem\"],"
                + "\"cfitemAssgrp\":{\"1101\":{\"f0001\":" + f0001 + "}}}");
    }

    @Test
    public void factoryValuedAssistAndNoAmountSelected() throws Exception {
        DB.reset();
        DB.runScript("example-data.sql");
        // CF101 of C001 in 202403: 20 (ORG02) + 4 (ORG03)
        assertEquals(set("{cfitem=1101, org=101, pamount=24}"), rows(call("\"pamount\"", "[801]")));
        assertEquals("null", call("\"cfitem\"", "[801]"));
    }

    @Test
    public void nullValueListTakesEveryValue() throws Exception {
        DB.reset();
        DB.runScript("example-data.sql");
        // C001 and C002 (20 + 4 + 5); the flow without assist group does not count
        assertEquals(set("{cfitem=1101, org=101, pamount=29}"), rows(call("\"pamount\"", "null")));
    }
}
