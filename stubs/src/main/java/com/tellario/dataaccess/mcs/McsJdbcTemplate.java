package com.tellario.dataaccess.mcs;

/**
 * Stand-in for the platform's McsJdbcTemplate: only the type, which this module passes on.
 */
public class McsJdbcTemplate {
}
