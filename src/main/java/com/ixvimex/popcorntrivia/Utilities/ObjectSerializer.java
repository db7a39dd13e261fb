/*
 * Converts a Serializable object into a single-line Base64 string and back, using Java object
 * serialization for the bytes. deserialize expects text written by serialize with the same NO_WRAP
 * flag, and reports empty input, malformed Base64 and unknown classes as IOException.
 */
package com.ixvimex.popcorntrivia.Utilities;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a string that SharedPreferences (and question data) can hold,
 * and back: Java serialization, then Base64.
 */
public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // Closing flushes the object stream's buffered bytes, so the array read on the next line
        // is complete.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) throw new IOException("nothing to deserialize");
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            // Wrapping keeps one checked exception for callers; Base64.decode throws
            // IllegalArgumentException on malformed text.
            throw new IOException(e);
        }
    }
}
