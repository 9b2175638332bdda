package com.adventnet.nms.appln.hostresource.datacollection.common.utils;

public interface HRConstants
{
}
