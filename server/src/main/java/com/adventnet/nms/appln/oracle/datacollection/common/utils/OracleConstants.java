package com.adventnet.nms.appln.oracle.datacollection.common.utils;

/**
 * Declares no constants, so implementing it adds no names.
 */
public interface OracleConstants
{
}
