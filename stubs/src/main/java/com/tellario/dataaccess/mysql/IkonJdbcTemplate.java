package com.tellario.dataaccess.mysql;

/**
 * Stand-in for the platform's IkonJdbcTemplate: only the type, which this module passes on.
 */
public class IkonJdbcTemplate {
}
