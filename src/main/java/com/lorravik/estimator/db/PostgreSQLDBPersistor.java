package com.lorravik.estimator.db;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

/**
 * Persists to PostgreSQL; the tables live in a schema named after the database given (see
 * DBPersistor).
 */
@AllArgsConstructor
public class PostgreSQLDBPersistor extends DBPersistor {
  private final String server;
  private final int port;
  private final String database;
  private final String username;
  private final String password;

  @Override
  public String getConnectionURL() {
    // User name and password are URL-encoded as UTF-8, so a value holding & or = stays within its
    // own query parameter.
    return "jdbc:postgresql://" + server + ":" + port + "/" + database
        + "?user=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
  }
}
