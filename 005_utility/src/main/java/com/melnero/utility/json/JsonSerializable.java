/*
 * Lets a model object produce its own MongoDB DBObject representation.
 */
package com.melnero.utility.json;

import com.mongodb.DBObject;

public interface JsonSerializable {
    public DBObject toDBObject();
}
