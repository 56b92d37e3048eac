package uk.co.gallenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivaro.pozapps.util.CurrencyChange;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.a.DbTicketCloseScripts;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.controller.PosAppsProperties;
import uk.co.gallenix.payment.dejavoo.DejavooResponse;
import uk.co.gallenix.payment.dejavoo.DejavooTranslator;
import uk.co.gallenix.payment.vantiv.VantivResponse;
import uk.co.gallenix.payment.vantiv.VantivTranslator;

class PartsTest {

    static final String REPLY = "<response><RefId>42</RefId><ResultCode>0</ResultCode><Message>Approved</Message>"
            + "<AuthCode>A1B2</AuthCode><ExtData>CardType=VISA,EntryType=CHIP,AcntLast4=1234</ExtData></response>";

    @Test
    void ticketCloseScriptsSwitchOnThePosDatabase() throws Exception {
        TestSupport.useTestDatabase();
        DbTicketCloseScripts scripts = new DbTicketCloseScripts();

        assertTrue(scripts.installPosAppsScript());
        assertTrue(scripts.isPosAppsInstalled());
        try (ResultSet rs = TestSupport.database().createStatement().executeQuery("SELECT CONTENT FROM resources WHERE NAME = 'Ticket.Close'")) {
            rs.next();
            assertTrue(new String(rs.getBytes(1)).contains("posApps.init(ticket,dbURL,dbUser,dbPassword,rootWindow,\"Email\")"));
        }

        assertTrue(scripts.installBasicScript());
        assertFalse(scripts.isPosAppsInstalled());

        AppContext.setDbPassword("wrong");
        assertFalse(scripts.installPosAppsScript());
        assertFalse(scripts.isPosAppsInstalled());
        TestSupport.useTestDatabase();
    }

    @Test
    void propertiesAreStoredInTheSettingsFile() throws Exception {
        TestSupport.settings();
        PosAppsProperties.setUserName("merchant@example.com");
        PosAppsProperties.setPassword("md5");
        PosAppsProperties.setReceiptsEnabled(false);
        PosAppsProperties.setPsAuthKey("key");
        PosAppsProperties.setHidePaymentProcessing(true);
        PosAppsProperties.setProperties();
        PosAppsProperties.getProperties().clear();

        assertTrue(PosAppsProperties.isPresent());
        assertEquals("merchant@example.com", PosAppsProperties.getUserName());
        assertEquals("Printer.Ticket", PosAppsProperties.getReceiptTemplate());
        assertFalse(PosAppsProperties.isReceiptsEnabled());
        assertEquals("key", PosAppsProperties.getPsAuthKey());
        assertTrue(PosAppsProperties.hidePaymentProcessing());
        assertFalse(PosAppsProperties.isCustomerApiEnabled());
        PosAppsProperties.setPsAuthKey(null);
        PosAppsProperties.setHidePaymentProcessing(null);

        // as saved before a restart
        TestSupport.settings("BraberixSharedSecret", "secret", "BraberixPed", "ped-1");
        assertEquals("secret", PosAppsProperties.getBrabeRixSharedSecret());
        assertEquals("ped-1", PosAppsProperties.getBrabeRixPed());

        // reading and saving leave no file open
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) {
            PosAppsProperties.getUserName();
            PosAppsProperties.setProperties();
        }
        assertTrue(os.getOpenFileDescriptorCount() - open < 50, "files left open");
    }

    @Test
    void customerApiEndpointFollowsItsSetting() throws Exception {
        TestSupport.settings();
        assertEquals("https://dev.vendor.example/customer", PosAppsProperties.getCustomerApiEndpoint());
        TestSupport.settings("customer-api-endpoint", "live");
        assertEquals("https://api.vendor.example/customer", PosAppsProperties.getCustomerApiEndpoint());
        TestSupport.settings("customer-api-endpoint", "http://localhost:8091/api/customer");
        assertEquals("http://localhost:8091/api/customer", PosAppsProperties.getCustomerApiEndpoint());
        TestSupport.settings("customer-api-endpoint", "test");
        assertEquals("https://dev.vendor.example/customer", PosAppsProperties.getCustomerApiEndpoint());
    }

    @Test
    void dejavooRepliesAreTranslated() {
        DejavooResponse response = DejavooTranslator.INSTANCE.translateResponse(REPLY);
        assertEquals(new DejavooResponse("0", "VISA", "CHIP", "A1B2", "42", "Approved", "1234",
                "CardType=VISA,EntryType=CHIP,AcntLast4=1234"), response);

        DejavooResponse empty = DejavooTranslator.INSTANCE.translateResponse("<response/>");
        assertEquals("1", empty.getResponseCode());
        assertEquals("Unable to get a response", empty.getMessage());
        assertEquals("", empty.getCardScheme());
    }

    @Test
    void vantivRepliesAreTranslated() {
        assertEquals(new VantivResponse("0", "VISA", "CHIP", "A1B2", "42", "Approved"),
                VantivTranslator.INSTANCE.translateResponse(REPLY));
        VantivResponse empty = VantivTranslator.INSTANCE.translateResponse("<response/>");
        assertEquals(VantivTranslator.INSTANCE.getTAG_NOT_FOUND(), empty.getSuccess());
        assertEquals("", empty.getCardType());
    }

    @Test
    void currencyChangesBetweenEurosAndPesetas() {
        assertEquals(1664.0, CurrencyChange.changeEurosToPts(10.0));
        assertEquals(10.0, CurrencyChange.changePtsToEuros(1664.0));
        assertEquals(0.01, CurrencyChange.changePtsToEuros(1.0));
    }
}
