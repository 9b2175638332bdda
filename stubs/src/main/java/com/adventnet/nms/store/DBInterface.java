// Stands in for the WebNMS framework's com.adventnet.nms.store.DBInterface: an object that the
// relational store keeps in the database (ManagedObject and its subclasses).
package com.adventnet.nms.store;

public interface DBInterface
{
}
