/*
 * Calls the cloud sign-in service with JSON POST requests. findUser sends the email and password
 * and maps a 200 answer to a SystemUser, while sendPasswordReminder asks for a reminder to be
 * mailed. Both log I/O and bad-argument failures instead of throwing them, so callers see only
 * null or nothing.
 */
package uk.co.gallenix.b;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.domain.SystemUser;

/**
 * The posApps cloud's sign-in service.
 */
public class UserLookup {

    private static final Logger logger = LoggerFactory.getLogger(UserLookup.class);

    // The account with these details, or null when there is none or the service can't be reached
    public static SystemUser findUser(String emailAddress, String password) {
        try {
            HttpResponse<String> response = Utilities.sendJson("POST", Utilities.cloudUrl("/user/login"), null,
                    Map.of("emailAddress", emailAddress, "password", password));
            // Any status other than 200, other 2xx codes included, counts as a refusal and falls
            // through to return null.
            if (response.statusCode() == 200) {
                return Utilities.GSON.fromJson(response.body(), SystemUser.class);
            }
            logger.info("posApps: login refused (" + response.statusCode() + ")");
        } catch (IOException | IllegalArgumentException e) {
            logger.error("posApps: sign-in service error: " + e.getMessage());
        }
        return null;
    }

    public static void sendPasswordReminder(String emailAddress) {
        try {
            Utilities.sendJson("POST", Utilities.cloudUrl("/user/reminder"), null, Map.of("emailAddress", emailAddress));
        } catch (IOException | IllegalArgumentException e) {
            logger.error("posApps: sign-in service error: " + e.getMessage());
        }
    }
}
