package com.tellario.client;

/**
 * Stand-in for the platform's IkonServiceClient: only the type, which this module passes on.
 */
public class IkonServiceClient {
}
