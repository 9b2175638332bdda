package com.adventnet.appmanager.server.jb.data;

import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;

/**
 * Adds nothing to ApplnData; the type marks a deployed application row.
 */
public class ApplicationDetails extends ApplnData {
}
