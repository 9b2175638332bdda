package com.adventnet.appmanager.server.wlogic.data;

import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;

/**
 * Declares no members; a record keeps everything in the inherited properties and collection time.
 */
public class WLSServletData extends ApplnData {
}
