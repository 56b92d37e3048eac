/*
 * Imports customers from the cloud customer API into the POS database, as a Runnable. run fetches
 * the list with the auth key and parses it into Customer objects. It then opens one JDBC
 * connection from the database details in the shared context and upserts each customer through
 * save. A non-200 answer stops before the database is touched. An I/O, argument or SQL failure is
 * logged and ends the run. Because JDBC connections start in auto-commit mode, customers saved
 * before the failure stay saved.
 */
package uk.co.gallenix.customer.inbound;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;
import uk.co.gallenix.domain.Customer;

/**
 * Brings the posApps customer API's customers into the POS database's customers table.
 */
public class CustomerServiceInbound implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(CustomerServiceInbound.class);

    private final String posAppsAuthKey;

    public CustomerServiceInbound(String posAppsAuthKey) {
        this.posAppsAuthKey = posAppsAuthKey;
    }

    @Override
    public void run() {
        try {
            HttpResponse<String> response = Utilities.sendJson("GET", PosAppsProperties.getCustomerApiEndpoint(),
                    posAppsAuthKey, null);
            if (response.statusCode() != 200) {
                logger.error("posApps: customer API answered " + response.statusCode());
                return;
            }
            Customer[] customers = Utilities.GSON.fromJson(response.body(), Customer[].class);
            try (Connection connection = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword)) {
                for (Customer customer : customers) {
                    save(connection, customer);
                }
            }
            logger.info("posApps: " + customers.length + " customers brought in");
        } catch (IOException | IllegalArgumentException | SQLException e) {
            logger.error("posApps: customer updates failed: " + e.getMessage());
        }
    }

    // Updates the POS customer with the same id, or adds it when there is none
    private void save(Connection connection, Customer customer) throws SQLException {
        // Builds the display name from the first and last names, treating a missing part as empty
        // and trimming the outer spaces. For example, first name "Ann" with no last name gives
        // "Ann", and both missing give an empty string.
        String name = (Objects.toString(customer.getFirstName(), "") + " " + Objects.toString(customer.getLastName(), "")).trim();
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE customers SET NAME = ?, FIRSTNAME = ?, LASTNAME = ?, EMAIL = ?, PHONE = ? WHERE ID = ?")) {
            update.setString(1, name);
            update.setString(2, customer.getFirstName());
            update.setString(3, customer.getLastName());
            update.setString(4, customer.getEmailAddress());
            update.setString(5, customer.getPhoneNumber());
            update.setString(6, customer.getId());
            // Updating first and inserting only when no row matched means a customer already in
            // the table is updated rather than added again. A new row also uses the id as its
            // search key.
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO customers (ID, SEARCHKEY, NAME, FIRSTNAME, LASTNAME, EMAIL, PHONE) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, customer.getId());
            insert.setString(2, customer.getId());
            insert.setString(3, name);
            insert.setString(4, customer.getFirstName());
            insert.setString(5, customer.getLastName());
            insert.setString(6, customer.getEmailAddress());
            insert.setString(7, customer.getPhoneNumber());
            insert.executeUpdate();
        }
    }
}
