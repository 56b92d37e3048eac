/*
 * Mirrors POS customer changes to the cloud customer API. Create POSTs the customer to the
 * endpoint, update PUTs it to the endpoint plus its id, and delete sends a DELETE to that path
 * with no body. All three go through send, which logs whatever status code comes back and logs and
 * swallows I/O or argument failures. Callers therefore get no signal of success or failure.
 */
package uk.co.gallenix.customer.outbound;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;
import uk.co.gallenix.domain.Customer;

/**
 * Sends the POS's customer changes to the posApps customer API.
 */
public class CustomerServiceOutbound {

    private static final Logger logger = LoggerFactory.getLogger(CustomerServiceOutbound.class);

    public void createCustomer(String posAppsAuthKey, Customer customer) {
        send("POST", PosAppsProperties.getCustomerApiEndpoint(), posAppsAuthKey, customer);
    }

    public void updateCustomer(String posAppsAuthKey, Customer customer) {
        // The path takes the id from the customer itself, so the id must be set before an update.
        send("PUT", PosAppsProperties.getCustomerApiEndpoint() + "/" + customer.getId(), posAppsAuthKey, customer);
    }

    public void deleteCustomer(String posAppsAuthKey, String customerId) {
        send("DELETE", PosAppsProperties.getCustomerApiEndpoint() + "/" + customerId, posAppsAuthKey, null);
    }

    private void send(String method, String url, String posAppsAuthKey, Customer customer) {
        try {
            HttpResponse<String> response = Utilities.sendJson(method, url, posAppsAuthKey, customer);
            logger.info("posApps: customer " + method + " " + url + ": " + response.statusCode());
        } catch (IOException | IllegalArgumentException e) {
            logger.error("posApps: customer API error: " + e.getMessage());
        }
    }
}
