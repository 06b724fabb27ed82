/*
 * Room type converters that store a Class as its fully qualified name and load it back by
 * reflection.
 */
package com.cyrizo.context.db.converters;

import android.arch.persistence.room.TypeConverter;

public class ServiceTypeConverter {
    @TypeConverter
    public Class fromString(String value) {
        try {
            return Class.forName(value);
        } catch (ClassNotFoundException e) {
            // A stored name with no matching class on the classpath becomes a null field rather
            // than an exception.
            return null;
        }
    }

    @TypeConverter
    public String toString(Class clazz) {
        return clazz.getName();
    }
}
